/*
 * Drives the main activity under Robolectric against a local server and checks what the route
 * screen from the side menu leaves behind: the route manager's current route, the map's route
 * layer and camera, the stored saved routes and the share intent. Each test calls start, or
 * startServer and then launch, before anything else. The @After hook stops whichever server the
 * field holds at that moment. Helpers build routes as a user would: openRoutes taps the menu, page
 * picks and lays out one of the pager's two lists, addStop goes through the search screen, and
 * settle lets replies from other threads reach the main looper. Looper time moves only through
 * idle, so Thread.sleep covers waits measured by the wall clock.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.findView;
import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.RouteManagerFragment;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.engine.navigation.JSRoute;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import android.content.Intent;
import android.graphics.PointF;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import eu.midetec.engine.api.JSAPIRouteItem;
import eu.midetec.engine.datalayers.layers.JSRouteLayer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import eu.midetec.android.fragments.adapters.CurrentRouteAdapter;
import eu.midetec.android.fragments.adapters.RoutesAdapter;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.engine.localization.JSLocalizer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;

import server.LocalServer;

/**
 * Route planning, saved routes and sharing from the side menu's route screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RoutePlanningTest {
    /**
     * Holds the server that stopServer shuts down after each test; a test that stops it part way
     * must put a running one back here so the after-hook has one to stop.
     */
    private LocalServer server;
    /**
     * Reassigned by every launch, so after a restart the fragment and pager must be fetched again
     * from the new activity.
     */
    private MainActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the server before the activity, the same order the location test keeps when it fits
     * its GPS setup in between.
     */
    private void start() throws Exception {
        startServer();
        launch();
    }

    private void startServer() throws Exception {
        server = startAppServer();
    }

    private void launch() {
        // get() returns the activity held by the controller; the idle that follows runs what
        // start-up posted to the main looper before the test goes on.
        activity = launchMainActivity().get();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 600 ms and runs every task that falls due in
        // that window, including delayed posts of up to that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits for answers of the stand-in server, which reach the app on other threads. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 100 ms sleep and an idle give about a second of wall-clock time, and
        // each round hands the main looper whatever the background threads posted in the meantime.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private RouteManagerFragment openRoutes() {
        // Item 3 of the navigation view opens the route screen, which the fragment manager then
        // holds under the tag routemanager.
        shadowOf(activity.activityBinding.navView).performItemClick(3);
        idle();
        return (RouteManagerFragment) JSFragmentManager.sharedInstance().getFragmentByTag("routemanager");
    }

    private RecyclerView page(RouteManagerFragment fragment, int index) {
        // Index 0 picks the child whose adapter is a CurrentRouteAdapter, the stops list. Any
        // other index picks the first child with some other adapter, so 1 and every higher index
        // give the same list. Returns null if the pager has no such child.
        ViewGroup pager = fragment.getView().findViewById(R.id.action_routemanager_content);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            if (list.getAdapter() instanceof eu.midetec.android.fragments.adapters.CurrentRouteAdapter == (index == 0)) {
                // Measuring and laying out at 480 by 2000 px binds view holders for the rows that
                // fit, which row() then looks up by adapter position.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return list;
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // Throws a NullPointerException when no holder is bound at that position, for example for
        // a row lying below the 2000 px that page lays out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the add row, searches the place and taps the result named so. */
    private void addStop(RouteManagerFragment fragment, String place) throws Exception {
        RecyclerView stops = page(fragment, 0);
        // The add row is the last adapter item, so count minus one taps it.
        row(stops, stops.getAdapter().getItemCount() - 1).performClick();
        idle();
        // The idle before this lets the fragment transaction run, so the search screen can be
        // found by its tag.
        SearchFragment search = (SearchFragment) JSFragmentManager.sharedInstance().getFragmentByTag("search");
        search.setSearchText(place);
        // The search waits for half a second of quiet, measured by the wall clock.
        Thread.sleep(600);
        // The sleep covers the quiet period itself; settle then waits for the reply that the
        // search request gets.
        settle();
        RecyclerView results = search.getView().findViewById(R.id.search_recyclerview);
        // Places come first, under their category row, which opens on a tap.
        View cell = cell(results, place);
        // A null result means the place is not shown yet; tapping the first cell opens the
        // category, and the lookup is then repeated.
        if (cell == null) {
            cell(results, null).performClick();
            idle();
            cell = cell(results, place);
        }
        // Throws a NullPointerException if the place is still not among the shown cells.
        cell.performClick();
        // Gives the app time to act on the picked place, such as asking for a new route, before
        // the caller checks anything.
        settle();
    }

    /** The result cell with the text, or the first cell for null. */
    private static View cell(RecyclerView results, String text) {
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 2000);
        for (int i = 0; i < results.getChildCount(); i++) {
            View cell = results.getChildAt(i);
            // With null text the first child matches. Otherwise the text_body string must equal
            // the text exactly, diacritics included.
            if (text == null || text.equals(((TextView) cell.findViewById(R.id.text_body)).getText().toString())) {
                // Returns the inner layout_cell view, which is the one the tap goes to.
                return cell.findViewById(R.id.layout_cell);
            }
        }
        return null;
    }

    private JSRoute route() {
        return activity.getRouteManager().getCurrentRoute();
    }

    /** Leaves out the current location, then adds the places as stops. */
    private RouteManagerFragment planRoute(String... places) throws Exception {
        RouteManagerFragment fragment = openRoutes();
        // Row 0 of the stops list is the current location. After its left image is tapped, the
        // tests still see CURRENT_LOCATION at the head of getWaypoints, while getCurrentPoints
        // lists only the searched places.
        row(page(fragment, 0), 0).findViewById(R.id.image_left).performClick();
        for (String place : places) {
            addStop(fragment, place);
        }
        return fragment;
    }

    private static String names(ArrayList<JSRoute.Leg> legs) {
        StringBuilder names = new StringBuilder();
        // Each leg name is followed by a semicolon, so two legs give "A;B;" and an empty list
        // gives an empty string.
        for (JSRoute.Leg leg : legs) names.append(leg.name).append(";");
        return names.toString();
    }

    private boolean onScreen(MapboxMap map, LatLng latLng) {
        View mapView = activity.activityBinding.mapView;
        // Projects the coordinate to pixels of the map view. The edges count as on screen, so a
        // point at exactly the width or height passes.
        PointF point = map.getProjection().toScreenLocation(latLng);
        return point.x >= 0 && point.y >= 0 && point.x <= mapView.getWidth() && point.y <= mapView.getHeight();
    }

    @Test
    public void routePlannedThroughSearchShowsPathsOnTheMapAndIsShared() throws Exception {
        start();
        RouteManagerFragment fragment = planRoute("Rīga", "Jelgava");

        assertEquals("CURRENT_LOCATION;Rīga;Jelgava;", names(route().getWaypoints()));
        JSAPIRouteItem.Path path = route().routeApiItem.getPaths().get(0);
        assertTrue(path.getMeters() > 30000);
        // The path list shows the distance and time of each path.
        ViewGroup paths = fragment.getView().findViewById(R.id.paths_container);
        // The container holds one view for each path plus one more view, hence size plus one.
        assertEquals(route().routeApiItem.getPaths().size() + 1, paths.getChildCount());
        // Child 1 of the first path's view carries the text that formatPathText builds for that
        // path.
        assertEquals(JSAPIRouteItem.formatPathText(path), ((TextView) ((ViewGroup) paths.getChildAt(0)).getChildAt(1)).getText().toString());
        // The line and the goal pin are on the map, and the camera shows the route.
        JSRouteLayer layer = JSBMResourceManager.sharedInstance().getJSMapboxMap().getLayerManager().getRouteLayer();
        // The goal pin sits on the point that also comes last in the navigation list and in the
        // shared geo text.
        assertEquals(Point.fromLngLat(23.7214, 56.6511), layer.getGoalTargetFeature().geometry());
        ArrayList<Point> line = route().routeApiItem.getRouteLine(0);
        // The middle point of path 0's line is used below to check that the line is drawn there.
        Point middle = line.get(line.size() / 2);
        MapboxMap map = JSBMResourceManager.sharedInstance().getJSMapboxMap().getMapboxMap();
        assertTrue(onScreen(map, new LatLng(56.9496, 24.1052)));
        assertTrue(onScreen(map, new LatLng(56.6511, 23.7214)));
        // The two longitudes average to (24.1052 + 23.7214) / 2 = 23.9133, and the camera centre
        // may be off by up to 0.1 degree.
        assertEquals((24.1052 + 23.7214) / 2, map.getCameraPosition().target.getLongitude(), 0.1);
        // Querying the rendered features at that point's pixel must return at least one feature,
        // so something is drawn where the line runs.
        assertFalse(map.queryRenderedFeatures(map.getProjection().toScreenLocation(new LatLng(middle.latitude(), middle.longitude()))).isEmpty());
        // Navigation takes the stops of this route.
        assertEquals(Arrays.asList(Point.fromLngLat(24.1052, 56.9496), Point.fromLngLat(23.7214, 56.6511)), activity.getPointsFromNavigation());

        fragment.getView().findViewById(R.id.button_share_route).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent itself travels inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A geo URI of the goal, latitude first, each value printed with six decimals.
        assertEquals("geo:56.651100,23.721400", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Saves the current route under the name through the save dialog. */
    private void save(RouteManagerFragment fragment, String name) {
        fragment.getView().findViewById(R.id.button_save_route).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findView finds the EditText inside the dialog's decor view, and the positive button then
        // submits the typed name.
        EditText input = findView(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void savedRoutesSelectReorderDeleteAndPersist() throws Exception {
        start();
        RouteManagerFragment fragment = planRoute("Rīga", "Jelgava");
        save(fragment, "Darbs");
        // A name in use, also with spaces around it, is refused.
        save(fragment, " Darbs ");
        // The refusal comes as a toast with the localized not-unique message, and no route is
        // added, as the count of 2 further down confirms.
        assertEquals(JSLocalizer.L("routemanager_saveRouteNameNotUniqueError"), ShadowToast.getTextOfLatestToast());
        addStop(fragment, "Ogre");
        // Adding Ogre changed the current route, so this save stores a different route under a new
        // name.
        save(fragment, "Ogre");
        assertEquals(2, activity.getRouteManager().getRoutes().size());

        ViewPager pager = fragment.getView().findViewById(R.id.action_routemanager_content);
        // Page 1 of the pager is the list of saved routes.
        pager.setCurrentItem(1);
        idle();
        RecyclerView saved = page(fragment, 1);
        assertEquals("Darbs", ((TextView) row(saved, 0).findViewById(R.id.text_body)).getText().toString());
        // Reordering is stored; the stored routes are there after a restart.
        ((RoutesAdapter) saved.getAdapter()).onItemMove(0, 1);
        // A new JSBMUserPreferences on the same file name already sees Ogre first, so
        // onItemMove(0, 1) writes the new order straight away.
        JSBMUserPreferences stored = new JSBMUserPreferences("user_preferences.json");
        assertEquals("Ogre", stored.getRoutes().get(0).name);
        assertEquals("CURRENT_LOCATION;Rīga;Jelgava;", names(stored.getRoutes().get(1).getWaypoints()));

        // After a restart the saved routes are listed again; a tap puts one back on the map and the first page.
        activity.finish();
        // finish and then launch give a new activity in the same process, which is why the
        // fragment and pager are looked up again below.
        launch();
        fragment = openRoutes();
        pager = fragment.getView().findViewById(R.id.action_routemanager_content);
        pager.setCurrentItem(1);
        idle();
        saved = page(fragment, 1);
        assertEquals("Ogre", ((TextView) row(saved, 0).findViewById(R.id.text_body)).getText().toString());
        // Row 1 is now Darbs. Tapping it makes that route current with its paths loaded and
        // switches the pager back to page 0.
        row(saved, 1).performClick();
        settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("CURRENT_LOCATION;Rīga;Jelgava;", names(route().getWaypoints()));
        assertNotNull(route().routeApiItem);

        pager.setCurrentItem(1);
        idle();
        // The left image of saved row 0 (Ogre) opens a confirmation; confirming removes that route
        // from the file, leaving Darbs first.
        row(page(fragment, 1), 0).findViewById(R.id.image_left).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Darbs", new JSBMUserPreferences("user_preferences.json").getRoutes().get(0).name);

        // Removing all routes also goes through a dialog, after which both the stored list and the
        // shown list are empty.
        fragment.getView().findViewById(R.id.layout_remove_routes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new JSBMUserPreferences("user_preferences.json").getRoutes().isEmpty());
        assertEquals(0, page(fragment, 1).getAdapter().getItemCount());
    }

    @Test
    public void stopsStayWithinTheSettingsLimit() throws Exception {
        start();
        // The settings allow 10 stops, the current location among them.
        RouteManagerFragment fragment = planRoute("Rīga", "Jūrmala", "Jelgava", "Ogre", "Salaspils", "Sigulda", "Cēsis", "Valmiera", "Valka");
        assertEquals(10, route().getWaypoints().size());
        // An eleventh stop is refused with a toast, and the count stays at 10.
        addStop(fragment, "Limbaži");
        assertEquals(JSLocalizer.L("routemanager_addStopFullError"), ShadowToast.getTextOfLatestToast());
        assertEquals(10, route().getWaypoints().size());
    }

    @Test
    public void reorderChangesTheRequestAndAFailedRequestKeepsTheStops() throws Exception {
        start();
        RouteManagerFragment fragment = planRoute("Rīga", "Jelgava", "Ogre");
        // getCurrentPoints lists the three places in order, without the current location.
        assertEquals(Arrays.asList(Point.fromLngLat(24.1052, 56.9496), Point.fromLngLat(23.7214, 56.6511), Point.fromLngLat(24.614, 56.8162)), route().getCurrentPoints());
        // The path length before the move, compared with the one after it.
        int meters = route().routeApiItem.getPaths().get(0).getMeters();

        // Dragging Ogre above Jelgava asks for Rīga, Ogre, Jelgava.
        RecyclerView stops = page(fragment, 0);
        // Calls the drag callback directly, moving adapter position 3 (Ogre) onto position 2
        // (Jelgava); position 0 is the current-location row.
        new CurrentRouteAdapter.ItemTouchHelperCallback((CurrentRouteAdapter) stops.getAdapter())
                .onMove(stops, stops.findViewHolderForAdapterPosition(3), stops.findViewHolderForAdapterPosition(2));
        settle();
        assertEquals("CURRENT_LOCATION;Rīga;Ogre;Jelgava;", names(route().getWaypoints()));
        assertEquals(Arrays.asList(Point.fromLngLat(24.1052, 56.9496), Point.fromLngLat(24.614, 56.8162), Point.fromLngLat(23.7214, 56.6511)), route().getCurrentPoints());
        // The new order gives a path of a different length.
        assertNotEquals(meters, route().routeApiItem.getPaths().get(0).getMeters());

        // Without the server the stops stay as they were, with no path to show, and the user is told.
        server.stop();
        // Row 2 holds Ogre after the move. Tapping its left image removes it: Rīga and Jelgava
        // remain, routeApiItem becomes null and the path list is emptied, while the request fails
        // and a toast tells the user.
        row(page(fragment, 0), 2).findViewById(R.id.image_left).performClick();
        settle();
        assertEquals(JSLocalizer.L("route_server_error"), ShadowToast.getTextOfLatestToast());
        assertEquals("CURRENT_LOCATION;Rīga;Jelgava;", names(route().getWaypoints()));
        assertNull(route().routeApiItem);
        assertEquals(0, ((ViewGroup) fragment.getView().findViewById(R.id.paths_container)).getChildCount());
        // A new server from the working directory on port 0, which takes any free port, goes into
        // the field so that the after-hook stops a running one.
        server = new LocalServer(new File(System.getProperty("user.dir")), 0).start();
    }

    @Test
    public void routeFromTheCurrentLocationInAnotherModeGoesToNavigation() throws Exception {
        startServer();
        // Location permissions and an enabled GPS provider are set up before launch, so the
        // activity has them from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(56.95);
        location.setLongitude(24.1);
        location.setAccuracy(10);
        // The fix carries the current wall time and elapsed realtime and an accuracy of 10 m when
        // simulateLocation delivers it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle();

        RouteManagerFragment fragment = openRoutes();
        addStop(fragment, "Jelgava");
        // planRoute is not used here, so the current location stays in, and getCurrentPoints
        // begins with the simulated fix at 24.1, 56.95.
        assertEquals(Arrays.asList(Point.fromLngLat(24.1, 56.95), Point.fromLngLat(23.7214, 56.6511)), route().getCurrentPoints());
        // Minutes of the first path in the first mode, compared after switching to cycling.
        int minutes = route().routeApiItem.getPaths().get(0).getMinutes();
        // Cycling asks again, at a walker's pace.
        fragment.getView().findViewById(R.id.layout_cycling_routing).performClick();
        settle();
        assertEquals(JSRoute.MODE_CYCLING, activity.getModeNavigation());
        // The cycling path must take more than five times as many minutes.
        assertTrue(route().routeApiItem.getPaths().get(0).getMinutes() > 5 * minutes);

        // Choosing a path closes the screen; navigation starts from this route.
        ((ViewGroup) fragment.getView().findViewById(R.id.paths_container)).getChildAt(0).performClick();
        idle();
        assertEquals(0, JSFragmentManager.sharedInstance().getFragmentCount());
        assertEquals(Arrays.asList(Point.fromLngLat(24.1, 56.95), Point.fromLngLat(23.7214, 56.6511)), activity.getPointsFromNavigation());
    }
}
