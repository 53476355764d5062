/*
 * Robolectric tests of the main activity as freshly launched. They cover the launcher entry and
 * the ready map, the side menu's rows with and without a DPD session, the search bar, and the
 * location button's permission and GPS steps. Every test launches through
 * AppSteps.launchMainActivity and reads the map, fragments and user type from shared singletons.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import eu.midetec.android.fragments.BookmarkManagerFragment;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.android.fragments.SettingsFragment;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.android.views.JSSearchBar;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.camera.JSCameraManager;
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void endDpdSession() {
        JSBMUserTypeManager.sharedInstance().logoutDpd();
    }

    @Test
    public void launcherStartsMainScreenWithMapReady() {
        Application app = RuntimeEnvironment.getApplication();
        // The package is set so that only this app's launcher activities are resolved.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first resolved launcher activity must be MainActivity.
        assertEquals(MainActivity.class.getName(), activities.get(0).activityInfo.name);

        // Started with that same launcher intent.
        MainActivity activity = launchMainActivity(launcher).get();

        JSMapboxMap map = JSBMResourceManager.sharedInstance().getJSMapboxMap();
        assertNotNull(map);
        // The settings' default style is on the map and the default layers are in place.
        assertEquals("style_day", map.getStyleManager().getCurrentStyle().name);
        assertNotNull(map.getLayerManager().getSearchLayer());
        assertNotNull(activity.navigationModuleKotlin);
        assertTrue(activity.findViewById(R.id.main_search_bar).isShown());
        // No update service answers here: the texts come from the bundled dictionaries.
        assertEquals("Bookmarks", JSLocalizer.L("menu_bookmarks"));
        // And the data layers from the bundled list.
        assertNotNull(map.getLayerManager().getBaseLayer("datalayers_traffic"));
    }

    @Test
    public void sideMenuListsRowsAndOpensScreen() {
        MainActivity activity = start();
        ListView menu = activity.activityBinding.navView;
        // Nine rows without a session.
        assertEquals(9, menu.getAdapter().getCount());

        // Position 2 opens the bookmark manager, found by its fragment tag.
        shadowOf(menu).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JSFragmentManager.sharedInstance().getFragmentByTag("bookmarkmanager") instanceof BookmarkManagerFragment);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // One back press leaves no fragment open.
        assertEquals(0, JSFragmentManager.sharedInstance().getFragmentCount());
    }

    @Test
    public void dpdSessionHidesRowsAndKeepsTheRestInPlace() {
        JSBMUserTypeManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        // The expiry is one hour ahead (3,600,000 ms), set before the activity starts so the
        // session is active when the menu is built.
        JSBMUserTypeManager.sharedInstance().setDpdExpiresDate(System.currentTimeMillis() + 3600_000);
        MainActivity activity = start();
        ListView menu = activity.activityBinding.navView;
        // Two rows fewer than the nine seen without a session.
        assertEquals(7, menu.getAdapter().getCount());

        // The last listed row is still the settings row.
        shadowOf(menu).performItemClick(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JSFragmentManager.sharedInstance().getFragmentByTag("settings") instanceof SettingsFragment);
    }

    @Test
    public void searchBarOpensSearch() {
        MainActivity activity = start();
        JSSearchBar searchBar = activity.findViewById(R.id.main_search_bar);

        searchBar.setText("Rīga");
        // After idling, the typed text has opened the search fragment with that text, and the bar
        // is cleared.
        shadowOf(Looper.getMainLooper()).idle();

        SearchFragment search = (SearchFragment) JSFragmentManager.sharedInstance().getFragmentByTag("search");
        assertNotNull(search);
        assertEquals("Rīga", search.getSearchText());
        assertEquals("", searchBar.getText());
    }

    @Test
    public void locationButtonAsksForThePermissionThenForGps() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The shadow location manager decides whether GPS reports as enabled.
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start();
        JSCameraManager camera = JSBMResourceManager.sharedInstance().getJSMapboxMap().getCameraManager();
        // Whatever the activity asked for at start is kept, so assertNotSame proves the tap made a
        // new request.
        ShadowActivity.PermissionsRequest askedAtStart = shadowOf(activity).getLastRequestedPermission();

        activity.activityBinding.actionLocation.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(askedAtStart, asked);
        // Without the permission, the camera stays in CAMERA_NONE.
        assertEquals(JSCameraManager.CAMERA_NONE, camera.getCameraMode());

        // Granted, but GPS is off: the tap offers the location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The grant is given to the app first, then reported to the activity with the request code
        // of the tap's request.
        activity.onRequestPermissionsResult(asked.requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.activityBinding.actionLocation.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null intent sender request shows that the tap asked to change the location
        // settings.
        ShadowActivity.IntentSenderRequest settings = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(settings);
        assertEquals(JSCameraManager.CAMERA_NONE, camera.getCameraMode());

        // Turned on there, the next tap follows the location.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The settings result is delivered as RESULT_OK after GPS is turned on.
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        activity.activityBinding.actionLocation.performClick();
        assertEquals(JSCameraManager.CAMERA_FOLLOW, camera.getCameraMode());
    }

    private static MainActivity start() {
        return launchMainActivity().get();
    }
}
