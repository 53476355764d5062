/*
 * Exercises JSMapView and its JSMapboxMap: style registration and loading, placement of the
 * engine's default layers, opening a feature's callout by a tap, and the scale label. Each test
 * calls showMap, which creates the view, waits for the map and gives the style manager an empty
 * extra layer list. The test then sets the local style built by style() and idles so that style
 * loads. Assertions read the loaded Mapbox style and the map view's direct children, where
 * callouts and the scale label sit. The idle used here is the AppSteps one, which runs only the
 * tasks already due.
 */
package eu.midetec.engine;

import static eu.midetec.engine.api.AppSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;

import eu.midetec.engine.api.AppSteps;
import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.datalayers.JSLayerItem;
import eu.midetec.engine.datalayers.JSLayerManager;
import eu.midetec.engine.datalayers.callouts.JSBaseCalloutView;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.utils.ContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSMapViewTest {
    /**
     * A version 8 style with one vector source and four layers and no paint properties, so any
     * paint value read back from these layers was set by the engine.
     */
    static final String STYLE_JSON = "{\"version\":8,\"sources\":{\"base\":{\"type\":\"vector\"}},\"layers\":["
            + "{\"id\":\"background\",\"type\":\"background\"},"
            + "{\"id\":\"latvia-lidar-raster-tiles\",\"type\":\"raster\",\"source\":\"base\"},"
            + "{\"id\":\"viensetas/Vns_nosaukumi\",\"type\":\"symbol\",\"source\":\"base\"},"
            + "{\"id\":\"apdz_v_1mlj\",\"type\":\"symbol\",\"source\":\"base\"}]}";

    Activity activity;
    JSMapView mapView;
    JSMapboxMap map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSCacheManager.sharedInstance().init(activity.getAssets(), activity.getFilesDir());
    }

    void showMap() {
        mapView = new JSMapView(activity);
        activity.setContentView(mapView);
        mapView.getMapAsync((JSMapboxMap m) -> map = m);
        idle();
        // the host hands the style manager its extra layers (none here)
        map.getStyleManager().extraLayers = new ArrayList<>();
    }

    /** A base style kept as a local file, with the layer ids the engine places its layers at. */
    static JSStyle style(Activity activity) throws IOException {
        File file = new File(activity.getFilesDir(), "style.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(STYLE_JSON);
        }
        // Minzoom 5 and maxzoom 18 feed the tracking zoom checked in the first test; the url
        // points at the file just written.
        return new JSStyle(JsonParser.parseString("{\"name\":\"base\",\"url\":\"file://" + file.getAbsolutePath()
                + "\",\"minzoom\":5,\"maxzoom\":18,\"bounds\":[58.1,28.3,55.6,20.9]}").getAsJsonObject());
    }

    @Test
    public void registeredStyleBecomesCurrentWithItsLayers() throws IOException {
        showMap();
        assertNotNull(map);

        JSStyle style = style(activity);
        map.getStyleManager().addStyle(style);
        map.getStyleManager().setCurrentStyle(style);
        idle();

        // The style manager keeps the very instance it was given, not a copy.
        assertSame(style, map.getStyleManager().getCurrentStyle());
        Style loaded = map.getMapboxMap().getStyle();
        assertNotNull(loaded.getLayer("apdz_v_1mlj"));
        // The base style gives this raster layer no opacity, so the 0.3 came from the engine; the
        // expected tracking zoom below is 18 × 0.79 = 14.22.
        assertEquals(0.3f, loaded.getLayer("latvia-lidar-raster-tiles").getProperty("raster-opacity").value);
        // the style's zoom range reached the camera manager through the style-changed delegates
        assertEquals(18 * 0.79, map.getCameraManager().getDefaultTrackingZoom(), 1e-9);
    }

    @Test
    public void defaultLayersAreAddedBelowTheBaseLabels() throws IOException {
        showMap();
        // Default layers are created before any style is set, and the loaded style must still
        // contain them.
        map.initDefaultLayers();
        JSStyle style = style(activity);
        map.getStyleManager().setCurrentStyle(style);
        idle();

        Style loaded = map.getMapboxMap().getStyle();
        JSLayerManager layers = map.getLayerManager();
        assertNotNull(loaded.getLayer(layers.getRouteLayer().getPointLayerName()));
        assertNotNull(loaded.getLayer(layers.getSearchLayer().getPointLayerName()));
        List<Layer> order = loaded.getLayers();
        int labels = order.indexOf(loaded.getLayer("apdz_v_1mlj"));
        int searchLines = order.indexOf(loaded.getLayer(layers.getSearchLayer().getLineLayerName()));
        // A lower index draws beneath, so the search lines sit under the label layer; indexOf
        // returns -1 for a missing layer, which the >= 0 check rejects.
        assertTrue(searchLines >= 0 && searchLines < labels);
    }

    @Test
    public void clickOnAFeatureOpensItsCallout() throws IOException {
        showMap();
        JsonObject json = new JsonObject();
        json.addProperty("name", "shops");
        JSLayerItem item = new JSLayerItem(json, activity, "layers");
        item.type = "baseobjects";
        item.url = "";
        JSBaseObjectLayer layer = map.getLayerManager().addLayer(item);
        layer.show();
        map.getStyleManager().setCurrentStyle(style(activity));
        idle();
        layer.setDefaultIcon(ContextUtils.getBitmapFromDrawable(activity, R.drawable.routelayer_marker_goal));
        Feature shop = Feature.fromGeometry(Point.fromLngLat(24.1, 56.95));
        shop.addStringProperty("title", "Bakery");
        layer.addFeature(shop);
        layer.reloadSources();
        // Zoom 14 centred on the shop puts its icon at the middle of the screen.
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(56.95, 24.1)).zoom(14).build()));
        idle();

        PointF icon = map.getMapboxMap().getProjection().toScreenLocation(new LatLng(56.95, 24.1));
        // A tap 30 px right of the point misses the icon, while the second tap, 10 px straight
        // above the point, hits it.
        tap(icon.x + 30, icon.y - 10);
        assertFalse(hasCallout());
        tap(icon.x, icon.y - 10);
        JSBaseCalloutView callout = callout();
        assertEquals("Bakery", callout.getTitle());
        // the callout follows the map when it pans
        float x = callout.getX();
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(56.95, 24.11)));
        idle();
        // Panning 0.01° east moves the shop left on screen, and the callout must shift by the same
        // screen distance, within 1 px.
        assertEquals(x - (icon.x - map.getMapboxMap().getProjection().toScreenLocation(new LatLng(56.95, 24.1)).x),
                callout.getX(), 1);
    }

    @Test
    public void scaleLabelShowsTheDistanceForTheZoom() {
        showMap();
        // at 56.95°N and zoom 12 a dp spans 20.8 m, 0.1 of it rounds to a 1 km label; at the equator it would be 2 km
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(56.95, 24.1)).zoom(12).build()));
        // The label is read with no idle after moveCamera, so it is expected to update during the
        // camera change itself.
        assertEquals("1 km", scaleLabel().getText().toString());
        map.getMapboxMap().moveCamera(CameraUpdateFactory.zoomTo(14));
        // Two more zoom steps quarter the span to 5.2 m per dp, and the label rounds that to 500
        // m.
        assertEquals("500 m", scaleLabel().getText().toString());
    }

    void tap(float x, float y) {
        // AppSteps.tap sends a down and an up 50 ms apart at view coordinates, then idles.
        AppSteps.tap(mapView, x, y);
    }

    /**
     * Only the map view's direct children are searched, not nested views.
     */
    boolean hasCallout() {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof JSBaseCalloutView) return true;
        }
        return false;
    }

    JSBaseCalloutView callout() {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof JSBaseCalloutView) return (JSBaseCalloutView) mapView.getChildAt(i);
        }
        throw new AssertionError("no callout on the map");
    }

    /**
     * The first TextView child is taken as the scale label.
     */
    TextView scaleLabel() {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof TextView) return (TextView) child;
        }
        throw new AssertionError("no scale label");
    }
}
