package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(MainActivity.class.getName(), activities.get(0).activityInfo.name);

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
    }

    @Test
    public void sideMenuListsRowsAndOpensScreen() {
        MainActivity activity = start();
        ListView menu = activity.activityBinding.navView;
        assertEquals(9, menu.getAdapter().getCount());

        shadowOf(menu).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JSFragmentManager.sharedInstance().getFragmentByTag("bookmarkmanager") instanceof BookmarkManagerFragment);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, JSFragmentManager.sharedInstance().getFragmentCount());
    }

    @Test
    public void dpdSessionHidesRowsAndKeepsTheRestInPlace() {
        JSBMUserTypeManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        JSBMUserTypeManager.sharedInstance().setDpdExpiresDate(System.currentTimeMillis() + 3600_000);
        MainActivity activity = start();
        ListView menu = activity.activityBinding.navView;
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
        shadowOf(Looper.getMainLooper()).idle();

        SearchFragment search = (SearchFragment) JSFragmentManager.sharedInstance().getFragmentByTag("search");
        assertNotNull(search);
        assertEquals("Rīga", search.getSearchText());
        assertEquals("", searchBar.getText());
    }

    private static MainActivity start() {
        return launchMainActivity().get();
    }
}
