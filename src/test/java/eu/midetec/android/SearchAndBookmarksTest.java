/*
 * Drives the main activity under Robolectric against a local server that is started before each
 * test and stopped after it. Tests type into the main search bar and check the search screen's
 * rows, the map's search layer and camera, the place info dialog, the search settings and the
 * bookmark manager. Typing goes through type, which uses resultList to wait until the not-found
 * box becomes visible, the sign these helpers wait for before reading rows. Rows are then read and
 * tapped by adapter position through rowText and clickRow, each tap followed by 100 ms of
 * main-looper time, while waitFor polls conditions fed by other threads.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.findView;
import static eu.midetec.engine.api.AppSteps.buyPremium;
import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static eu.midetec.engine.api.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.turf.TurfMeta;

import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.dialogs.PoiInfoDialog;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.android.fragments.adapters.BookmarksAdapter;
import eu.midetec.android.fragments.settingssections.SettingsSectionSearch;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.android.views.JSSearchBar;
import eu.midetec.engine.datalayers.layers.JSSearchLayer;
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.LocalServer;

/**
 * Search and bookmarks from the main screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchAndBookmarksTest {
    private LocalServer server;
    /**
     * Kept so the bookmark test can pause, stop and destroy the first activity before it launches
     * again.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced whenever a test launches the activity again.
     */
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Runs before every test, so each test starts with a running server and a launched
        // activity.
        server = startAppServer();
        controller = launchMainActivity();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchForPlaceShowsItAndPutsItOnTheMap() throws Exception {
        RecyclerView list = resultList(type("Valmiera"));
        // The only category opens by itself: its header, then the place.
        assertEquals(JSLocalizer.L("search_category_apdz_vieta") + " (1)", rowText(list, 0));
        clickRow(list, 1);

        // Picking the hit puts a point feature into the search layer and shows exactly one
        // callout.
        JSSearchLayer searchLayer = searchLayer();
        Point point = (Point) searchLayer.getSearchFeature().geometry();
        assertEquals(57.5385, point.latitude(), 1e-6);
        assertEquals(25.4264, point.longitude(), 1e-6);
        assertEquals(1, searchLayer.getShownCallouts().size());
        // The camera moves asynchronously, so waitFor polls until its latitude is within 0.001
        // degree of the hit.
        waitFor(() -> Math.abs(activity.mapboxMap.getCameraPosition().target.getLatitude() - 57.5385) < 1e-3);
        // After the pick the search screen is closed, and the query heads the stored history.
        assertNull(JSFragmentManager.sharedInstance().getFragmentByTag("search"));
        assertEquals("Valmiera", JSBMResourceManager.sharedInstance().getUserPreferences().getSearchHistoryQueries().get(0));
    }

    @Test
    public void riverIsFetchedByHashAndDrawnAsLine() throws Exception {
        RecyclerView list = resultList(type("Daugava"));
        clickRow(list, 1);

        // The feature arrives later than the tap, hence waitFor, and for this query it is a
        // LineString rather than a point.
        waitFor(() -> searchLayer().getSearchFeature() != null);
        assertTrue(searchLayer().getSearchFeature().geometry() instanceof LineString);
    }

    @Test
    public void pickedLineOrAreaIsBroughtIntoView() throws Exception {
        for (String name : new String[]{"Lubāns", "Daugava"}) {
            // Zoomed in at Sigulda.
            activity.mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(57.1537, 24.8598), 14, 0, 0)));
            clickRow(resultList(type(name)), 1);
            // Waits for the feature whose subtitle is this round's name, so the previous round's
            // feature is not checked by mistake.
            waitFor(() -> searchLayer().getSearchFeature() != null && name.equals(searchLayer().getSearchFeature().getStringProperty("subtitle")));
            // Every coordinate of the feature, as given by TurfMeta.coordAll, must project inside
            // the map view, edges included.
            for (Point point : TurfMeta.coordAll(searchLayer().getSearchFeature(), false)) {
                PointF pixel = activity.mapboxMap.getProjection().toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                assertTrue(name, pixel.x >= 0 && pixel.x <= activity.mapView.getWidth() && pixel.y >= 0 && pixel.y <= activity.mapView.getHeight());
            }
        }
    }

    @Test
    public void moreOnAHitShowsItsNameAndTheAddressAtItsPoint() throws Exception {
        // Each entry holds the query, the expected dialog title and the expected address.
        String[][] hits = {{"Radisson", "Radisson Blu Hotel Latvija, Rīga", "Brīvības iela 32, Rīga"},
                {"Nacionālā opera", "Latvijas Nacionālā opera, Rīga", "Aspazijas bulvāris 3, Rīga"}};
        for (String[] hit : hits) {
            clickRow(resultList(type(hit[0])), 1);
            PoiInfoDialog dialog = more();
            assertEquals(hit[1], ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
            assertEquals(hit[2], ((TextView) dialog.findViewById(R.id.text_address)).getText().toString());
            // Dismissing matters because more waits for a dialog other than the latest one.
            dialog.dismiss();
        }
        // A failed request still shows the name.
        server.stop();
        // The last hit's callout is still shown, so more opens its dialog again, now with the
        // server down and the address view hidden.
        PoiInfoDialog dialog = more();
        assertEquals("Latvijas Nacionālā opera, Rīga", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.text_address).getVisibility());
    }

    @Test
    public void coordinateQueriesGiveThatPoint() throws Exception {
        // Decimal latitude and longitude give a single coordinates result.
        SearchFragment search = type("56.95 24.11");
        RecyclerView list = resultList(search);
        assertEquals(JSLocalizer.L("search_category_coordinates") + " (1)", rowText(list, 0));
        clickRow(list, 1);
        Point point = (Point) searchLayer().getSearchFeature().geometry();
        assertEquals(56.95, point.latitude(), 1e-9);
        assertEquals(24.11, point.longitude(), 1e-9);

        // LKS-92 x and y (the northing's leading 6 may be left out) near the centre of Riga.
        list = resultList(type("506100 6311800"));
        // The row shows y without the leading 6, so 6311800 appears as 311800.
        assertEquals("LKS (x: 506100, y: 311800)", rowText(list, 1));
        clickRow(list, 1);
        point = (Point) searchLayer().getSearchFeature().geometry();
        // The converted point needs only to be within 0.01 degree.
        assertEquals(56.95, point.latitude(), 0.01);
        assertEquals(24.10, point.longitude(), 0.01);
    }

    @Test
    public void nothingFoundOffersNoSearchFiltersWithoutPremium() throws Exception {
        SearchFragment search = type("Xyzzy");
        View nothingFound = search.getView().findViewById(R.id.search_not_found_results_box);
        waitFor(() -> nothingFound.getVisibility() == View.VISIBLE);
        // The box is visible and the list holds no rows at all.
        assertEquals(0, resultList(search).getAdapter().getItemCount());

        TextView note = search.getView().findViewById(R.id.search_not_found_results_text);
        assertEquals(JSLocalizer.L("search_nothingFound"), note.getText().toString());
        // Tapping the note opens no settings section when the user is not premium.
        note.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(JSFragmentManager.sharedInstance().getFragmentByTag("settings_section"));
    }

    @Test
    public void historyKeepsTheNewestQueriesUpToTheCapAndShowsForAnEmptyField() throws Exception {
        // The cap is set directly on the settings object before any search.
        JSBMResourceManager.sharedInstance().getSettings().maxSearchHistoryItems = 2;
        for (String place : new String[]{"Valmiera", "Tukums", "Valmiera", "Ogre"}) {
            clickRow(resultList(type(place)), 1);
        }
        // Newest first and capped at 2: after Valmiera, Tukums, Valmiera and Ogre only Ogre and
        // the later Valmiera remain.
        assertEquals(Arrays.asList("Ogre", "Valmiera"), JSBMResourceManager.sharedInstance().getUserPreferences().getSearchHistoryQueries());

        SearchFragment search = type("Talsi");
        RecyclerView list = resultList(search);
        JSSearchBar searchBar = search.getView().findViewById(R.id.search_jssearchbar);
        // Clearing the field switches the same list to the history; its header shows a count of 2,
        // and tapping it reveals Ogre as the first entry.
        searchBar.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JSLocalizer.L("search_category_search_history") + " (2)", rowText(list, 0));
        clickRow(list, 0);
        assertEquals("Ogre", rowText(list, 1));
    }

    @Test
    public void countryFilterChangeReachesTheNextSearch() throws Exception {
        buyPremium();
        try {
            // A second launch after buyPremium, so this activity starts as premium.
            activity = launchMainActivity().get();
            assertTrue(JSBMUserTypeManager.sharedInstance().isPremium());
            RecyclerView list = resultList(type("Valga"));
            assertEquals("Valga", rowText(list, 1));
            // Pops the search screen before the settings are opened.
            JSFragmentManager.sharedInstance().pop();
            shadowOf(Looper.getMainLooper()).idle();

            openSettingsSearchRow();
            SettingsSectionSearch section = (SettingsSectionSearch) JSFragmentManager.sharedInstance().getFragmentByTag("settings_section");
            CheckBox estonia = section.getView().findViewById(R.id.search_countries_estonia);
            assertTrue(estonia.isChecked());
            // Estonia starts checked, and one click unchecks it, after which the same query finds
            // nothing.
            estonia.performClick();

            SearchFragment search = type("Valga");
            View nothingFound = search.getView().findViewById(R.id.search_not_found_results_box);
            waitFor(() -> nothingFound.getVisibility() == View.VISIBLE);
            assertEquals(0, resultList(search).getAdapter().getItemCount());
            // A premium user's note leads to the filters.
            assertEquals(JSLocalizer.L("search_nothingFound_filters"),
                    ((TextView) search.getView().findViewById(R.id.search_not_found_results_text)).getText().toString());
        } finally {
            // Runs in finally so the purchase is cleared even when an assertion fails.
            BillingClient.clearTestPurchases();
        }
    }

    @Test
    public void bookmarkAddedRenamedMovedDeletedAndKeptAfterRestart() throws Exception {
        RecyclerView bookmarks = openBookmarks();
        // A fresh bookmark list has a single row, the add row.
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        for (String place : new String[]{"Valmiera", "Ogre"}) {
            // The last row adds a bookmark from a search hit, named in the add dialog.
            clickRow(bookmarks, bookmarks.getAdapter().getItemCount() - 1, null);
            SearchFragment search = (SearchFragment) JSFragmentManager.sharedInstance().getFragmentByTag("search");
            JSSearchBar searchBar = search.getView().findViewById(R.id.search_jssearchbar);
            searchBar.setText(place);
            // resultList with the place waits for that query's answer before row 1 is tapped, and
            // the add dialog then offers the place name.
            clickRow(resultList(search, place), 1);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(place, ((EditText) dialog.findViewById(R.id.bookmark_name_edit)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The list view is looked up again after each addition rather than reused.
            bookmarks = bookmarkList();
        }
        assertEquals(Arrays.asList("Valmiera", "Ogre"), shownBookmarks(bookmarks));

        // The edit icon of row 0 opens the rename dialog.
        clickRow(bookmarks, 0, R.id.image_right_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_name_edit)).setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Home", rowText(bookmarks, 0));

        // Dragging the first row onto the second.
        new BookmarksAdapter.ItemTouchHelperCallback((BookmarksAdapter) bookmarks.getAdapter())
                .onMove(bookmarks, bookmarks.findViewHolderForAdapterPosition(0), bookmarks.findViewHolderForAdapterPosition(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Ogre", "Home"), shownBookmarks(bookmarks));

        // The left image of row 0 removes Ogre at once, with no dialog to confirm.
        clickRow(bookmarks, 0, R.id.image_left);
        assertEquals(Arrays.asList("Home"), shownBookmarks(bookmarks));
        // Back closes the bookmark manager before the restart.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // A restart: the activity goes away, the process starts again and reads the stored files.
        controller.pause().stop().destroy();
        // init makes the resource manager singleton load the stored files before the new activity
        // launches.
        JSBMResourceManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        activity = launchMainActivity().get();
        // storedBookmarks reads the file through its own preferences object, apart from what the
        // views show.
        assertEquals(Arrays.asList("Home"), storedBookmarks());
        bookmarks = openBookmarks();
        assertEquals(Arrays.asList("Home"), shownBookmarks(bookmarks));
        // Tapping the row itself shows the bookmark's place; Home is the renamed Valmiera
        // bookmark, hence that latitude.
        clickRow(bookmarks, 0, null);
        Point point = (Point) searchLayer().getSearchFeature().geometry();
        assertEquals(57.5385, point.latitude(), 1e-6);
    }

    private SearchFragment type(String text) throws InterruptedException {
        JSSearchBar searchBar = activity.findViewById(R.id.main_search_bar);
        // Setting text on the main bar opens the search screen, which must echo the same text
        // before the wait for its answer.
        searchBar.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) JSFragmentManager.sharedInstance().getFragmentByTag("search");
        assertEquals(text, search.getSearchText());
        resultList(search, text);
        return search;
    }

    /**
     * Waits for the answer to the typed text: the request leaves after a pause in typing
     * (wall-clock time) and the answer comes on another thread.
     */
    private static RecyclerView resultList(SearchFragment search, String text) throws InterruptedException {
        // A 600 ms sleep covers the wall-clock pause in typing, 600 ms of looper time then runs
        // the posted work, and after the box shows another 100 ms of each lets the list fill.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View answered = search.getView().findViewById(R.id.search_not_found_results_box);
        waitFor(() -> answered.getVisibility() == View.VISIBLE);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return resultList(search);
    }

    private static RecyclerView resultList(SearchFragment search) {
        return search.getView().findViewById(R.id.search_recyclerview);
    }

    private RecyclerView openBookmarks() {
        // Item 2 of the navigation view opens the bookmark manager.
        shadowOf(activity.activityBinding.navView).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return bookmarkList();
    }

    private static RecyclerView bookmarkList() {
        // findView returns a RecyclerView found in the bookmark manager's view.
        return findView(JSFragmentManager.sharedInstance().getFragmentByTag("bookmarkmanager").getView(), RecyclerView.class);
    }

    /**
     * The bookmark rows' texts, without the last row, which adds one.
     */
    private static List<String> shownBookmarks(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            names.add(rowText(list, i));
        }
        return names;
    }

    private static List<String> storedBookmarks() {
        List<String> names = new ArrayList<>();
        // Uses a new JSBMUserPreferences on the current file name, separate from the object the
        // resource manager holds.
        for (JSBMBookmark bookmark : new JSBMUserPreferences(JSBMResourceManager.sharedInstance().getUserPreferences().getFileName()).getBookmarks()) {
            names.add(bookmark.name);
        }
        return names;
    }

    private void openSettingsSearchRow() {
        // Item 8 opens the settings; row 1 of their list opens the search section that the
        // country-filter test reads.
        shadowOf(activity.activityBinding.navView).performItemClick(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = JSFragmentManager.sharedInstance().getFragmentByTag("settings").getView().findViewById(R.id.settings_recycler_view);
        clickRow(rows, 1, null);
    }

    /**
     * Taps "more" on the shown search callout and waits for the dialog it opens.
     */
    private static PoiInfoDialog more() throws InterruptedException {
        // Remembers the dialog shown before the tap so waitFor can tell when a different
        // PoiInfoDialog appears.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Only the first shown callout is tapped.
        searchLayer().getShownCallouts().get(0).findViewById(R.id.searchcallout_more).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof PoiInfoDialog);
        return (PoiInfoDialog) ShadowDialog.getLatestDialog();
    }

    private static JSSearchLayer searchLayer() {
        return JSBMResourceManager.sharedInstance().getJSMapboxMap().getLayerManager().getSearchLayer();
    }

    private static String rowText(RecyclerView list, int position) {
        // Throws a NullPointerException when no holder is bound at that position.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_body)).getText().toString();
    }

    private static void clickRow(RecyclerView list, int position) {
        clickRow(list, position, R.id.layout_cell);
    }

    /**
     * Taps a view of the row (the row itself for null).
     */
    private static void clickRow(RecyclerView list, int position, Integer viewId) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Fails with a plain assertion, instead of a NullPointerException, when the row is not
        // bound.
        assertNotNull(holder);
        (viewId == null ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
        // Lets the tap's posted work run before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
