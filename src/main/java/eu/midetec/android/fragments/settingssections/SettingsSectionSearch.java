/*
 * Settings page choosing which countries and which place categories search uses. The three country
 * checkboxes are fixed in the layout and mapped to the codes "lv", "lt" and "ee". The category
 * checkboxes are built in code, one per entry of JSBMUserPreferences.searchCategoriesList, and
 * kept in searchCategories in that order. Each checkbox shows the activity's stored value and
 * writes its new state back on every click. onLanguageChanged relabels both groups by the same
 * index.
 */
package eu.midetec.android.fragments.settingssections;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import eu.midetec.android.MainActivity;
import eu.midetec.android.databinding.FragmentSettingsSearchBinding;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.ContextUtils;

import java.util.ArrayList;

public class SettingsSectionSearch extends SettingsSection {

	/**
	 * Position i here always matches searchCategoriesList[i], which onLanguageChanged relies on to
	 * relabel each box.
	 */
	private final ArrayList<CheckBox> searchCategories = new ArrayList<>();
	private FragmentSettingsSearchBinding binding;

	public SettingsSectionSearch () {
		title = "settings_search";
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		if ( getActivity() == null ) {
			return null;
		}
		binding = FragmentSettingsSearchBinding.inflate( inflater, container, false );
		view = binding.getRoot();
		super.onCreateView( inflater, container, savedInstanceState );

		setUpSearchCountries();
		setUpSearchCategories();

		onLanguageChanged( JSLocalizer.sharedInstance().getCurrentLanguage() );

		return view;
	}

	public void setUpSearchCountries () {
		MainActivity mainActivity = ( MainActivity ) getActivity();

		binding.searchCountriesLatvia.setChecked( mainActivity.getSearchCountryPreference( "lv" ) );
		binding.searchCountriesLithuania.setChecked( mainActivity.getSearchCountryPreference( "lt" ) );
		binding.searchCountriesEstonia.setChecked( mainActivity.getSearchCountryPreference( "ee" ) );

		// By the time a click listener runs, the box has already toggled, so isChecked() is the
		// new value to store.
		binding.searchCountriesLatvia.setOnClickListener( view -> mainActivity.setSearchCountryPreference( "lv", binding.searchCountriesLatvia.isChecked() ) );
        binding.searchCountriesLithuania.setOnClickListener( view -> mainActivity.setSearchCountryPreference( "lt", binding.searchCountriesLithuania.isChecked() ) );
        binding.searchCountriesEstonia.setOnClickListener( view -> mainActivity.setSearchCountryPreference( "ee", binding.searchCountriesEstonia.isChecked() ) );
	}

	public void setUpSearchCategories () {
		MainActivity mainActivity = ( MainActivity ) getActivity();
		// Cleared on each view creation so the list holds only the boxes of the current layout,
		// not those of an earlier view.
		searchCategories.clear();

		for ( int i = 0; i < JSBMUserPreferences.searchCategoriesList.length; i++ ) {
			final CheckBox checkBoxCategory = new CheckBox( getContext() );
			checkBoxCategory.setText( JSLocalizer.L( JSBMUserPreferences.searchCategoriesList[ i ] ) );
			// 8 dp of padding on every side, converted to pixels for the current screen density.
			checkBoxCategory.setPadding( ContextUtils.calculatePixelsForDP( view.getContext(), 8 ), ContextUtils.calculatePixelsForDP( view.getContext(), 8 ),
                    ContextUtils.calculatePixelsForDP( view.getContext(), 8 ), ContextUtils.calculatePixelsForDP( view.getContext(), 8 ) );
			checkBoxCategory.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
			checkBoxCategory.setChecked( mainActivity.getSearchCategoryPreference( i ) );
			// The loop variable is copied into a final local so the click lambda can capture the
			// index.
			final int currentIndex = i;
			checkBoxCategory.setOnClickListener( view -> mainActivity.setSearchCategoryPreference( currentIndex, checkBoxCategory.isChecked() ) );

			searchCategories.add( checkBoxCategory );
			// The boxes are appended to the container in list order, so screen order matches
			// searchCategoriesList.
			binding.searchCategoriesContainer.addView( checkBoxCategory );
		}
	}

	@Override
	public void onLanguageChanged ( JSLocalizer.Language currentLanguage ) {
		super.onLanguageChanged( currentLanguage );
		binding.searchCountriesText.setText( JSLocalizer.L( "search_countries_text" ) );
		binding.searchCountriesLatvia.setText( JSLocalizer.L( "search_countries_latvia" ) );
		binding.searchCountriesLithuania.setText( JSLocalizer.L( "search_countries_lithuania" ) );
		binding.searchCountriesEstonia.setText( JSLocalizer.L( "search_countries_estonia" ) );

		binding.searchCategoriesText.setText( JSLocalizer.L( "search_categories_text" ) );
		// This iterates searchCategories rather than the preference array, so it relabels only the
		// boxes actually built.
		for ( int i = 0; i < searchCategories.size(); i++ ) {
			searchCategories.get( i ).setText( JSLocalizer.L( JSBMUserPreferences.searchCategoriesList[ i ] ) );
		}
	}
}
