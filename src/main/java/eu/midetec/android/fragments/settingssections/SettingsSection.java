/*
 * Base screen for one settings page. A subclass inflates its own layout into view and then calls
 * onCreateView here, which finds the shared title and back controls and makes back pop the
 * fragment manager. The subclass constructor sets title to a localization key, which
 * onLanguageChanged resolves along with the back label.
 */
package eu.midetec.android.fragments.settingssections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.midetec.android.R;
import eu.midetec.android.fragments.JSFragment;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.engine.localization.JSLocalizer;

public class SettingsSection extends JSFragment {

	protected View view;
	protected TextView actionBack;
	protected TextView textTitle;
	protected String title;

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		if ( getActivity() == null ) {
			return null;
		}
		// view must already hold the subclass's inflated root; calling this with view still null
		// fails at the first lookup.
		textTitle = view.findViewById( R.id.text_title );
		actionBack = view.findViewById( R.id.action_back );
		actionBack.setOnClickListener( view -> JSFragmentManager.sharedInstance().pop() );
		return view;
	}

	@Override
	public void onLanguageChanged ( JSLocalizer.Language currentLanguage ) {
		// The null checks cover language changes that arrive before onCreateView has found the
		// controls.
		if ( actionBack != null ) {
			actionBack.setText( JSLocalizer.L( "bookmarkmanager_back" ) );
		}
		if ( textTitle != null ) {
			textTitle.setText( JSLocalizer.L( title ) );
		}
	}
}
