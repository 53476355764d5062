// Stand-in for the map SDK's MapboxMap: keeps the camera and style, calls listeners, hit-tests features.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.ShoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public final class MapboxMap {
    static final double MIN_ZOOM = 0;
    static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final AndroidGesturesManager gesturesManager = new AndroidGesturesManager();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = MIN_ZOOM;
    private double maxZoom = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;

    private Style style;
    private Style loadingStyle;
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();

    private final CopyOnWriteArrayList<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnShoveListener> shoveListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
    }

    /** The stand-in draws nothing, so an animated move ends at its target at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        // The duration is ignored as well.
        moveCamera(update);
    }

    public void cancelTransitions() {
        // Camera moves complete at once, so no transition is ever pending.
    }

    private void setCamera(CameraPosition position) {
        double zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        LatLng target = position.target;
        if (cameraTargetBounds != null && target != null) {
            target = new LatLng(
                    Math.max(cameraTargetBounds.getLatSouth(), Math.min(cameraTargetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(cameraTargetBounds.getLonWest(), Math.min(cameraTargetBounds.getLonEast(), target.getLongitude())));
        }
        double bearing = ((position.bearing % 360) + 360) % 360;
        double tilt = Math.max(0, Math.min(60, position.tilt));
        cameraPosition = new CameraPosition(target, zoom, tilt, bearing);
        // Only camera-move listeners hear of the change; the SDK also tells move-started and idle
        // listeners, and this stub has no way to register those.
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        setCamera(cameraPosition);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoom));
        setCamera(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoom));
        setCamera(cameraPosition);
    }

    /**
     * The camera that shows the geometry's bounding box inside the view less the padding
     * (left, top, right, bottom), at the given bearing and tilt.
     */
    public CameraPosition getCameraForGeometry(Geometry geometry, int[] padding, double bearing, double tilt) {
        List<Point> points = new ArrayList<>();
        collectPoints(geometry, points);
        if (points.isEmpty()) return null;
        double size = projection.worldSize(0);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point point : points) {
            double[] world = Projection.worldPoint(new LatLng(point.latitude(), point.longitude()), size);
            minX = Math.min(minX, world[0]);
            maxX = Math.max(maxX, world[0]);
            minY = Math.min(minY, world[1]);
            maxY = Math.max(maxY, world[1]);
        }
        // The box turned by the bearing decides how much room it needs on the screen.
        double angle = Math.toRadians(bearing);
        double width = Math.abs((maxX - minX) * Math.cos(angle)) + Math.abs((maxY - minY) * Math.sin(angle));
        double height = Math.abs((maxX - minX) * Math.sin(angle)) + Math.abs((maxY - minY) * Math.cos(angle));
        double availableWidth = mapView.getWidth() - padding[0] - padding[2];
        double availableHeight = mapView.getHeight() - padding[1] - padding[3];
        double scale = Math.min(width > 0 ? availableWidth / width : Double.MAX_VALUE,
                height > 0 ? availableHeight / height : Double.MAX_VALUE);
        double zoom = scale == Double.MAX_VALUE || scale <= 0 ? maxZoom : Math.log(scale) / Math.log(2);
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        LatLng center = Projection.fromWorldPoint((minX + maxX) / 2, (minY + maxY) / 2, size);
        return new CameraPosition(center, zoom, tilt, bearing);
    }

    private static void collectPoints(Geometry geometry, List<Point> out) {
        if (geometry instanceof Point) {
            out.add((Point) geometry);
        } else if (geometry instanceof MultiPoint) {
            out.addAll(((MultiPoint) geometry).coordinates());
        } else if (geometry instanceof LineString) {
            out.addAll(((LineString) geometry).coordinates());
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) out.addAll(line);
        } else if (geometry instanceof Polygon) {
            for (List<Point> ring : ((Polygon) geometry).coordinates()) out.addAll(ring);
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                for (List<Point> ring : polygon) out.addAll(ring);
            }
        }
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public AndroidGesturesManager getGesturesManager() {
        return gesturesManager;
    }

    // Listeners

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.remove(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    /**
     * Rotate, shove and scale listeners are stored but never called, since the view handles no
     * such gestures; in the SDK they hear rotate, tilt and pinch gestures.
     */
    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void addOnShoveListener(OnShoveListener listener) {
        shoveListeners.add(listener);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    /** A tap on the map view: listeners are called until one consumes it. */
    boolean onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) return true;
        }
        return false;
    }

    void onMoveBegin() {
        for (OnMoveListener listener : moveListeners) listener.onMoveBegin(gesturesManager.getMoveGestureDetector());
    }

    /** A one-finger pan by (dx, dy) screen pixels; an interrupted pan leaves the camera. */
    void onMove(float dx, float dy) {
        MoveGestureDetector detector = gesturesManager.getMoveGestureDetector();
        for (OnMoveListener listener : moveListeners) listener.onMove(detector);
        if (detector.isInterrupted()) return;
        PointF center = new PointF(mapView.getWidth() / 2f - dx, mapView.getHeight() / 2f - dy);
        CameraPosition c = cameraPosition;
        setCamera(new CameraPosition(projection.fromScreenLocation(center), c.zoom, c.tilt, c.bearing));
    }

    void onMoveEnd() {
        for (OnMoveListener listener : moveListeners) listener.onMoveEnd(gesturesManager.getMoveGestureDetector());
    }

    // Style

    /** Null while no style has finished loading, as with the SDK. */
    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        Style loaded = getStyle();
        if (loaded != null) {
            onStyleLoaded.onStyleLoaded(loaded);
        } else {
            awaitingStyle.add(onStyleLoaded);
        }
    }

    public void setStyle(String uri) {
        setStyle(uri, null);
    }

    /**
     * Loads the style on the main looper. A style given as JSON, asset:// or file:// brings its
     * sources and layers; remote styles are not fetched by this stand-in and start empty.
     */
    public void setStyle(final String uri, final Style.OnStyleLoaded onStyleLoaded) {
        final Style newStyle = new Style(uri);
        style = null;
        loadingStyle = newStyle;
        handler.post(() -> {
            if (loadingStyle != newStyle) return;
            loadingStyle = null;
            readStyleJson(newStyle, uri);
            newStyle.fullyLoaded = true;
            style = newStyle;
            if (onStyleLoaded != null) onStyleLoaded.onStyleLoaded(newStyle);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded callback : waiting) callback.onStyleLoaded(newStyle);
            mapView.notifyDidFinishLoadingStyle();
        });
    }

    private void readStyleJson(Style target, String uri) {
        if (uri == null) return;
        String text = null;
        try {
            Context context = mapView.getContext();
            if (uri.trim().startsWith("{")) {
                text = uri;
            } else if (uri.startsWith("asset://")) {
                try (InputStream in = context.getAssets().open(uri.substring("asset://".length()))) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else if (uri.startsWith("file://")) {
                text = new String(Files.readAllBytes(new File(uri.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
            }
            // Only source ids and each layer's id, type, source and visibility are taken from the
            // JSON; paint properties, other layout properties and filters are dropped, where the
            // SDK applies them all.
            if (text == null) return;
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (json.has("sources")) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("sources").entrySet()) {
                    // Each source becomes a plain Source with only its id, so
                    // queryRenderedFeatures skips its features, whereas the SDK keeps its type and
                    // data.
                    target.addSource(new Source(entry.getKey()));
                }
            }
            if (json.has("layers")) {
                for (JsonElement element : json.getAsJsonArray("layers")) {
                    JsonObject layerJson = element.getAsJsonObject();
                    String id = layerJson.get("id").getAsString();
                    String type = layerJson.has("type") ? layerJson.get("type").getAsString() : "";
                    String source = layerJson.has("source") ? layerJson.get("source").getAsString() : null;
                    Layer layer;
                    switch (type) {
                        case "symbol": layer = new SymbolLayer(id, source); break;
                        case "line": layer = new LineLayer(id, source); break;
                        case "fill": layer = new FillLayer(id, source); break;
                        case "circle": layer = new CircleLayer(id, source); break;
                        default: layer = new Layer(type, id, source); break;
                    }
                    JsonObject layout = layerJson.getAsJsonObject("layout");
                    if (layout != null && layout.has("visibility")) {
                        layer.setProperties(PropertyFactory.visibility(layout.get("visibility").getAsString()));
                    }
                    target.addLayer(layer);
                }
            }
        } catch (Exception e) {
            // A style that cannot be read is only logged and is then still reported as loaded,
            // empty; the SDK reports a failed load instead.
            Timber.e(e, "Style %s could not be read", uri);
        }
    }

    // Feature queries

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), layerIds);
    }

    /**
     * The features of the visible GeoJSON-backed layers (all, or those named) whose drawn shape
     * meets the screen box, from the topmost layer down. Each is a copy.
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        // Unlike the SDK, which queries what its tiles rendered, only GeoJsonSource data is
        // tested, by its geometry; symbols hidden by collision still match, and layers other than
        // fill, line, circle and symbol never do.
        List<Feature> result = new ArrayList<>();
        Style current = getStyle();
        if (current == null) return result;
        List<String> wanted = layerIds == null ? Collections.emptyList() : Arrays.asList(layerIds);
        List<Layer> layers = current.getLayers();
        Collections.reverse(layers);
        double zoom = cameraPosition.zoom;
        float density = mapView.getResources().getDisplayMetrics().density;
        for (Layer layer : layers) {
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().value)) continue;
            Source source = current.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).getFeatures()) {
                Expression filter = layer.getFilter();
                if (filter != null && !Boolean.TRUE.equals(filter.evaluate(feature, zoom))) continue;
                if (hits(current, layer, feature, box, zoom, density)) {
                    result.add(Feature.fromJson(feature.toJson()));
                }
            }
        }
        return result;
    }

    private boolean hits(Style current, Layer layer, Feature feature, RectF box, double zoom, float density) {
        Geometry geometry = feature.geometry();
        if (geometry == null) return false;
        if (layer instanceof FillLayer) {
            List<List<List<Point>>> polygons = new ArrayList<>();
            if (geometry instanceof Polygon) polygons.add(((Polygon) geometry).coordinates());
            if (geometry instanceof MultiPolygon) polygons.addAll(((MultiPolygon) geometry).coordinates());
            PointF center = new PointF(box.centerX(), box.centerY());
            for (List<List<Point>> polygon : polygons) {
                boolean inside = false;
                for (List<Point> ring : polygon) {
                    List<PointF> screen = toScreen(ring);
                    if (inside(screen, center) != inside) inside = !inside;
                    if (segmentsMeet(screen, box, 0)) return true;
                }
                if (inside) return true;
            }
            return false;
        }
        if (layer instanceof LineLayer) {
            double halfWidth = number(layer.getProperty("line-width"), feature, zoom, 1) * density / 2;
            List<List<Point>> lines = new ArrayList<>();
            if (geometry instanceof LineString) lines.add(((LineString) geometry).coordinates());
            if (geometry instanceof MultiLineString) lines.addAll(((MultiLineString) geometry).coordinates());
            if (geometry instanceof Polygon) lines.addAll(((Polygon) geometry).coordinates());
            for (List<Point> line : lines) {
                if (segmentsMeet(toScreen(line), box, halfWidth)) return true;
            }
            return false;
        }
        List<Point> points = new ArrayList<>();
        if (geometry instanceof Point) points.add((Point) geometry);
        if (geometry instanceof MultiPoint) points.addAll(((MultiPoint) geometry).coordinates());
        for (Point point : points) {
            PointF p = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            RectF shape;
            // A circle is tested as its bounding square, so a box near a corner can match where
            // the SDK's round shape would not.
            if (layer instanceof CircleLayer) {
                double radius = (number(layer.getProperty("circle-radius"), feature, zoom, 5)
                        + number(layer.getProperty("circle-stroke-width"), feature, zoom, 0)) * density;
                shape = new RectF((float) (p.x - radius), (float) (p.y - radius), (float) (p.x + radius), (float) (p.y + radius));
            } else if (layer instanceof SymbolLayer) {
                shape = iconBox(current, layer, feature, p, zoom);
            } else {
                continue;
            }
            if (shape.left <= box.right && box.left <= shape.right && shape.top <= box.bottom && box.top <= shape.bottom) {
                return true;
            }
        }
        return false;
    }

    /** The screen box of a symbol's icon (a bare point when it has no image). */
    private RectF iconBox(Style current, Layer layer, Feature feature, PointF p, double zoom) {
        Object imageName = value(layer.getProperty("icon-image"), feature, zoom);
        Bitmap image = imageName == null ? null : current.getImage(imageName.toString());
        if (image == null) return new RectF(p.x, p.y, p.x, p.y);
        double scale = number(layer.getProperty("icon-size"), feature, zoom, 1);
        float w = (float) (image.getWidth() * scale);
        float h = (float) (image.getHeight() * scale);
        Object anchor = value(layer.getProperty("icon-anchor"), feature, zoom);
        // Only bottom and top shift the box; every other anchor, such as left or top-left, is
        // centred both ways, while the SDK places all nine anchors.
        float top = "bottom".equals(anchor) ? p.y - h : "top".equals(anchor) ? p.y : p.y - h / 2;
        return new RectF(p.x - w / 2, top, p.x + w / 2, top + h);
    }

    private static Object value(PropertyValue<?> property, Feature feature, double zoom) {
        if (property == null) return null;
        Object value = property.value;
        return value instanceof Expression ? ((Expression) value).evaluate(feature, zoom) : value;
    }

    private static double number(PropertyValue<?> property, Feature feature, double zoom, double fallback) {
        Object value = value(property, feature, zoom);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private List<PointF> toScreen(List<Point> points) {
        List<PointF> screen = new ArrayList<>();
        for (Point point : points) {
            screen.add(projection.toScreenLocation(new LatLng(point.latitude(), point.longitude())));
        }
        return screen;
    }

    private static boolean inside(List<PointF> ring, PointF p) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            PointF a = ring.get(i), b = ring.get(j);
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside;
        }
        return inside;
    }

    /** Whether a polyline comes within margin pixels of the box. */
    private static boolean segmentsMeet(List<PointF> line, RectF box, double margin) {
        PointF[] corners = {new PointF(box.left, box.top), new PointF(box.right, box.top),
                new PointF(box.right, box.bottom), new PointF(box.left, box.bottom)};
        for (int i = 0; i + 1 < line.size(); i++) {
            PointF a = line.get(i), b = line.get(i + 1);
            if (box.contains(a.x, a.y) || box.contains(b.x, b.y)) return true;
            double best = Math.min(distance(a, box), distance(b, box));
            for (int c = 0; c < 4; c++) {
                if (crosses(a, b, corners[c], corners[(c + 1) % 4])) return true;
                best = Math.min(best, distance(corners[c], a, b));
            }
            if (best <= margin) return true;
        }
        return false;
    }

    private static double distance(PointF p, RectF box) {
        return Math.hypot(Math.max(Math.max(box.left - p.x, p.x - box.right), 0),
                Math.max(Math.max(box.top - p.y, p.y - box.bottom), 0));
    }

    private static double distance(PointF p, PointF a, PointF b) {
        double lx = b.x - a.x, ly = b.y - a.y, length = lx * lx + ly * ly;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * lx + (p.y - a.y) * ly) / length));
        return Math.hypot(a.x + lx * t - p.x, a.y + ly * t - p.y);
    }

    private static boolean crosses(PointF a, PointF b, PointF c, PointF d) {
        double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0)) && d1 != 0 && d2 != 0 && d3 != 0 && d4 != 0;
    }

    private static double cross(PointF o, PointF a, PointF b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    // Listener interfaces

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public interface OnShoveListener {
        void onShoveBegin(ShoveGestureDetector detector);

        void onShove(ShoveGestureDetector detector);

        void onShoveEnd(ShoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }
}
