/*
 * Robolectric tests that drive the main activity through the side menu into the settings and about
 * screens. They check that map and display choices take effect at once, come back after the
 * application starts again, follow language changes and pick the map style. Each test launches its
 * activity through start(), which records the controller so destroyActivities can tear down
 * whatever is still alive afterwards. openMenuRow and openMapAndDisplay click their way through
 * the screens, idling the main looper after each click so fragment transactions finish before
 * fragments are looked up by tag. layOut gives lists a fixed size, which makes their rows exist to
 * click.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.sidemenu.MenuItemAdapter;
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * AppCompat recreates every live activity on a night mode change, and other test classes leave
 * theirs alive: an instrumentation setting of its own gives this class a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.midetec.android.fragments.settingssections")
public class SettingsAndAboutTest {

    /**
     * Every controller launched through start(), in launch order; only destroyActivities reads it.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * AppCompat applies a night mode to every live activity, so none outlives its test.
     */
    @After
    public void destroyActivities() {
        for (ActivityController<MainActivity> controller : started) {
            // Activities that are already destroyed are skipped, because driving a destroyed
            // activity through pause and stop again is not a valid lifecycle step.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void mapAndDisplayChoicesShowAtOnceAndSurviveARestart() {
        ActivityController<MainActivity> controller = start();
        View section = openMapAndDisplay(controller.get());
        assertEquals("Map and display", text(section, R.id.text_title));

        // Choosing "on" must show the zoom-in button on the main screen while settings are still
        // open, not only after going back.
        section.findViewById(R.id.zoom_button_settings_on).performClick();
        assertEquals(View.VISIBLE, controller.get().activityBinding.zoomInButton.getVisibility());
        section.findViewById(R.id.map_rotation_switch).performClick();
        assertFalse(controller.get().mapboxMap.getUiSettings().isRotateGesturesEnabled());
        // The night mode's change restarts the screen, which then shows the night style.
        section.findViewById(R.id.dark_mode_settings_on).performClick();
        // Idling runs the recreation and style load that the mode change queued, so the style is
        // read after they finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("style_night", currentStyle());

        ((BMApplication) RuntimeEnvironment.getApplication()).onCreate();
        // The application's onCreate ran again on the line above, so this second activity finds
        // the choices the way a new start would.
        MainActivity restarted = start().get();
        assertEquals(View.VISIBLE, restarted.activityBinding.zoomInButton.getVisibility());
        assertFalse(restarted.mapboxMap.getUiSettings().isRotateGesturesEnabled());
        assertEquals("style_night", currentStyle());
        // Reopening the section checks that the radio buttons are set from the stored choices, not
        // just that the map reflects them.
        section = openMapAndDisplay(restarted);
        assertTrue(((RadioButton) section.findViewById(R.id.dark_mode_settings_on)).isChecked());
        assertTrue(((RadioButton) section.findViewById(R.id.zoom_button_settings_on)).isChecked());
    }

    @Test
    public void storedLanguageAtStartAndItsChangeReachOpenScreens() {
        // The device's English at a first start; a stored language wins at the next.
        assertEquals("en", JSLocalizer.sharedInstance().getCurrentLanguage().shortName);
        // push stores the language so the application's onCreate on the next line reads it. That
        // is why the titles passed to openMapAndDisplay below are the Latvian ones.
        JSBMResourceManager.sharedInstance().getUserPreferences().setLanguage("lv").push();
        ((BMApplication) RuntimeEnvironment.getApplication()).onCreate();
        MainActivity activity = start().get();
        View section = openMapAndDisplay(activity, "Iestatījumi", "Karte un displejs");
        assertEquals("Atpakaļ", text(section, R.id.action_back));

        // Switching back to English while both screens are open must relabel the section and the
        // settings fragment behind it, which is found by its tag.
        JSLocalizer.sharedInstance().setCurrentLanguage(JSLocalizer.sharedInstance().getLanguageByShortName("en"));
        assertEquals("Map and display", text(section, R.id.text_title));
        View settings = JSFragmentManager.sharedInstance().getFragmentByTag("settings").getView();
        assertEquals("Settings", text(settings, R.id.text_title));
    }

    @Test
    public void aboutShowsVersionAndOpensItsLinks() {
        MainActivity activity = start().get();
        openMenuRow(activity, "menu_about");
        // Lets the about fragment's transaction commit before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View about = JSFragmentManager.sharedInstance().getFragmentByTag("about").getView();
        assertEquals("About v4.2.14", text(about, R.id.text_title));

        // Laid out so the adapter binds rows as child views; otherwise getChildAt would return
        // null.
        RecyclerView links = layOut(about.findViewById(R.id.about_recycler_view));
        // Drops what the start opened (the location permission request).
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        assertEquals("Product page", text(links.getChildAt(0), R.id.text_body));
        // Clicking the first link row must start an ACTION_VIEW intent for the product page
        // address.
        links.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.mapsite.example/en/", intent.getDataString());
        // Spacer rows open nothing.
        links.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nightModeValuesChooseTheStyle() {
        ActivityController<MainActivity> controller = start();
        // Each mode change is followed by an idle so the style switch queued on the main looper
        // has run before currentStyle reads it.
        controller.get().setTypeModeDayNight(JSBMUserPreferences.APP_MODE_NIGHT_ON);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("style_night", currentStyle());
        // Off brings the default style back, not the night style the map showed last.
        controller.get().setTypeModeDayNight(JSBMUserPreferences.APP_MODE_NIGHT_OFF);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("style_day", currentStyle());

        // Night-time and the device's mode: the style follows what AppCompat makes of them.
        controller.get().setTypeModeDayNight(JSBMUserPreferences.APP_MODE_NIGHT_TIME_ONLY);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's night-time value maps to AppCompat's automatic time mode, and its system value
        // maps to follow-system. Which style results depends on the clock or the device setting,
        // so the expected name is derived from the configuration's night bit.
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_TIME, AppCompatDelegate.getDefaultNightMode());
        assertEquals(night(controller.get()) ? "style_night" : "style_day", currentStyle());
        controller.get().setTypeModeDayNight(JSBMUserPreferences.APP_MODE_NIGHT_AS_SYSTEM);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(night(controller.get()) ? "style_night" : "style_day", currentStyle());
    }

    @Test
    public void navigationOnlyShowsZoomButtonsDuringATrip() {
        MainActivity activity = start().get();
        View section = openMapAndDisplay(activity);
        View zoomIn = activity.activityBinding.zoomInButton;
        // Hidden until the user turns them on.
        assertEquals(View.GONE, zoomIn.getVisibility());

        // With no trip running (the top panel not shown), the navigation-only choice keeps the
        // button hidden.
        section.findViewById(R.id.zoom_button_settings_navigation).performClick();
        assertEquals(View.GONE, zoomIn.getVisibility());

        // A trip shows the top panel.
        section.findViewById(R.id.zoom_button_settings_off).performClick();
        // The choice goes through off and back to navigation, so it is applied again once the
        // panel is visible.
        activity.setTopPanelVisibility(View.VISIBLE);
        section.findViewById(R.id.zoom_button_settings_navigation).performClick();
        assertEquals(View.VISIBLE, zoomIn.getVisibility());
    }

    /**
     * Masks uiMode down to its night bits. A configuration with UI_MODE_NIGHT_YES gives true;
     * UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED gives false.
     */
    private static boolean night(MainActivity activity) {
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Every launch goes through here, so destroyActivities can reach it after the test.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = launchMainActivity();
        started.add(controller);
        return controller;
    }

    /**
     * The side menu's settings row, then the settings' first row.
     */
    private static View openMapAndDisplay(MainActivity activity) {
        return openMapAndDisplay(activity, "Settings", "Map and display");
    }

    /**
     * The titles are asserted on the way, so a wrong language or row order fails here rather than
     * as a null view later. The section is fetched by the "settings_section" tag only after the
     * click's transaction has run.
     */
    private static View openMapAndDisplay(MainActivity activity, String settingsTitle, String sectionTitle) {
        openMenuRow(activity, "menu_settings");
        shadowOf(Looper.getMainLooper()).idle();
        View settings = JSFragmentManager.sharedInstance().getFragmentByTag("settings").getView();
        assertEquals(settingsTitle, text(settings, R.id.text_title));
        RecyclerView sections = layOut(settings.findViewById(R.id.settings_recycler_view));
        assertEquals(sectionTitle, text(sections.getChildAt(0), R.id.settings_item_title));
        sections.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return JSFragmentManager.sharedInstance().getFragmentByTag("settings_section").getView();
    }

    /**
     * Rows are found by MenuItem name rather than position. Every matching row is clicked, and if
     * none matches nothing happens, which shows up later as a missing fragment.
     */
    private static void openMenuRow(MainActivity activity, String name) {
        ListView menu = activity.activityBinding.navView;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItemAdapter.MenuItem) menu.getAdapter().getItem(i)).name.equals(name)) {
                shadowOf(menu).performItemClick(i);
            }
        }
    }

    /**
     * Measures and lays out at exactly 1080 by 1920 pixels so the RecyclerView creates and
     * attaches rows. A list that has never been laid out has no children.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The name of the style the shared map's style manager holds right now.
     */
    private static String currentStyle() {
        return JSBMResourceManager.sharedInstance().getJSMapboxMap().getStyleManager().getCurrentStyle().name;
    }

    /**
     * A missing id fails with a NullPointerException, and a view that is not a TextView fails with
     * a ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
