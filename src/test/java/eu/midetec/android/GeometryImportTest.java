/*
 * Robolectric tests of the geometry panel opened from the side menu. They import GeoJSON, GPX, KML
 * and KMZ files, then show, colour, hide and delete them, and check the map style and the stored
 * preferences. Each test launches the main activity, opens the panel through openGeometries and
 * feeds files with pick. pick answers the panel's document request with a URI that the nested
 * Documents provider serves from a temporary folder. drawing, colour and stored read the results
 * back, and close and restart end the activity through the back key.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.appFilesDir;
import static eu.midetec.engine.api.AppSteps.buyPremium;
import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.flask.colorpicker.ColorPickerView;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.geometry.JSGeometryManager;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.sidemenu.MenuItemAdapter;
import eu.midetec.engine.api.AppSteps;
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.LocalServer;

/**
 * Geometries from the side menu: files are handed over as content URIs, as the document picker does.
 * The app starts with settings that name the stand-in server, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GeometryImportTest {
    /**
     * Must match both the authority registered in startServer and the one in the URIs built by
     * pick, or the picked file cannot be resolved.
     */
    private static final String AUTHORITY = "eu.midetec.android.test.documents";

    /**
     * A closed ring: the first and last points are the same.
     */
    private static final Polygon PARK = Polygon.fromLngLats(Arrays.asList(Arrays.asList(
            Point.fromLngLat(24.10, 56.95), Point.fromLngLat(24.12, 56.95), Point.fromLngLat(24.12, 56.96),
            Point.fromLngLat(24.10, 56.95))));
    /**
     * The same three points that the GPX files give as track points or route points, so
     * drawing(TRACK) finds the imported line by equality.
     */
    private static final LineString TRACK = LineString.fromLngLats(Arrays.asList(
            Point.fromLngLat(24.11, 56.94), Point.fromLngLat(24.12, 56.945), Point.fromLngLat(24.13, 56.95)));
    private static final Point DOME = Point.fromLngLat(24.105, 56.949);
    private static final LineString RIVER = LineString.fromLngLats(Arrays.asList(
            Point.fromLngLat(24.09, 56.96), Point.fromLngLat(24.11, 56.955)));

    private LocalServer server;
    private File filesDir;
    /**
     * Folder the Documents provider serves; test files are written here, not into the app's files
     * folder.
     */
    private File pickable;
    /**
     * Set by start and replaced by restart; close uses it to end the current activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = startAppServer();
        filesDir = appFilesDir();
        pickable = RuntimeEnvironment.getTempDirectory().createIfNotExists("picker").toFile();
        // Set before the provider is registered, so any query or open made during a pick finds the
        // folder.
        Documents.folder = pickable;
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    @After
    public void stop() {
        // close returns at once when the test's activity is already destroyed or was never
        // started.
        close();
        BillingClient.clearTestPurchases();
        server.stop();
    }

    @Test
    public void importedFilesListShowOnMapTakeColourHideAndGo() throws Exception {
        // Bought before the start; geometriesStayHiddenWithoutPremium shows the menu row is
        // disabled without premium.
        buyPremium();
        MainActivity activity = start();
        ViewGroup list = openGeometries(activity);

        // Each pick adds one row, named after the file without its extension, in the order the
        // files were picked.
        pick(activity, write("park.geojson", "{\"type\":\"FeatureCollection\",\"features\":[" + Feature.fromGeometry(PARK).toJson() + "]}"));
        pick(activity, write("track.gpx", "<gpx version=\"1.1\"><trk><trkseg>"
                + "<trkpt lat=\"56.94\" lon=\"24.11\"/><trkpt lat=\"56.945\" lon=\"24.12\"/><trkpt lat=\"56.95\" lon=\"24.13\"/>"
                + "</trkseg></trk></gpx>"));
        pick(activity, write("places.kml", kml("<Placemark><name>Dome</name><Point><coordinates>24.105,56.949,0</coordinates></Point></Placemark>")));
        // The KMZ is a zip whose single entry holds the KML, built by writeKmz.
        pick(activity, writeKmz("river.kmz", kml("<Placemark><LineString><coordinates>24.09,56.96 24.11,56.955</coordinates></LineString></Placemark>")));

        assertEquals(Arrays.asList("park", "track", "places", "river"), names(list));
        // Every import must be drawn by at least one layer, and each such layer must be visible
        // and in the start colour #00b300.
        for (Geometry geometry : Arrays.asList(PARK, TRACK, DOME, RIVER)) {
            assertFalse(drawing(geometry).isEmpty());
            for (Layer layer : drawing(geometry)) {
                assertEquals(Property.VISIBLE, layer.getVisibility().value);
                assertEquals("#00b300", colour(layer));
            }
        }

        // A row's name moves the camera to its geometry.
        row(list, "park").findViewById(R.id.name).performClick();
        // The park's latitudes 56.95 to 56.96 give a centre of 56.955 and its longitudes 24.10 to
        // 24.12 give 24.11; each is allowed 0.003.
        LatLng target = JSBMResourceManager.sharedInstance().getJSMapboxMap().getMapboxMap().getCameraPosition().target;
        assertEquals(56.955, target.getLatitude(), 0.003);
        assertEquals(24.11, target.getLongitude(), 0.003);

        // The track's colour: a swatch of the picker, confirmed.
        row(list, "track").findViewById(R.id.color_button).performClick();
        // The colour dialog is shown through the main looper, so the looper is idled before
        // getLatestDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = (ColorPickerView) shadowOf(dialog).getView();
        // Taps one cell of the picker; the test then reads whatever colour that tap selected
        // instead of assuming one.
        tap(picker, 2, 4);
        int picked = picker.getSelectedColor();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Alpha is masked off and the rest printed as six upper-case hex digits, so 0xFF12AB34
        // becomes #12AB34, the form the layer colours are compared in.
        String hex = String.format("#%06X", 0xFFFFFF & picked);
        // Guards against a tap that left the start colour selected, which would let the checks
        // below pass without any change.
        assertFalse("#00B300".equals(hex));
        for (Layer layer : drawing(TRACK)) {
            assertEquals(hex, colour(layer));
        }
        // The colour is also stored with the track's entry, whose file name is track.geojson
        // although a GPX file was picked.
        assertEquals(hex, stored("track.geojson").getColor());

        // The place is hidden.
        row(list, "places").findViewById(R.id.visibility_toggle).performClick();
        // Hiding keeps the layers on the map with visibility none, and the entry is stored as not
        // visible.
        for (Layer layer : drawing(DOME)) {
            assertEquals(Property.NONE, layer.getVisibility().value);
        }
        assertFalse(stored("places.geojson").isVisible());

        // The park goes: off the list, off the map, its file and stored entry gone.
        row(list, "park").findViewById(R.id.delete_button).performClick();
        assertEquals(Arrays.asList("track", "places", "river"), names(list));
        assertTrue(drawing(PARK).isEmpty());
        assertFalse(new File(filesDir, "geometries/park.geojson").exists());
        assertNull(stored("park.geojson"));
    }

    @Test
    public void fileOverTenMegabytesIsRefused() throws Exception {
        buyPremium();
        MainActivity activity = start();
        ViewGroup list = openGeometries(activity);
        // Written empty and then grown by setLength, so the size is reached without building the
        // content in memory.
        File big = write("big.geojson", "");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 10 * 1024 * 1024 + 1 is 10485761 bytes, one byte over the limit; Documents.query
            // reports this length as the file's size.
            file.setLength(10 * 1024 * 1024 + 1);
        }

        pick(activity, big);

        // The refusal toast is the localized text with the size limit formatted into it in the US
        // locale.
        assertEquals(String.format(Locale.US, JSLocalizer.L("geometry_file_size_too_large"), JSGeometryManager.MAX_GEOMETRY_FILE_SIZE),
                ShadowToast.getTextOfLatestToast());
        // Nothing is listed, and nothing is copied into the geometries folder.
        assertEquals(0, list.getChildCount());
        assertFalse(new File(filesDir, "geometries/big.geojson").exists());
    }

    @Test
    public void fileWithoutGeometryIsRefused() throws Exception {
        buyPremium();
        MainActivity activity = start();
        ViewGroup list = openGeometries(activity);

        // A KML without placemarks gives nothing to store; an empty collection is stored, then dropped.
        for (File file : Arrays.asList(write("empty.kml", kml("<name>Nothing</name>")),
                write("empty.geojson", "{\"type\":\"FeatureCollection\",\"features\":[]}"))) {
            // Cleared each round so the assertion reads the toast from this pick, not from the one
            // before.
            ShadowToast.reset();
            pick(activity, file);
            assertEquals(JSLocalizer.L("geometry_failed_to_load"), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, list.getChildCount());
        // list() here must not be null, so the geometries folder has to exist after the refused
        // imports; the count of 0 shows the stored empty collection was removed again.
        assertEquals(0, new File(filesDir, "geometries").list().length);
    }

    @Test
    public void geometriesSurviveARestartFromTheBackup() throws Exception {
        buyPremium();
        MainActivity activity = start();
        ViewGroup list = openGeometries(activity);
        // A GPX route with rtept points, which must give the same line as the track points in the
        // first test.
        pick(activity, write("track.gpx", "<gpx version=\"1.1\"><rte>"
                + "<rtept lat=\"56.94\" lon=\"24.11\"/><rtept lat=\"56.945\" lon=\"24.12\"/><rtept lat=\"56.95\" lon=\"24.13\"/>"
                + "</rte></gpx>"));
        pick(activity, write("places.kml", kml("<Placemark><Point><coordinates>24.105,56.949</coordinates></Point></Placemark>")));
        // Hidden before the restart, so the places entry is stored as not visible.
        row(list, "places").findViewById(R.id.visibility_toggle).performClick();
        // Only the zip backup is left of the stored files.
        for (File file : new File(filesDir, "geometries").listFiles()) {
            // Every file in the geometries folder must be deletable, or the test fails here.
            assertTrue(file.delete());
        }

        restart();
        // Looked up on the new activity from controller, because the old one is destroyed.
        list = openGeometries(controller.get());

        assertEquals(Arrays.asList("track", "places"), names(list));
        // Exactly one layer, so the restored track is not drawn twice.
        assertEquals(1, drawing(TRACK).size());
        assertEquals(Property.VISIBLE, drawing(TRACK).get(0).getVisibility().value);
        // The hidden one is read from its file when it is shown again.
        assertTrue(drawing(DOME).isEmpty());
        row(list, "places").findViewById(R.id.visibility_toggle).performClick();
        assertEquals(1, drawing(DOME).size());
        assertEquals(Property.VISIBLE, drawing(DOME).get(0).getVisibility().value);
    }

    @Test
    public void geometriesStayHiddenWithoutPremium() throws Exception {
        buyPremium();
        MainActivity activity = start();
        // The three-argument pick also checks that the fresh list holds exactly this one row.
        pick(activity, write("places.kml", kml("<Placemark><Point><coordinates>24.105,56.949</coordinates></Point></Placemark>")),
                openGeometries(activity));
        assertFalse(drawing(DOME).isEmpty());

        // Purchases are cleared before the restart, so the new start runs without premium.
        BillingClient.clearTestPurchases();
        restart();

        // The geometry is still in the style, only with visibility none on every layer that draws
        // it.
        assertFalse(drawing(DOME).isEmpty());
        for (Layer layer : drawing(DOME)) {
            assertEquals(Property.NONE, layer.getVisibility().value);
        }
        ListView menu = controller.get().activityBinding.navView;
        // Item 4 is the geometry row that openGeometries clicks; without premium it is disabled.
        assertFalse(((MenuItemAdapter.MenuItem) menu.getAdapter().getItem(4)).isEnabled);
    }

    @Test
    public void hidingAfterTheScreenIsRecreatedTakesTheGeometryOffTheMap() throws Exception {
        buyPremium();
        MainActivity activity = start();
        pick(activity, write("places.kml", kml("<Placemark><Point><coordinates>24.105,56.949</coordinates></Point></Placemark>")),
                openGeometries(activity));

        // The screen turns: a new activity and map in the same process, the panel restored.
        controller.recreate();
        // Idling lets the restored fragment create its view before requireView is called.
        shadowOf(Looper.getMainLooper()).idle();
        View panel = JSFragmentManager.sharedInstance().getFragmentByTag("geometry").requireView();
        // The list is looked up again in the restored panel, because views found before the
        // recreate belong to the old activity.
        row(panel.findViewById(R.id.geometry_list), "places").findViewById(R.id.visibility_toggle).performClick();

        // Exactly one layer, and it is hidden: no visible copy of the place remains on the new
        // map.
        assertEquals(1, drawing(DOME).size());
        assertEquals(Property.NONE, drawing(DOME).get(0).getVisibility().value);
    }

    // --- the user's steps

    private MainActivity start() {
        // Kept in the field so close and restart can reach the current controller.
        controller = launchMainActivity();
        return controller.get();
    }

    /** The user leaves the app with the back key: the open screens first, then the main screen. */
    private void close() {
        if (controller == null || controller.get().isDestroyed()) return;
        // Each back press pops one screen, and idling after each lets the pop finish before the
        // count is read again.
        while (JSFragmentManager.sharedInstance().getFragmentCount() > 0) {
            controller.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The lifecycle is walked in order: pause, stop, then destroy.
        controller.pause().stop().destroy();
    }

    /** The app is closed and its process started again: the same files, fresh app state. */
    private void restart() {
        close();
        // Re-initialising the shared resource manager rebuilds the in-memory state, while the
        // files on disk remain.
        JSBMResourceManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        start();
    }

    /** The side menu's geometry row, then the panel's title to open its list. */
    private static ViewGroup openGeometries(MainActivity activity) {
        // Item 4 opens the fragment tagged geometry; the looper is idled so the fragment exists
        // before it is looked up.
        shadowOf(activity.activityBinding.navView).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();
        View panel = JSFragmentManager.sharedInstance().getFragmentByTag("geometry").requireView();
        panel.findViewById(R.id.list_title).performClick();
        return panel.findViewById(R.id.geometry_list);
    }

    /** The import button, and the document picker answers with the file's content URI. */
    private static void pick(MainActivity activity, File file) {
        View panel = JSFragmentManager.sharedInstance().getFragmentByTag("geometry").requireView();
        panel.findViewById(R.id.import_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The import button must start an activity for result whose intent is
        // ACTION_OPEN_DOCUMENT; getNextStartedActivityForResult takes it off the queue.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + AUTHORITY + "/" + file.getName())));
        // Idling runs the import, so the rows and map layers exist when pick returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(MainActivity activity, File file, ViewGroup list) {
        pick(activity, file);
        // Only valid on a list that was empty before the pick.
        assertEquals(1, list.getChildCount());
    }

    private static void tap(View view, int column, int row) {
        // The width is split into 9 equal cells and the tap goes to a cell's centre; rows use the
        // same cell size, so with width 900, column 2 and row 4 give x 250 and y 450.
        float cell = view.getWidth() / 9f;
        AppSteps.tap(view, (column + 0.5f) * cell, (row + 0.5f) * cell);
    }

    // --- what the user sees

    private static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are read in child order, which is the order the assertions list the imports in.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Failing with the name makes a missing row visible in the test output.
        throw new AssertionError("no row " + name);
    }

    /** The map's layers that draw the geometry: their GeoJSON source holds it and their filter takes it. */
    private static List<Layer> drawing(Geometry geometry) {
        Style style = JSBMResourceManager.sharedInstance().getJSMapboxMap().getMapboxMap().getStyle();
        List<Layer> layers = new ArrayList<>();
        // A layer is added once per matching feature of its source, so a source holding the same
        // geometry twice would list the layer twice.
        for (Layer layer : style.getLayers()) {
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).getFeatures()) {
                // Geometries are compared with equals, so imported coordinates must match the
                // constants exactly; a layer without a filter takes every feature of its source.
                if (geometry.equals(feature.geometry())
                        && (layer.getFilter() == null || Boolean.TRUE.equals(layer.getFilter().evaluate(feature, 10)))) {
                    layers.add(layer);
                }
            }
        }
        return layers;
    }

    private static String colour(Layer layer) {
        // Checked in this order, and the first property present wins; a layer with none of the
        // three gives null.
        for (String name : new String[]{"line-color", "circle-color", "fill-color"}) {
            if (layer.getProperty(name) != null) {
                return String.valueOf(layer.getProperty(name).value);
            }
        }
        return null;
    }

    private eu.midetec.android.geometry.JSGeometry stored(String fileName) {
        // Builds a new preferences object from the shared instance's file name; null is returned
        // when no entry has the given file name.
        for (eu.midetec.android.geometry.JSGeometry geometry : new JSBMUserPreferences(
                JSBMResourceManager.sharedInstance().getUserPreferences().getFileName()).getGeometries()) {
            if (geometry.getFileName().equals(fileName)) return geometry;
        }
        return null;
    }

    // --- files as a document provider hands them over

    private File write(String name, String text) throws Exception {
        File file = new File(pickable, name);
        // Written as UTF-8, replacing any file of the same name.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File writeKmz(String name, String kml) throws Exception {
        File file = new File(pickable, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // One entry named doc.kml that holds the whole KML text.
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String kml(String body) {
        // Wraps the body in a KML 2.2 Document, with an XML declaration in front.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + body + "</Document></kml>";
    }

    /** Serves the files of one folder by name, with the display name and size a picker's provider gives. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; startServer sets it
         * before any pick.
         */
        static File folder;

        private static File file(Uri uri) {
            return new File(folder, uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored; the cursor has one row with the
            // file name and its length in bytes, which is 0 for a file that does not exist.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked for; a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
