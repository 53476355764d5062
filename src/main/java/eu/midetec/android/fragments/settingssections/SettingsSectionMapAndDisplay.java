/*
 * Settings page for zoom buttons, map rotation and night mode, each read from and written back to
 * MainActivity. onCreateView inflates the binding, hands the root to the base class, wires each
 * section, then applies the current language. In each section the control is set from the stored
 * value first and the listener is attached afterwards. Each listener converts the selected radio
 * id or switch state back into the activity's integer or boolean setting.
 */
package eu.midetec.android.fragments.settingssections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.midetec.android.MainActivity;
import eu.midetec.android.R;
import eu.midetec.android.databinding.FragmentSettingsMapDisplayBinding;
import eu.midetec.engine.localization.JSLocalizer;

public class SettingsSectionMapAndDisplay extends SettingsSection {

	private FragmentSettingsMapDisplayBinding binding;

	/**
	 * A localization key, not display text; the base class passes it through JSLocalizer.L.
	 */
	public SettingsSectionMapAndDisplay () {
		title = "settings_map_and_display";
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		if ( getActivity() == null ) {
			return null;
		}
		// view must be assigned before super.onCreateView, because the base method looks up the
		// title and back controls inside it.
		binding = FragmentSettingsMapDisplayBinding.inflate( inflater, container, false );
		view = binding.getRoot();
		super.onCreateView( inflater, container, savedInstanceState );

		// The sections run before onLanguageChanged, because that method dereferences binding for
		// every label.
		setUpZoomSection();
		setUpMapRotationSection();
		setUpNightModeSection();
		onLanguageChanged( JSLocalizer.sharedInstance().getCurrentLanguage() );

		return view;
	}

	private void setUpZoomSection () {
		MainActivity mainActivity = ( MainActivity ) getActivity();

		// Zoom button preference: 0 = on, 1 = off, 2 = navigation only
		final int zoomButtonCheckedId;
		// default sits with case 0, so any value other than 1 or 2, for example 7, selects the
		// "on" button.
		switch ( mainActivity.getZoomButtonPreference() ) {
			default:
			case 0:
				zoomButtonCheckedId = R.id.zoom_button_settings_on;
				break;
			case 1:
				zoomButtonCheckedId = R.id.zoom_button_settings_off;
				break;
			case 2:
				zoomButtonCheckedId = R.id.zoom_button_settings_navigation;
				break;
		}
		// The stored value is checked before the listener is attached, so the initial selection
		// does not write the preference back.
		binding.zoomButtonSettingsRadioGroup.check( zoomButtonCheckedId );
		binding.zoomButtonSettingsRadioGroup.setOnCheckedChangeListener( ( group, checkedId ) -> {
			switch ( checkedId ) {
				case R.id.zoom_button_settings_off:
					mainActivity.setZoomButtonPreference( 1 );
					break;
				case R.id.zoom_button_settings_on:
					mainActivity.setZoomButtonPreference( 0 );
					break;
				case R.id.zoom_button_settings_navigation:
					mainActivity.setZoomButtonPreference( 2 );
					break;
			}
			// This runs after every selection, so the zoom buttons update at once, passing whether
			// the top panel is currently VISIBLE.
			mainActivity.updateZoomButtonVisibility( mainActivity.getTopPanelVisibility() == View.VISIBLE );
		} );
	}

	private void setUpMapRotationSection () {
		MainActivity mainActivity = ( MainActivity ) getActivity();
		// Tapping the label toggles the switch, which fires the checked-change listener below just
		// as a direct tap would.
		binding.mapRotationSwitchLabel.setOnClickListener( view -> binding.mapRotationSwitch.toggle() );
		// setChecked comes before the listener, so the stored value is not saved again on
		// creation.
		binding.mapRotationSwitch.setChecked( mainActivity.getMapRotationEnabled() );
		binding.mapRotationSwitch.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
			mainActivity.setMapRotationEnabled( isChecked );
		} );
	}

	private void setUpNightModeSection () {
		MainActivity mainActivity = ( MainActivity ) getActivity();

		// Night mode: 0 = on, 1 = off, 2 = night-time only, 3 = same as device
		final int checkedId;
		// Any value outside 0 to 3 falls to default and shows "off", for example 5 selects
		// dark_mode_settings_off.
		switch ( mainActivity.getNightMode() ) {
			case 0:
				checkedId = R.id.dark_mode_settings_on;
				break;
			case 1:
				checkedId = R.id.dark_mode_settings_off;
				break;
			case 2:
				checkedId = R.id.dark_mode_settings_night;
				break;
			case 3:
				checkedId = R.id.dark_mode_settings_system;
				break;
			default:
				checkedId = R.id.dark_mode_settings_off;
		}

		binding.darkModeSettingsRadioGroup.check( checkedId );
		// This maps each radio id back to the same codes used above: off 1, on 0, night-time only
		// 2, same as device 3. Unlike the zoom listener, it calls no extra update here.
		binding.darkModeSettingsRadioGroup.setOnCheckedChangeListener( ( group, checkedId1 ) -> {
			switch ( checkedId1 ) {
				case R.id.dark_mode_settings_off:
					mainActivity.setTypeModeDayNight( 1 );
					break;
				case R.id.dark_mode_settings_on:
					mainActivity.setTypeModeDayNight( 0 );
					break;
				case R.id.dark_mode_settings_night:
					mainActivity.setTypeModeDayNight( 2 );
					break;
				case R.id.dark_mode_settings_system:
					mainActivity.setTypeModeDayNight( 3 );
					break;
			}
		} );
	}

	@Override
	public void onLanguageChanged ( JSLocalizer.Language currentLanguage ) {
		// The base call relabels the back button and page title before this page's own labels.
		super.onLanguageChanged( currentLanguage );
		binding.mapRotationSwitchLabel.setText( JSLocalizer.L( "map_display_rotation" ) );

		binding.zoomButtons.setText( JSLocalizer.L( "map_display_zoom_buttons" ) );
		binding.zoomButtonSettingsOn.setText( JSLocalizer.L( "map_display_zoom_buttons_on" ) );
		binding.zoomButtonSettingsOff.setText( JSLocalizer.L( "map_display_zoom_buttons_off" ) );
		binding.zoomButtonSettingsNavigation.setText( JSLocalizer.L( "map_display_zoom_buttons_navigation_only" ) );

		binding.darkMode.setText( JSLocalizer.L( "night_mode_title" ) );
		binding.darkModeSettingsOn.setText( JSLocalizer.L( "night_mode_on" ) );
		binding.darkModeSettingsOff.setText( JSLocalizer.L( "night_mode_off" ) );
		binding.darkModeSettingsNight.setText( JSLocalizer.L( "night_mode_nighttime_only" ) );
		binding.darkModeSettingsSystem.setText( JSLocalizer.L( "night_mode_same_as_device" ) );
	}
}
