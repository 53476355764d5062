/*
 * Robolectric tests of the main screen's map features: the style dialog and its overlays, the
 * traffic and speed camera data layers, POI info, copying, sharing and bookmarking a dragged
 * point, and map corrections. Each test calls start, which starts the app server and launches the
 * main activity, then drives views and reads results from the map style, the shared managers and
 * preferences. restart destroys the activity, re-initialises the resource manager and launches
 * again, so premium and stored choices can be checked across a start. Features that map tiles
 * would bring are added to the style by showOnBaseMap.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.findView;
import static eu.midetec.engine.api.AppSteps.buyPremium;
import static eu.midetec.engine.api.AppSteps.idle;
import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static eu.midetec.engine.api.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.dialogs.PoiInfoDialog;
import eu.midetec.android.dialogs.StyleSelectDialog;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.api.AppSteps;
import eu.midetec.engine.datalayers.JSLayerItem;
import eu.midetec.engine.datalayers.callouts.JSSpeedcamerasCalloutView;
import eu.midetec.engine.datalayers.callouts.JSTrafficCalloutView;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.styles.JSStyleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.LocalServer;

/**
 * The map's jobs from the main screen (style, data layers, POI info, copy and share, map
 * corrections), with the settings of the stand-in server as the start command gives them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapJobsTest {
    /**
     * Layer keys used with the layer manager's getBaseLayer and getLayerItem.
     */
    private static final String SPEEDCAMERAS = "datalayers_speedcameras";
    private static final String TRAFFIC = "datalayers_traffic";

    /**
     * Assigned only by start, so every test must call start before tearDown stops the server.
     */
    private LocalServer server;
    /**
     * These three are replaced on each restart, and the helpers act on whatever they hold.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JSMapboxMap map;

    @After
    public void tearDown() {
        // Purchases are cleared so that premium bought in one test does not carry into the next.
        BillingClient.clearTestPurchases();
        server.stop();
    }

    //
    // Map style

    @Test
    public void chosenStyleAndOverlayAreShownAndRemembered() throws Exception {
        start();
        StyleSelectDialog dialog = openStyleDialog();
        // As wide as the app's other dialogs: most of the screen, names on one line.
        assertTrue(dialog.getWindow().getDecorView().getWidth() > 0.9 * activity.getResources().getDisplayMetrics().widthPixels);
        RadioGroup styles = dialog.findViewById(R.id.radiogroup_styles);
        // Child 2 of the style group is the night style, as the assertion below shows; this test
        // buys no premium for it or for the POI overlay.
        styles.getChildAt(2).performClick();
        checkBox(dialog, JSLocalizer.L("overlay_poi")).performClick();
        idle();

        JSStyleManager styleManager = map.getStyleManager();
        assertEquals("style_night", styleManager.getCurrentStyle().name);
        // The chosen overlay travels in the style URI as a query parameter.
        assertTrue(map.getMapboxMap().getStyle().getUri().endsWith("/styles/night/style.json?overlays=poi"));
        // The app's layers are on the new style, and its camera limits on the map.
        assertNotNull(map.getMapboxMap().getStyle().getLayer(map.getLayerManager().getSearchLayer().getPointLayerName()));
        map.getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(25));
        // A zoom of 25 comes back as 19, the camera limit the app puts on the map.
        assertEquals(19, map.getMapboxMap().getCameraPosition().zoom, 0);
        // A new preferences object is built from the shared instance's file name.
        JSBMUserPreferences stored = new JSBMUserPreferences(JSBMResourceManager.sharedInstance().getUserPreferences().getFileName());
        assertEquals("style_night", stored.getStyle(""));
        // Differs from the "00" stored when no overlay stays on, as in
        // paidStyleAndOverlayStayOffWithoutPremium.
        assertEquals("10", stored.getOverlaysState());
    }

    @Test
    public void paidStyleAndOverlayStayOffWithoutPremium() throws Exception {
        start();
        StyleSelectDialog dialog = openStyleDialog();
        RadioGroup styles = dialog.findViewById(R.id.radiogroup_styles);
        // Child 1 is the satellite style, as the premium test's URI shows.
        styles.getChildAt(1).performClick();
        checkBox(dialog, JSLocalizer.L("overlay_hiking")).performClick();
        idle();

        // Without premium the choice does not stick: the day style stays, hiking is neither in the
        // URI nor checked, and the stored overlay state is 00.
        assertEquals("style_day", map.getStyleManager().getCurrentStyle().name);
        assertEquals(0, styles.getCheckedRadioButtonId());
        assertFalse(map.getMapboxMap().getStyle().getUri().contains("hiking"));
        assertFalse(checkBox(dialog, JSLocalizer.L("overlay_hiking")).isChecked());
        assertEquals("00", JSBMResourceManager.sharedInstance().getUserPreferences().getOverlaysState());
    }

    @Test
    public void premiumKeepsPaidStyleAndOverlayWhichLeaveWhenPremiumEnds() throws Exception {
        buyPremium();
        start();
        StyleSelectDialog dialog = openStyleDialog();
        ((RadioGroup) dialog.findViewById(R.id.radiogroup_styles)).getChildAt(1).performClick();
        checkBox(dialog, JSLocalizer.L("overlay_hiking")).performClick();
        idle();
        // The store tells of premium only after the start.
        restart();
        // After the restart, both the satellite style and the hiking overlay are in the style URI.
        assertTrue(map.getMapboxMap().getStyle().getUri().endsWith("/styles/satellite/style.json?overlays=hiking"));

        BillingClient.clearTestPurchases();
        // Asking for updated purchases after clearing them ends premium while the app runs; idling
        // applies the change.
        JSBMUserTypeManager.sharedInstance().requestUpdatedPurchases();
        idle();
        // The paid style falls back to day, and the overlay leaves the URI.
        assertEquals("style_day", map.getStyleManager().getCurrentStyle().name);
        assertTrue(map.getMapboxMap().getStyle().getUri().endsWith("/styles/day/style.json"));
        // The fallback is kept, so a new start still shows the day style.
        restart();
        assertTrue(map.getMapboxMap().getStyle().getUri().endsWith("/styles/day/style.json"));
    }

    @Test
    public void poiCategoriesShowUnderTheirOverlayHideTheirLayersAndSurviveARestart() throws Exception {
        start();
        // The POI layers that the remote style brings (the map stand-in fetches no remote style).
        map.getStyleManager().getCurrentStyle().urlWithOverlays = "{\"layers\":[{\"id\":\"poi_catering\"},{\"id\":\"poi_fuel\"}]}";
        StyleSelectDialog dialog = openStyleDialog();
        CheckBox fuel = checkBox(dialog, JSLocalizer.L("overlay_poi_fuel"));
        // The fuel category box stays hidden until the POI overlay is checked.
        assertEquals(View.GONE, fuel.getVisibility());
        checkBox(dialog, JSLocalizer.L("overlay_poi")).performClick();
        assertEquals(View.VISIBLE, fuel.getVisibility());
        // Clicking the fuel box turns that category off: its layer becomes none, while the
        // catering layer stays visible.
        fuel.performClick();
        idle();
        assertEquals("none", map.getMapboxMap().getStyle().getLayer("poi_fuel").getVisibility().getValue());
        assertEquals("visible", map.getMapboxMap().getStyle().getLayer("poi_catering").getVisibility().getValue());

        restart();
        // After a restart the box is shown again, because the POI overlay stays on, and it is
        // still unchecked.
        fuel = checkBox(openStyleDialog(), JSLocalizer.L("overlay_poi_fuel"));
        assertEquals(View.VISIBLE, fuel.getVisibility());
        assertFalse(fuel.isChecked());
    }

    @Test
    public void extraLayerPointsShowAndHideWithTheZoom() throws Exception {
        start();
        // Zoom 6 is set before the extra layer is switched on, so its points start hidden.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(6));
        StyleSelectDialog dialog = openStyleDialog();
        checkBox(dialog, JSLocalizer.L("overlay_trails")).performClick();
        checkBox(dialog, JSLocalizer.L("style_extralayer_main_roads")).performClick();
        idle();
        Layer points = map.getMapboxMap().getStyle().getLayer("main_roads_points");
        assertEquals("none", points.getVisibility().getValue());

        // A camera move alone, without idling, changes the points layer's visibility: visible at
        // zoom 10, none again at 6.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(10));
        assertEquals("visible", points.getVisibility().getValue());
        map.getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(6));
        assertEquals("none", points.getVisibility().getValue());
    }

    //
    // Data layers

    @Test
    public void premiumUserSwitchesTrafficOnAndOpensASpeedCamera() throws Exception {
        buyPremium();
        start();
        JSBaseObjectLayer traffic = map.getLayerManager().getBaseLayer(TRAFFIC);
        JSBaseObjectLayer cameras = map.getLayerManager().getBaseLayer(SPEEDCAMERAS);
        assertFalse(traffic.isShown());

        openDropdown();
        trafficButton().performClick();
        // Both layers fill from the server in the background, so the test waits until both have
        // rendered features.
        waitFor(() -> hasFeature(traffic) && hasFeature(cameras));

        assertTrue(traffic.isShown());
        // The switch is stored under layer_traffic.
        assertTrue(JSBMResourceManager.sharedInstance().getUserPreferences().getBoolean("layer_traffic", false));
        // Centres the camera on the speed camera's coordinates at zoom 14; the tap then goes 10
        // pixels above that point's screen position.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(56.963, 24.149)).zoom(14).build()));
        idle();
        PointF camera = map.getMapboxMap().getProjection().toScreenLocation(new LatLng(56.963, 24.149));
        tap(camera.x, camera.y - 10);
        // The callout is found inside the map view, with its title and subtitle taken from the
        // server's data.
        JSSpeedcamerasCalloutView callout = findView(activity.mapView, JSSpeedcamerasCalloutView.class);
        assertNotNull(callout);
        assertEquals("Brīvības iela", ((TextView) callout.findViewById(eu.midetec.engine.R.id.basecallout_title)).getText().toString());
        assertEquals("50 km/h", ((TextView) callout.findViewById(eu.midetec.engine.R.id.basecallout_subtitle)).getText().toString());

        // A traffic line opens its own callout.
        Feature road = map.getMapboxMap().queryRenderedFeatures(new RectF(-1e6f, -1e6f, 1e6f, 1e6f), traffic.getLineLayerName()).get(0);
        List<Point> line = ((LineString) road.geometry()).coordinates();
        // The midpoint of the line's first segment: points at (24.10, 56.95) and (24.12, 56.96)
        // give latitude 56.955 and longitude 24.11.
        LatLng middle = new LatLng((line.get(0).latitude() + line.get(1).latitude()) / 2, (line.get(0).longitude() + line.get(1).longitude()) / 2);
        // The camera is centred on that point so its screen position falls inside the view.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(middle).zoom(12).build()));
        idle();
        PointF onRoad = map.getMapboxMap().getProjection().toScreenLocation(middle);
        tap(onRoad.x, onRoad.y);
        assertNotNull(findView(activity.mapView, JSTrafficCalloutView.class));
    }

    @Test
    public void dataLayersStayLockedWithoutPremium() throws Exception {
        start();
        JSBaseObjectLayer traffic = map.getLayerManager().getBaseLayer(TRAFFIC);
        JSBaseObjectLayer cameras = map.getLayerManager().getBaseLayer(SPEEDCAMERAS);
        // Speed cameras default to on, but only for premium users.
        assertFalse(cameras.isShown());

        openDropdown();
        trafficButton().performClick();
        idle();

        // The tap does not turn traffic on, nothing is stored, and neither data layer gets a
        // periodic update timer.
        assertFalse(traffic.isShown());
        assertFalse(JSBMResourceManager.sharedInstance().getUserPreferences().getBoolean("layer_traffic", false));
        assertNull(map.getLayerManager().getLayerItem(TRAFFIC).periodicUpdateTimer);
        assertNull(map.getLayerManager().getLayerItem(SPEEDCAMERAS).periodicUpdateTimer);
    }

    @Test
    public void periodicUpdatesStopOnPauseAndRestartOnResume() throws Exception {
        buyPremium();
        start();
        JSLayerItem cameras = map.getLayerManager().getLayerItem(SPEEDCAMERAS);
        // With premium the speed camera layer is on by default, so its timer runs after the start.
        assertNotNull(cameras.periodicUpdateTimer);

        controller.pause();
        // Pausing clears the timer of every data layer.
        assertNull(cameras.periodicUpdateTimer);
        assertNull(map.getLayerManager().getLayerItem(TRAFFIC).periodicUpdateTimer);

        controller.resume();
        idle();
        // After resuming and idling, the speed camera timer runs again.
        assertNotNull(cameras.periodicUpdateTimer);
        // Traffic stays off as stored.
        assertNull(map.getLayerManager().getLayerItem(TRAFFIC).periodicUpdateTimer);
    }

    //
    // POI info

    @Test
    public void clickOnAPoiShowsItsInfoAndNavigateMakesItTheDestination() throws Exception {
        start();
        showStationOnBaseMap();
        // Projects the station's coordinates to screen pixels so the tap lands on the circle.
        PointF poi = map.getMapboxMap().getProjection().toScreenLocation(new LatLng(56.9497, 24.1052));
        tap(poi.x, poi.y);

        // The tap must open a PoiInfoDialog, or the cast fails.
        PoiInfoDialog dialog = (PoiInfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rīgas Centrālā stacija", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // The type line is the localized name for the station's type.
        assertEquals(JSLocalizer.L("poiinfo_train_station"), ((TextView) dialog.findViewById(R.id.text_type)).getText().toString());
        assertEquals("Stacijas laukums 2, Rīga", ((TextView) dialog.findViewById(R.id.text_address)).getText().toString());

        dialog.findViewById(R.id.poidialog_navigate_button).performClick();
        idle();
        List<JSRoute.Leg> waypoints = activity.getRouteManager().getCurrentRoute().getWaypoints();
        // The destination is the last waypoint of the current route.
        JSRoute.Leg destination = waypoints.get(waypoints.size() - 1);
        assertEquals("Rīgas Centrālā stacija", destination.name);
        assertEquals(56.9497, destination.getPoint().latitude(), 1e-3);
        assertEquals(24.1052, destination.getPoint().longitude(), 1e-3);
        // Choosing navigate also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void busStopWithAnEmptyRouteListShowsItsName() throws Exception {
        start();
        Feature stop = Feature.fromGeometry(Point.fromLngLat(24.1052, 56.9497));
        stop.addStringProperty("nos", "Centrālā stacija");
        // The tram value holds only a comma, giving no tram routes; the dialog must still show the
        // stop's name as its title.
        stop.addStringProperty("tram", ",");
        stop.addStringProperty("autob", "3,");
        showOnBaseMap(stop);
        PointF poi = map.getMapboxMap().getProjection().toScreenLocation(new LatLng(56.9497, 24.1052));
        tap(poi.x, poi.y);

        PoiInfoDialog dialog = (PoiInfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Centrālā stacija", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
    }

    //
    // Copy and share location

    @Test
    public void draggedMapPointIsCopiedAndShared() throws Exception {
        start();
        // A 60 pixel drag to the right shows the dragging panel with the new map centre.
        drag(200, 300, 260, 300);
        LatLng centre = map.getMapboxMap().getCameraPosition().target;
        // Six decimals in the US locale, so 56.9 and 24.6 become "56.900000, 24.600000".
        String coordinates = String.format(java.util.Locale.US, "%.6f, %.6f", centre.getLatitude(), centre.getLongitude());
        assertEquals(View.VISIBLE, activity.activityBinding.jsdraggingpanel.getVisibility());
        assertEquals(coordinates, activity.activityBinding.textDraggingCoordinates.getText().toString());

        activity.activityBinding.actionCopy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(coordinates, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.activityBinding.actionShare.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a geo URI with the space removed, for example
        // geo:56.900000,24.600000.
        assertEquals("geo:" + coordinates.replace(" ", ""), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void draggedMapPointIsBookmarkedOnce() throws Exception {
        start();
        drag(200, 300, 260, 300);
        LatLng centre = map.getMapboxMap().getCameraPosition().target;
        activity.activityBinding.actionBookmarks.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.bookmark_name_edit);
        // The name field starts with the coordinates text shown in the panel.
        assertEquals(activity.activityBinding.textDraggingCoordinates.getText().toString(), name.getText().toString());
        name.setText("Here");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Read through a new preferences object built from the shared instance's file name.
        List<JSBMBookmark> stored = new JSBMUserPreferences(JSBMResourceManager.sharedInstance().getUserPreferences().getFileName()).getBookmarks();
        assertEquals(1, stored.size());
        assertEquals("Here", stored.get(0).name);
        // The stored point must match the centre within 1e-6 degrees.
        assertEquals(centre.getLatitude(), stored.get(0).getPoint().latitude(), 1e-6);
        assertEquals(centre.getLongitude(), stored.get(0).getPoint().longitude(), 1e-6);
        // The same point again is refused.
        activity.activityBinding.actionBookmarks.performClick();
        assertEquals(JSLocalizer.L("bookmarkmanager_addBookmarkDuplicateError"), ShadowToast.getTextOfLatestToast());
        // The bookmark manager still holds only the first bookmark.
        assertEquals(1, JSBMResourceManager.sharedInstance().getBookmarkManager().getBookmarks().size());
    }

    //
    // Map corrections

    @Test
    public void correctionIsSentForTheMapCentreAndNotWithoutAName() throws Exception {
        start();
        // With an empty name, sending fails and nothing reaches the server.
        sendCorrection("");
        // waitFor is needed because the result toast arrives only after the send finishes.
        waitFor(() -> JSLocalizer.L("mapcorrections_failed").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.corrections.isEmpty());

        sendCorrection("Anna");
        waitFor(() -> JSLocalizer.L("mapcorrections_sent").equals(ShadowToast.getTextOfLatestToast()));
        // The first correction the server received carries the dialog's name, email and comment.
        JsonObject correction = server.corrections.get(0);
        assertEquals("Anna", correction.get("name").getAsString());
        assertEquals("anna@example.lv", correction.get("email").getAsString());
        assertEquals("Road closed", correction.get("info").getAsString());
        // The camera starts at the default centre on a first start.
        assertEquals("geo:56.900000,24.600000", correction.get("geometryUrl").getAsString());
    }

    //
    // Helpers

    private void start() throws Exception {
        // The server starts before the activity launches.
        server = startAppServer();
        controller = launchMainActivity();
        activity = controller.get();
        // The map is taken from the shared resource manager after the launch.
        map = JSBMResourceManager.sharedInstance().getJSMapboxMap();
    }

    private void sendCorrection(String name) {
        activity.activityBinding.actionCorrections.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_email)).setText("anna@example.lv");
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Road closed");
        // The result is not waited for here; callers wait for the toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The app is closed and its process started again: the same files, fresh app state. */
    private void restart() {
        // The lifecycle is ended in order before the shared state is rebuilt.
        controller.pause().stop().destroy();
        JSBMResourceManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        // The fields are reassigned so that later steps act on the new activity and map.
        controller = launchMainActivity();
        activity = controller.get();
        map = JSBMResourceManager.sharedInstance().getJSMapboxMap();
    }

    private StyleSelectDialog openStyleDialog() {
        // Side menu position 1 opens the style dialog.
        shadowOf(activity.activityBinding.navView).performItemClick(1);
        idle();
        return (StyleSelectDialog) ShadowDialog.getLatestDialog();
    }

    private static CheckBox checkBox(StyleSelectDialog dialog, String text) {
        ViewGroup boxes = dialog.findViewById(R.id.checkboxes_overlays);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            // Children that are not check boxes are skipped, and a box is matched by its exact
            // text.
            if (boxes.getChildAt(i) instanceof CheckBox && ((CheckBox) boxes.getChildAt(i)).getText().toString().equals(text)) {
                return (CheckBox) boxes.getChildAt(i);
            }
        }
        throw new AssertionError("no check box " + text);
    }

    /** The layer buttons sit under the dropdown's handle: traffic first, then speed cameras. */
    private void openDropdown() {
        ((ViewGroup) activity.activityBinding.jsdropdownbar).getChildAt(0).performClick();
        idle();
    }

    private View trafficButton() {
        // Child 1 of the dropdown bar holds the layer buttons, with traffic first.
        return ((ViewGroup) ((ViewGroup) activity.activityBinding.jsdropdownbar).getChildAt(1)).getChildAt(0);
    }

    private boolean hasFeature(JSBaseObjectLayer layer) {
        // True once either the point layer or the line layer renders a feature anywhere in the
        // view.
        return !map.getMapboxMap().queryRenderedFeatures(new RectF(-1e6f, -1e6f, 1e6f, 1e6f), layer.getPointLayerName(), layer.getLineLayerName()).isEmpty();
    }

    /** The base map's railway station, as its tiles would bring it (the map stand-in fetches no tiles). */
    private void showStationOnBaseMap() {
        Feature station = Feature.fromGeometry(Point.fromLngLat(24.1052, 56.9497));
        station.addNumberProperty("_symbol", 1);
        // The dialog test expects the address "Stacijas laukums 2, Rīga", built from three of
        // these values.
        station.addStringProperty("NOSAUKUMS", "Rīgas Centrālā stacija");
        station.addStringProperty("OBJEKTS", "st");
        station.addStringProperty("IELA", "Stacijas laukums");
        station.addStringProperty("MAJA", "2");
        station.addStringProperty("APDZ_VIETA", "Rīga");
        showOnBaseMap(station);
    }

    private void showOnBaseMap(Feature poi) {
        // The source and the circle layer are both named base_poi, so this can run only once per
        // style; a second call would add the same ids again.
        map.getMapboxMap().getStyle().addSource(new GeoJsonSource("base_poi", FeatureCollection.fromFeature(poi), new GeoJsonOptions()));
        map.getMapboxMap().getStyle().addLayer(new CircleLayer("base_poi", "base_poi"));
        // Zoom 15 near the feature, so it is rendered inside the view.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(56.95, 24.1)).zoom(15).build()));
        idle();
    }

    private void tap(float x, float y) {
        AppSteps.tap(activity.mapView, x, y);
    }

    private void drag(float x1, float y1, float x2, float y2) {
        // All four events share the down time; the two moves and the up follow at 50 ms steps,
        // with the first move halfway between the ends.
        long now = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idling lets the map settle and the dragging panel update before callers read the centre.
        idle();
    }
}
