/*
 * Keeps a set of GeoJSON features in memory and draws them on a Mapbox map through one GeoJSON
 * source and three layers, one each for points, lines and polygons, and shows popup callout views
 * for features the user taps. Features are stored in featureHashMap under generated ids. They
 * reach the map only when createSources or reloadSources rebuilds the source from that map, so
 * adds and removes stay invisible until then. A map click is resolved by querying the rendered
 * layers and mapping the returned copies back to stored features by their id property. It then
 * toggles a callout that is registered in calloutHashMap and attached to the MapView on the main
 * thread. Camera moves and callout layout changes reposition every callout over its coordinates,
 * and registered delegates are told about visibility changes, feature clicks, and callouts being
 * shown, hidden or clicked.
 */
package eu.midetec.engine.datalayers.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.ProjectedMeters;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.JSCalloutDelegate;
import eu.midetec.engine.datalayers.JSLayer;
import eu.midetec.engine.datalayers.callouts.JSBaseCalloutView;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.utils.JsonUtils;
import eu.midetec.engine.utils.MathUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Implements JSCalloutDelegate so that each callout it creates reports layout changes and clicks
 * back to this layer. Implements OnLanguageChangedDelegate so that open callouts are redrawn after
 * a language switch.
 */
public class JSBaseObjectLayer extends JSLayer implements JSCalloutDelegate, JSLocalizer.OnLanguageChangedDelegate {
    // Interfaces / delegates
    public interface OnLayerVisibilityChangedDelegate {
        /**
         * Called synchronously from show and hide before the map layers change visibility. It is
         * also called once right away when a delegate is added.
         */
        void onLayerVisibilityChanged(JSBaseObjectLayer layer, boolean isShown);
    }
    /**
     * Receives the stored feature, not the rendered copy, on every point, line or polygon click,
     * including clicks that only close an open callout.
     */
    public interface OnFeatureClickedDelegate {
        void onFeatureClicked(Feature feature);
    }
    /**
     * Fired after the callout is put in calloutHashMap but possibly before the posted addView has
     * run. modifyCamera is false for map clicks and true for callouts reopened by
     * restoreShownCallouts.
     */
    public interface OnCalloutWillBeShownDelegate {
        void onCalloutWillBeShown(JSCallout callout, boolean modifyCamera);
    }
    /**
     * Fired only for callouts whose parent is already the MapView at the moment they are hidden.
     */
    public interface OnCalloutWillBeHiddenDelegate {
        void onCalloutWillBeHidden(JSCallout callout);
    }
    /**
     * Fired through calloutClick when a callout view reports a tap via onCalloutClicked.
     */
    public interface OnCalloutClickedDelegate {
        void onCalloutClicked(JSCallout calloutView);
    }
    /**
     * Copy-on-write lists let a delegate add or remove itself while a notification loop is
     * iterating, without disturbing that loop.
     */
    protected CopyOnWriteArrayList<OnLayerVisibilityChangedDelegate> onLayerVisibilityChangedDelegates;
    protected CopyOnWriteArrayList<OnFeatureClickedDelegate> onFeatureClickedDelegates;
    protected CopyOnWriteArrayList<OnCalloutWillBeShownDelegate> onCalloutWillBeShownDelegates;
    protected CopyOnWriteArrayList<OnCalloutWillBeHiddenDelegate> onCalloutWillBeHiddenDelegates;
    protected CopyOnWriteArrayList<OnCalloutClickedDelegate> onCalloutClickedDelegates;

    protected MapView mapView;
    protected Context context;
    /**
     * Stored features keyed by the generated id that addFeature also writes into each feature's
     * KEY_ID property. This map is the only data the source is built from.
     */
    protected ConcurrentHashMap<String, Feature> featureHashMap;
    /**
     * Next numeric suffix for generated ids. It grows by one per added feature and is reset to
     * zero by removeFeatures.
     */
    protected int identifierCounter;

    // Constants
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";

    // Fields
    protected LinkedHashMap<String, Bitmap> iconHashMap;
    protected String defaultIconName, sourceName, pointLayerName, lineLayerName, polygonLayerName;
    protected GeoJsonSource source;
    protected SymbolLayer pointLayer;
    protected LineLayer lineLayer;
    protected FillLayer polygonLayer;
    /**
     * Ids of existing style layers that the three layers are inserted beneath. They take effect
     * only if set before createLayers adds the layers.
     */
    protected String pointLayerBelowName, lineLayerBelowName, polygonLayerBelowName;
    /**
     * Callouts currently shown, keyed by callout identifier. Lookups use a feature's KEY_ID value,
     * so the two are expected to match.
     */
    protected LinkedHashMap<String, JSCallout> calloutHashMap;
    /**
     * allowCallouts gates both kinds of callout, and allowPointCallouts and allowLineCallouts each
     * gate one kind. allowMultipleCallouts keeps other callouts open on a click, and
     * allowCalloutRecreationForLine lets a second click on a line reopen its callout at the new
     * spot. The camera flags and allowForeignCallouts are only stored and exposed here.
     */
    protected boolean allowCallouts, allowPointCallouts, allowLineCallouts, allowMultipleCallouts, allowForeignCallouts, allowCalloutRecreationForLine, allowCameraCalloutAdjustment, allowCameraCalloutRecreationAdjustment;

    // Constructor
    public JSBaseObjectLayer(MapView mapView, MapboxMap mapboxMap) {
        super(mapboxMap);
        this.mapView = mapView;
        context = mapView.getContext();

        featureHashMap = new ConcurrentHashMap<>();
        identifierCounter = 0;
        iconHashMap = new LinkedHashMap<>();

        // Names are fixed prefixes plus the inherited hashCode value; for example, hashCode 42
        // gives the source name jslayer-source-42. Two layer objects with different hash codes
        // therefore never share style sources, layers or the default icon name.
        defaultIconName = BASE_ICONNAME + hashCode;
        sourceName = BASE_SOURCENAME + hashCode;
        pointLayerName = BASE_POINTLAYER + hashCode;
        lineLayerName = BASE_LINELAYER + hashCode;
        polygonLayerName = BASE_POLYGONLAYER + hashCode;

        calloutHashMap = new LinkedHashMap<>();

        onLayerVisibilityChangedDelegates = new CopyOnWriteArrayList<>();
        onFeatureClickedDelegates = new CopyOnWriteArrayList<>();
        onCalloutWillBeShownDelegates = new CopyOnWriteArrayList<>();
        onCalloutWillBeHiddenDelegates = new CopyOnWriteArrayList<>();
        onCalloutClickedDelegates = new CopyOnWriteArrayList<>();

        // Defaults: point callouts on, line callouts off, one callout open at a time.
        allowCallouts = true;
        allowPointCallouts = true;

        allowLineCallouts = false;
        allowMultipleCallouts = false;
        allowForeignCallouts = false;
        allowCalloutRecreationForLine = false;
        allowCameraCalloutAdjustment = true;
        allowCameraCalloutRecreationAdjustment = false;
    }

    // Overrides
    @Override public void create() {
        // The source is created first so the layers added next refer to a source that is already
        // in the style.
        createSources();
        createLayers();
    }

    @Override public synchronized void createSources() {
        // Rebuilds the source from the current feature map; this is the step that makes addFeature
        // and removeFeature visible on the map.
        source = createSource(sourceName);
    }

    /**
     * Pushes the stored features to the map and then moves open callouts to match. It touches the
     * style directly, so callers off the main thread use reloadSourcesUI.
     */
    public void reloadSources() {
        createSources();
        updateCalloutPositions();
    }

    public void reloadSourcesUI() {
        // Posting to the main looper lets worker threads trigger a reload; the reload runs later,
        // after the caller has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reloadSources();
            }
        });
    }

    @Override public synchronized void createLayers() {
        // Order is polygon, line, point. Each call reuses a layer already in the style under the
        // same name and returns null while no style is loaded.
        polygonLayer = createPolygonLayer(polygonLayerName, sourceName, polygonLayerBelowName);
        lineLayer = createLineLayer(lineLayerName, sourceName,lineLayerBelowName);
        pointLayer = createPointLayer(pointLayerName, sourceName, pointLayerBelowName);
    }

    @Override public synchronized void show() {
        // Delegates hear about the change before the layer properties are set.
        for (OnLayerVisibilityChangedDelegate delegate : onLayerVisibilityChangedDelegates) {
            delegate.onLayerVisibilityChanged(this, true);
        }
        // A layer is null when createLayers ran without a loaded style, so each one is checked
        // before use.
        if (polygonLayer != null) {
            polygonLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
        }
        if (lineLayer != null) {
            lineLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
        }
        if (pointLayer != null) {
            pointLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
        }
        super.show();
    }

    @Override public synchronized void hide() {
        for (OnLayerVisibilityChangedDelegate delegate : onLayerVisibilityChangedDelegates) {
            delegate.onLayerVisibilityChanged(this, false);
        }
        if (polygonLayer != null) {
            polygonLayer.setProperties(PropertyFactory.visibility(Property.NONE));
        }
        if (lineLayer != null) {
            lineLayer.setProperties(PropertyFactory.visibility(Property.NONE));
        }
        if (pointLayer != null) {
            pointLayer.setProperties(PropertyFactory.visibility(Property.NONE));
        }
        // Hiding also closes every open callout; showing does not reopen them.
        hideCallouts();
        super.hide();
    }

    // Initialization
    protected synchronized GeoJsonSource createSource(String pSourceName) {
        // A snapshot of the stored features taken once; later changes to featureHashMap need
        // another createSource call to show up.
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<>(featureHashMap.values()));

        Style style = mapboxMap.getStyle();
        // Without a loaded style, the previous source object, possibly null, is returned
        // unchanged.
        GeoJsonSource stSource = source;
        if (style != null) {
            // An existing style source with this name gets new data instead of a duplicate being
            // added. A new source gets tolerance 0, which turns off geometry simplification.
            stSource = (GeoJsonSource)style.getSource(pSourceName);
            if (stSource == null) {
                stSource = new GeoJsonSource(pSourceName, featureCollection, new GeoJsonOptions().withTolerance(0.0f));
                mapboxMap.getStyle().addSource(stSource);
            } else {
                stSource.setGeoJson(featureCollection);
            }
        }
        return stSource;
    }

    /**
     * Adds a symbol layer that draws only Point geometries, taking icon image and size from each
     * feature's icon-image and icon-size properties. The icon is anchored at its bottom so it sits
     * on top of the coordinate, and overlap is allowed so markers are not dropped for colliding.
     */
    protected SymbolLayer createPointLayer(String pPointLayerName, String pSourceName, String pLayerBelowName) {
        Style stStyle = mapboxMap.getStyle();
        if (stStyle == null) {
            return null;
        }
        SymbolLayer pointLayer = (SymbolLayer)stStyle.getLayer(pPointLayerName);
        if (pointLayer == null) {
            pointLayer = new SymbolLayer(pPointLayerName, pSourceName);
            pointLayer.setProperties(
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconOptional(false),
                    PropertyFactory.iconOpacity(1.0f),
                    PropertyFactory.iconImage(Expression.get("icon-image")),
                    PropertyFactory.iconSize(Expression.get("icon-size")),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM));
            pointLayer.setFilter(Expression.eq(Expression.geometryType(), "Point"));
            stStyle.addLayerBelow(pointLayer, pLayerBelowName);
        }
        return pointLayer;
    }

    /**
     * Line layer drawing LineString geometries 6 px wide, in the color named by each feature's
     * line-color property.
     */
    protected LineLayer createLineLayer(String pLineLayerName, String pSourceName, String pLayerBelowName) {
        Style stStyle = mapboxMap.getStyle();
        if (stStyle == null) {
            return null;
        }
        LineLayer lineLayer = (LineLayer)stStyle.getLayer(pLineLayerName);
        if (lineLayer == null) {
            lineLayer = new LineLayer(pLineLayerName, pSourceName);
            lineLayer.setProperties(
                    PropertyFactory.lineColor(Expression.get("line-color")),
                    PropertyFactory.lineWidth(6.0f));
            lineLayer.setFilter(Expression.eq(Expression.geometryType(), "LineString"));
            stStyle.addLayerBelow(lineLayer, pLayerBelowName);
        }
        return lineLayer;
    }

    /**
     * Fill layer for Polygon geometries with a green outline; the fill color is left at the style
     * default.
     */
    protected FillLayer createPolygonLayer(String pPolygonLayerName, String pSourceName, String pLayerBelowName) {
        Style stStyle = mapboxMap.getStyle();
        if (stStyle == null) {
            return null;
        }
        FillLayer polygonLayer = (FillLayer)stStyle.getLayer(pPolygonLayerName);
        if (polygonLayer == null) {
            polygonLayer = new FillLayer(pPolygonLayerName, pSourceName);
            polygonLayer.setProperties(
                    PropertyFactory.fillOutlineColor(Color.GREEN)
            );
            polygonLayer.setFilter(Expression.eq(Expression.geometryType(), "Polygon"));
            stStyle.addLayerBelow(polygonLayer, pLayerBelowName);
        }
        return polygonLayer;
    }

    // Adding icons
    public boolean setDefaultIcon(Bitmap image) {
        // Registers the bitmap under this layer's own icon name, which addFeature assigns to every
        // point feature.
        return addIcon(defaultIconName, image);
    }

    /**
     * Returns true once the icon is queued, not once it is in the style, because the map and style
     * updates run later on the main thread. Null or empty names and null images are rejected with
     * false.
     */
    public boolean addIcon(final String imageName, final Bitmap image) {
        if (imageName == null) {
            return false;
        }
        if (imageName.isEmpty()) {
            return false;
        }
        if (image == null) {
            return false;
        }
        Timber.e("ADDING IMAGE (%s): ", image);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Recorded even when no style is loaded yet, so addIconsIfNeeded can add it once a
                // style arrives. A second call with the same name replaces the earlier bitmap in
                // this map.
                iconHashMap.put(imageName, image);
                Style stStyle = mapboxMap.getStyle();
                if (stStyle != null) {
                    stStyle.addImage(imageName, image);
                }
                Timber.e("ADDED IMAGE (%s): ", image);
            }
        });
        return true;
    }

    /**
     * Adds the image only if the style has none under that name, so repeated calls do not replace
     * icons already present. The bitmaps come from iconHashMap, which keeps every icon passed to
     * addIcon in insertion order.
     */
    protected void addIconIfNeeded(String pIconName, Bitmap pImage) {
        Style stStyle = mapboxMap.getStyle();
        if (stStyle == null) {
            return;
        }
        Bitmap bmChImage = stStyle.getImage(pIconName);
        if (bmChImage == null) {
            stStyle.addImage(pIconName, pImage);
        }
    }

    /**
     * Re-adds every remembered icon to the current style. onStyleChanged calls it because a
     * freshly loaded style does not hold the images added to the previous one.
     */
    protected void addIconsIfNeeded() {
        for (Map.Entry<String, Bitmap> entry : iconHashMap.entrySet()) {
            String iconName = entry.getKey();
            Bitmap icon = entry.getValue();
            addIconIfNeeded(iconName, icon);
        }
    }

    // Adding features
    protected String createNewIdentifier(Feature newFeature) {
        // Ids join the inherited hashCode and the counter; for example, hashCode 42 and counter 3
        // give 42_3 and leave the counter at 4.
        String strIdentifier = hashCode + "_" + Integer.toString(identifierCounter);
        identifierCounter += 1;
        return strIdentifier;
    }

    /**
     * Stores the feature under a fresh id and returns that id, or null for a null feature. The id
     * is written into the properties object, which changes the caller's feature when it already
     * had properties; otherwise a copy with new properties is stored. Points also get icon-image
     * set to the default icon, replacing any icon-image they carried. Nothing reaches the map
     * until the source is rebuilt.
     */
    public String addFeature(Feature pFeature) {
        if (pFeature == null) {
            return null;
        }
        String newFeatureID = createNewIdentifier(pFeature);
        JsonObject jsonProperties = pFeature.properties();
        if (jsonProperties == null) {
            jsonProperties = new JsonObject();
            pFeature = Feature.fromGeometry(pFeature.geometry(), jsonProperties, pFeature.id(), pFeature.bbox());
        }
        jsonProperties.addProperty(KEY_ID, newFeatureID);
        boolean isPoint = JsonUtils.isFeaturePoint(pFeature);
        if (isPoint) {
            jsonProperties.addProperty("icon-image", defaultIconName);
        }
        this.featureHashMap.put(newFeatureID, pFeature);
        return newFeatureID;
    }

    /**
     * Parses a GeoJSON FeatureCollection string and adds each feature through addFeature. A parse
     * failure returns false with nothing added, while an empty or missing feature list still
     * returns true.
     */
    public boolean addFeatures(String pFeatureJSON) {
        long time = System.currentTimeMillis();
        FeatureCollection featureCollection;
        try {
            featureCollection = FeatureCollection.fromJson(pFeatureJSON);
        } catch (Exception e) {
            Timber.e(e.toString());
            return false;
        }
        List<Feature> lFeatures = featureCollection.features();
        if (lFeatures != null) {
            for (Feature feature : lFeatures) {
                JsonObject lProperties = feature.properties();
                if (lProperties != null) {
                    lProperties.toString();
                    // Features whose drive_time property is 0 are left out. A drive_time that is
                    // not a number makes getAsInt throw out of this method, leaving the features
                    // already processed added.
                    if (lProperties.has("drive_time") && lProperties.get("drive_time").getAsInt() == 0) {
                        // Skipping
                        continue;
                    }
                }
                this.addFeature(feature);
            }
        }
        Timber.e("ADDING FEATURES FOR: %d", System.currentTimeMillis() - time);
        return true;
    }

    // Removing features
    public void removeFeature(Feature pFeature) {
        // The callout is closed before the feature is dropped, so no callout stays registered for
        // a feature that is gone. The map keeps drawing the feature until the source is rebuilt.
        String strIdentifier = JsonUtils.getFeatureString(pFeature, KEY_ID);
        JSCallout calloutView = calloutHashMap.get(strIdentifier);
        if (calloutView != null) {
            hideCallout(calloutView);
        }
        featureHashMap.remove(strIdentifier);
    }

    public void removeFeatures() {
        // Iterates a snapshot of the values because removeFeature deletes entries from the map
        // being walked.
        for (Feature feature : new ArrayList<>(featureHashMap.values())) {
            removeFeature(feature);
        }
        // Resetting the counter means ids issued afterwards, such as hashCode_0, repeat ids that
        // were used before the clear.
        this.identifierCounter = 0;
    }

    // Features copy
    public List<Feature> featuresFromCopy(List<Feature> pFeaturesCopy) {
        // Maps features returned by rendered-feature queries, which are copies, back to the stored
        // objects by KEY_ID. Copies without an id, or with an id not in featureHashMap, are
        // dropped, so the result can be shorter than the input.
        List<Feature> lFeatures = new ArrayList<>();
        for (Feature featureCopy : pFeaturesCopy) {
            String identifier = JsonUtils.getFeatureString(featureCopy, KEY_ID);
            if (identifier == null) {
                continue;
            }
            Feature realFeature = featureHashMap.get(identifier);
            if (realFeature != null) {
                lFeatures.add(realFeature);
            }
        }
        return lFeatures;
    }

    // Callout related
    public List<JSCallout> getShownCallouts() {
        // Returns a copy, so the caller's list survives later hide calls that empty
        // calloutHashMap.
        return new ArrayList<>(calloutHashMap.values());
    }

    /**
     * Reopens callouts saved with getShownCallouts by looking up each callout's feature again by
     * id. Points reopen at their own coordinate and other geometries at the callout's saved
     * coordinate, both with modifyCamera true, and callouts whose feature is gone are skipped. A
     * click on a feature with an open callout closes it, so a callout that is still open gets
     * closed by this call instead.
     */
    public void restoreShownCallouts(List<JSCallout> pShownCallouts) {
        List<Feature> lFeatureList;
        List<Feature> lFeatures;
        for (JSCallout callout : pShownCallouts) {
            lFeatureList = new ArrayList<>();
            lFeatureList.add(callout.getFeature());
            lFeatures = featuresFromCopy(lFeatureList);
            if (lFeatures.size() > 0) {
                Feature feature = lFeatures.get(0);
                if (JsonUtils.isFeaturePoint(feature)) {
                    pointFeatureClicked(feature, true);
                }
                else {
                    lineFeatureClicked(feature, callout.getCoordinates(), true);
                }
            }
        }
    }

    // Feature JSON Related
    public JsonObject getFeatureProperties(Feature pFeature) {
        if (pFeature == null) {
            return null;
        }
        return pFeature.properties();
    }
    public LatLng calculatePointFeatureCoordinates(Feature pPointFeature) {
        if (pPointFeature == null) {
            return null;
        }
        // Assumes a Point geometry; the cast throws for any other geometry type.
        Point point = (Point)pPointFeature.geometry();
        return new LatLng(point.latitude(), point.longitude());
    }

    /**
     * Acts as a toggle. If the feature's callout is open, it is closed and false is returned.
     * Otherwise other callouts are closed unless allowMultipleCallouts is set, delegates are told,
     * and showPointCallout opens one. The method returns true even when showPointCallout declines
     * because callouts are disabled.
     */
    public boolean pointFeatureClicked(Feature pPointFeature, boolean modifyCamera) {
        Timber.e("POINT FEATURE CLICKED: %s", JsonUtils.getFeatureString(pPointFeature, KEY_ID));
        if (pPointFeature == null) {
            return false;
        }
        // The feature must carry KEY_ID, since a null id makes the equals call below throw.
        String strIdentifier = JsonUtils.getFeatureString(pPointFeature, KEY_ID);

        // Collecting callouts to hide
        ArrayList<JSCallout> lCalloutsToRemoval = new ArrayList<>();
        Boolean bAlreadyAddedCallout = false;
        // Callouts are gathered first and hidden afterwards because hideCallout removes entries
        // from calloutHashMap, and a LinkedHashMap cannot be changed while it is being iterated.
        for (JSCallout callout : calloutHashMap.values()) {
            if (strIdentifier.equals(callout.getIdentifier())) {
                bAlreadyAddedCallout = true;
                lCalloutsToRemoval.add(callout);
                continue;
            }
            if (!allowMultipleCallouts) {
                lCalloutsToRemoval.add(callout);
            }
        }

        for (JSCallout calloutView : lCalloutsToRemoval) {
            hideCallout(calloutView);
        }

        // Delegates are notified on every click, including one that only closes the callout.
        for (OnFeatureClickedDelegate delegate : onFeatureClickedDelegates) {
            delegate.onFeatureClicked(pPointFeature);
        }

        if (!bAlreadyAddedCallout) {
            LatLng pPointFeatureCoords = calculatePointFeatureCoordinates(pPointFeature);
            showPointCallout(pPointFeature, pPointFeatureCoords, modifyCamera);
            return true;
        }
        return false;
    }

    /**
     * Stops at the first feature that opens a callout. A feature whose callout was just closed
     * returns false, so with overlapping points A (open) and B, one click closes A and opens B.
     */
    protected boolean pointFeaturesClicked(List<Feature> pPointFeatures, boolean modifyCamera) {
        for (Feature pointFeature : pPointFeatures) {
            if (pointFeatureClicked(pointFeature, modifyCamera)) {
                return true;
            }
        }
        return false;
    }

    // Line
    public LatLng calculateLineFeatureCoordinates(Feature pLineFeature, LatLng pClickCoordinates) {
        // Returns where on the feature's outline the callout should point: the click is projected
        // onto every segment, and the nearest accepted projection is converted back to LatLng.
        // Point geometries give null. Types outside the four listed return the click itself,
        // because no segments are tested. pLineFeature must not be null.
        Geometry lGeometry = pLineFeature.geometry();
        if (lGeometry == null) {
            return null;
        }
        String strType = lGeometry.type();
        if (strType.equals("Point")) {
            return null;
        }
        List<LineString> lLineStrings = new ArrayList<>();
        switch (strType) {
            case "LineString":
                lLineStrings.add((LineString) lGeometry);
                break;
            // Only the outer ring is used, so clicks near a hole snap to the outer boundary.
            case "Polygon":
                Polygon polygon = (Polygon) lGeometry;
                lLineStrings.add(polygon.outer());
                break;
            case "MultiLineString":
                MultiLineString multiLineString = (MultiLineString) lGeometry;
                lLineStrings = multiLineString.lineStrings();
                break;
            case "MultiPolygon":
                MultiPolygon multiPolygon = (MultiPolygon) lGeometry;
                for (Polygon lPolygon : multiPolygon.polygons()) {
                    lLineStrings.add(lPolygon.outer());
                }
                break;
            default:
                break;
        }
        double dLowestDistance = Double.MAX_VALUE;
        Point clickPoint = Point.fromLngLat(pClickCoordinates.getLongitude(), pClickCoordinates.getLatitude());
        // Distances are computed in projected meters, a planar unit, rather than in degrees.
        ProjectedMeters meClickLocation = mapboxMap.getProjection()
                .getProjectedMetersForLatLng(new LatLng(clickPoint.latitude(), clickPoint.longitude()));
        ProjectedMeters meBestPoint = null;
        // Find the nearest projection of the click onto any segment of the outlines
        for (LineString lineString : lLineStrings) {
            List<Point> points = lineString.coordinates();
            // A line with n points gives n-1 segments; a one-point line gives none.
            for (int i = 0; i < points.size() - 1; i++) {
                Point point1 = points.get(i);
                Point point2 = points.get(i + 1);
                ProjectedMeters p1 = mapboxMap.getProjection()
                        .getProjectedMetersForLatLng(new LatLng(point1.latitude(), point1.longitude()));
                ProjectedMeters p2 = mapboxMap.getProjection()
                        .getProjectedMetersForLatLng(new LatLng(point2.latitude(), point2.longitude()));
                ProjectedMeters mePoint = MathUtils.getProjectionPoint(p1, p2, meClickLocation);
                if (mePoint == null) {
                    continue;
                }
                if (Double.isNaN(mePoint.getNorthing()) || Double.isNaN(mePoint.getEasting())) {
                    Timber.e("Projection Is NaN: %s", mePoint.toString());
                    continue;
                }
                // Plain Euclidean distance; for example, offsets of 3 m east and 4 m north give 5
                // m.
                double dDistance = Math.sqrt((meClickLocation.getEasting() - mePoint.getEasting()) * (meClickLocation.getEasting() - mePoint.getEasting())
                        + (meClickLocation.getNorthing() - mePoint.getNorthing()) * (meClickLocation.getNorthing() - mePoint.getNorthing()));
                // Only projection points for which MathUtils.lineLineIntersection returns true
                // compete for the nearest spot.
                boolean bIntersects = MathUtils.lineLineIntersection(p1, p2, mePoint);
                if (bIntersects && dDistance < dLowestDistance) {
                    meBestPoint = mePoint;
                    dLowestDistance = dDistance;
                }
            }
        }
        // With no accepted projection, the raw click position is used instead.
        if (meBestPoint == null) {
            Timber.e("N IS NULL??!");
            return pClickCoordinates;
        }
        return new LatLng(mapboxMap.getProjection().getLatLngForProjectedMeters(meBestPoint));
    }

    /**
     * Same toggle as pointFeatureClicked, but an open callout is reopened at the new click when
     * allowCalloutRecreationForLine is set. The result is true only when a callout was actually
     * created, so disabled line callouts give false.
     */
    public boolean lineFeatureClicked(Feature pLineFeature, LatLng pClickCoordinates, boolean modifyCamera) {
        String strIdentifier = JsonUtils.getFeatureString(pLineFeature, KEY_ID);

        // Collecting callouts to hide
        ArrayList<JSCallout> lCalloutsToRemoval = new ArrayList<>();
        Boolean bAlreadyAddedCallout = false;
        for (JSCallout callout : calloutHashMap.values()) {
            if (strIdentifier.equals(callout.getIdentifier())) {
                bAlreadyAddedCallout = true;
                lCalloutsToRemoval.add(callout);
                continue;
            }
            if (!allowMultipleCallouts) {
                lCalloutsToRemoval.add(callout);
            }
        }

        for (JSCallout calloutView : lCalloutsToRemoval) {
            hideCallout(calloutView);
        }

        for (OnFeatureClickedDelegate delegate : onFeatureClickedDelegates) {
            delegate.onFeatureClicked(pLineFeature);
        }
        if (bAlreadyAddedCallout && !allowCalloutRecreationForLine) {
            return false;
        }
        // The callout anchor snaps to the outline instead of staying where the finger touched.
        LatLng pLineFeatureCoords = calculateLineFeatureCoordinates(pLineFeature, pClickCoordinates);
        JSCallout calloutView = showLineCallout(pLineFeature, pLineFeatureCoords, modifyCamera);
        return calloutView != null;
    }

    /**
     * Tries each feature in order and stops at the first one that opens a callout; polygon
     * features go through here too.
     */
    protected boolean lineFeaturesClicked(List<Feature> pLineFeatures, LatLng pClickCoordinates, boolean modifyCamera) {
        for (Feature lineFeature : pLineFeatures) {
            if (lineFeatureClicked(lineFeature, pClickCoordinates, modifyCamera)) {
                return true;
            }
        }
        Timber.e("Line wont be shown callout");
        return false;
    }

    // Map Clicked
    @Override public boolean onMapClicked(LatLng pClickCooordinates) {
        // First check for point layer
        PointF pClickLocation = mapboxMap.getProjection().toScreenLocation(pClickCooordinates);
        // Points are hit-tested at the exact pixel and win over lines and polygons. The first
        // category with stored matches decides the result, so a click that hits a point never
        // reaches line or polygon handling. Every map click passes modifyCamera false.
        List<Feature> pointFeatureCopies = mapboxMap.queryRenderedFeatures(pClickLocation, pointLayerName);
        List<Feature> pointFeatures = featuresFromCopy(pointFeatureCopies);
        if (!pointFeatures.isEmpty()) {
            for (Feature qFeature : pointFeatureCopies) {
                Timber.e("QUERIED POINTS AT MAP: %s", JsonUtils.getFeatureString(qFeature, KEY_ID));
            }
            for (Feature feature : pointFeatures) {
                Timber.e("QUERIED POINTS: %s", JsonUtils.getFeatureString(feature, KEY_ID));
            }
            return pointFeaturesClicked(pointFeatures, false);
        }
        float pixelTouchSize = ContextUtils.calculatePixelsForDP(context, 6);
        float pixelTouchOffset = pixelTouchSize / 2.0f;
        // With 6dp at a density of 2, pixelTouchSize is 12 and the offset 6, so the rect spans x-6
        // to x+6 and y-6 to y+6.
        RectF pClickRect = new RectF(pClickLocation.x - pixelTouchOffset, pClickLocation.y - pixelTouchOffset,
                pClickLocation.x + pixelTouchOffset, pClickLocation.y + pixelTouchOffset);
        List<Feature> lineFeatureCopies = mapboxMap.queryRenderedFeatures(pClickRect, lineLayerName);
        List<Feature> lineFeatures = featuresFromCopy(lineFeatureCopies);
        if (!lineFeatures.isEmpty()) {
            return lineFeaturesClicked(lineFeatures, pClickCooordinates, false);
        }
        // Polygons are handled like lines, with the callout snapped to the nearest edge of the
        // outer ring.
        List<Feature> polygonFeatureCopies = mapboxMap.queryRenderedFeatures(pClickRect, polygonLayerName);
        List<Feature> polygonFeatures = featuresFromCopy(polygonFeatureCopies);
        if (!polygonFeatures.isEmpty()) {
            return lineFeaturesClicked(polygonFeatures, pClickCooordinates, false);
        }
        return false;
    }

    /**
     * When multiple callouts are allowed, a click on empty map keeps them all open.
     */
    @Override public void emptyMapPlaceClicked() {
        if (!allowMultipleCallouts) {
            hideCallouts();
        }
    }

    // Callout
    protected JSCallout createPointCalloutView(Feature pPointFeature, LatLng pPointFeatureCoords) {
        // Both point and line callouts use JSBaseCalloutView. This layer is passed as its
        // delegate, so layout changes and clicks come back through onCalloutLayoutChange and
        // onCalloutClicked. Coordinates are set before updateViews runs.
        JSBaseCalloutView calloutView = new JSBaseCalloutView(context, pPointFeature, this);
        calloutView.initViews();
        calloutView.setCoordinates(pPointFeatureCoords);
        calloutView.updateViews();
        return calloutView;
    }

    /**
     * Lines share the point callout view; a subclass can override this hook to give lines their
     * own view.
     */
    protected JSCallout createLineCalloutView(Feature pLineFeature, LatLng pLineFeatureCoords) {
        return createPointCalloutView(pLineFeature, pLineFeatureCoords);
    }

    /**
     * Returns null when line callouts are off or one is already open for this feature id.
     * Otherwise it registers the callout at once and posts addView, so calloutHashMap holds the
     * callout before the view is attached.
     */
    protected JSCallout showLineCallout(Feature pLineFeature, LatLng pLineFeatureCoords, boolean modifyCamera) {
        if (!allowCallouts || !allowLineCallouts) {
            return null;
        }
        String strIdentifier = pLineFeature.getStringProperty(JSBaseObjectLayer.KEY_ID);
        JSCallout lCallout = calloutHashMap.get(strIdentifier);
        if (lCallout != null) {
            // Already shown
            return null;
        }
        final JSCallout calloutView = createLineCalloutView(pLineFeature, pLineFeatureCoords);
        // Adding to dict
        calloutHashMap.put(calloutView.getIdentifier(), calloutView);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mapView.addView(calloutView);
            }
        });
        for (OnCalloutWillBeShownDelegate delegate : onCalloutWillBeShownDelegates) {
            delegate.onCalloutWillBeShown(calloutView, modifyCamera);
        }
        return calloutView;
    }

    /**
     * Same flow as showLineCallout, gated by allowPointCallouts instead of allowLineCallouts.
     */
    protected JSCallout showPointCallout(Feature pPointFeature, LatLng pPointFeatureCoords, boolean modifyCamera) {
        if (!allowCallouts || !allowPointCallouts) {
            return null;
        }
        String strIdentifier = pPointFeature.getStringProperty(JSBaseObjectLayer.KEY_ID);
        JSCallout lCallout = calloutHashMap.get(strIdentifier);
        if (lCallout != null) {
            // Already shown
            return null;
        }
        final JSCallout calloutView = createPointCalloutView(pPointFeature, pPointFeatureCoords);

        // Adding to dict
        calloutHashMap.put(calloutView.getIdentifier(), calloutView);

        // Posted to the main thread, so the will-be-shown delegates below run before the view is
        // attached to the MapView.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mapView.addView(calloutView);
            }
        });
        for (OnCalloutWillBeShownDelegate delegate : onCalloutWillBeShownDelegates) {
            delegate.onCalloutWillBeShown(calloutView, modifyCamera);
        }
        return calloutView;
    }

    /**
     * Redraws one feature's callout on the main thread, for example after its properties changed;
     * nothing happens if no callout is open for it.
     */
    public void updateCalloutView(final Feature pFeature) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSCallout lCallout = calloutHashMap.get(JsonUtils.getFeatureString(pFeature, KEY_ID));
                if (lCallout != null) {
                    lCallout.updateViews();
                }
            }
        });
    }

    /**
     * Redraws every open callout on the main thread; onLanguageChanged uses it so texts follow the
     * new language.
     */
    public void updateCalloutViews() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (JSCallout lCallout : calloutHashMap.values()) {
                    lCallout.updateViews();
                }
            }
        });
    }

    public JSCallout getCalloutForFeature(Feature pFeature) {
        String strIdentifier = JsonUtils.getFeatureString(pFeature, JSBaseObjectLayer.KEY_ID);
        return calloutHashMap.get(strIdentifier);
    }

    /**
     * Drops the callout from calloutHashMap at once, so a click right after sees it as closed, and
     * posts its removal from the MapView.
     */
    protected void hideCallout(final JSCallout pCalloutView) {
        calloutHashMap.remove(pCalloutView.getIdentifier());
        // A callout hidden before its posted addView ran has no parent yet. Both posts go to the
        // main looper in order, so the removal still runs after the add, but the will-be-hidden
        // delegates are not called in that case.
        if (pCalloutView.getParent() == mapView){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mapView.removeView(pCalloutView);
                }
            });
            for (OnCalloutWillBeHiddenDelegate delegate : onCalloutWillBeHiddenDelegates) {
                delegate.onCalloutWillBeHidden(pCalloutView);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mapView.removeView(pCalloutView);
                }
            });
            Timber.e("CALLOUT IS NOT CHILD OF MAPVIEW: %s", pCalloutView.getFeatureProperties().toString());
            Timber.e(Log.getStackTraceString(new Exception()));
        }
    }

    public void hideCallouts() {
        // Copies the values first because hideCallout removes entries from calloutHashMap.
        ArrayList<JSCallout> lCalloutsToDelete = new ArrayList<>(calloutHashMap.values());
        for (JSCallout calloutView : lCalloutsToDelete) {
            hideCallout(calloutView);
        }
    }

    /**
     * Places the callout centered horizontally over its coordinate, above the marker icon, with a
     * 3 dp gap. For example, screen point (200, 500), a 100 x 60 px callout, a 40 px tall icon and
     * density 2 give x = 150 and y = 500 - 60 - 40 - 6 = 394.
     */
    protected void updateCalloutPosition(JSCallout calloutView) {
        LatLng calloutCoordinates = calloutView.getCoordinates();
        if (calloutCoordinates == null) {
            Timber.e("CALLOUT IS BROKEN NULL COORDINATES!");
            return;
        }
        PointF screenLoc = mapboxMap.getProjection().toScreenLocation(calloutCoordinates);
        // The icon height is found through the stored feature's icon-image name. When no name or
        // no remembered bitmap is found, for instance for lines, the marker height stays 0.
        Feature feature = featureHashMap.get(calloutView.getIdentifier());
        String iconImage = JsonUtils.getFeatureString(feature, "icon-image");
        int markerHeight = 0;
        if (iconImage != null && !iconImage.isEmpty()) {
            Bitmap image = iconHashMap.get(iconImage);
            if (image != null) {
                markerHeight = image.getHeight();
            }
        }
        // Place the callout centered above the marker icon
        calloutView.setX(screenLoc.x - calloutView.getWidth() / 2);
        calloutView.setY(screenLoc.y - calloutView.getHeight() - markerHeight - ContextUtils.calculatePixelsForDP(context, 3));
    }

    /**
     * Called on every camera move and after reloadSources, so callouts track the map while it pans
     * and zooms.
     */
    protected void updateCalloutPositions() {
        for (JSCallout calloutView : calloutHashMap.values()) {
            updateCalloutPosition(calloutView);
        }
    }

    protected void calloutClick(JSCallout calloutView) {
        for (OnCalloutClickedDelegate delegate : onCalloutClickedDelegates) {
            delegate.onCalloutClicked(calloutView);
        }
    }

    @Override public void onCameraMove(CameraPosition pNewPosition) {
        updateCalloutPositions();
    }

    // JSCalloutDelegate
    @Override public void onCalloutLayoutChange(JSCallout pCalloutView) {
        updateCalloutPosition(pCalloutView);
    }
    @Override public void onCalloutClicked(JSCallout pCalloutView) {
        calloutClick(pCalloutView);
    }

    @Override public void onStyleChanged(JSStyle activeStyle, String identifier) {
        // Icons are re-added to the new style before the superclass handles the style change.
        addIconsIfNeeded();
        super.onStyleChanged(activeStyle, identifier);
    }

    // OnLanguageChangedDelegate
    @Override public void onLanguageChanged(JSLocalizer.Language toLanguage) {
        // Open callout texts are re-rendered for the new language on the main thread.
        updateCalloutViews();
    }

    // Delegates
    public void addOnLayerVisibilityChangedDelegate(OnLayerVisibilityChangedDelegate pDelegate) {
        if (pDelegate == null) {
            return;
        }
        // A new delegate gets the current visibility immediately, before it is added to the list.
        pDelegate.onLayerVisibilityChanged(this, this.isShown);
        this.onLayerVisibilityChangedDelegates.add(pDelegate);
    }

    public void removeOnLayerVisibilityChangedDelegate(OnLayerVisibilityChangedDelegate pDelegate) {
        this.onLayerVisibilityChangedDelegates.remove(pDelegate);
    }

    public void addOnFeatureClickedDelegate(OnFeatureClickedDelegate pDelegate) {
        if (pDelegate == null) {
            return;
        }
        this.onFeatureClickedDelegates.add(pDelegate);
    }

    public void removeOnFeatureClickedDelegate(OnFeatureClickedDelegate pDelegate) {
        this.onFeatureClickedDelegates.remove(pDelegate);
    }

    public void addOnCalloutWillBeShownDelegate(OnCalloutWillBeShownDelegate pDelegate) {
        if (pDelegate == null) {
            return;
        }
        this.onCalloutWillBeShownDelegates.add(pDelegate);
    }

    public void removeOnCalloutWillBeShownDelegate(OnCalloutWillBeShownDelegate pDelegate) {
        this.onCalloutWillBeShownDelegates.remove(pDelegate);
    }

    public void addOnCalloutWillBeHiddenDelegate(OnCalloutWillBeHiddenDelegate pDelegate) {
        if (pDelegate == null) {
            return;
        }
        this.onCalloutWillBeHiddenDelegates.add(pDelegate);
    }

    public void removeOnCalloutWillBeHiddenDelegate(OnCalloutWillBeHiddenDelegate pDelegate) {
        this.onCalloutWillBeHiddenDelegates.remove(pDelegate);
    }

    public void addOnCalloutClickedDelegate(OnCalloutClickedDelegate pDelegate) {
        if (pDelegate == null) {
            return;
        }
        this.onCalloutClickedDelegates.add(pDelegate);
    }

    public void removeOnCalloutClickedDelegate(OnCalloutClickedDelegate pDelegate) {
        this.onCalloutClickedDelegates.remove(pDelegate);
    }

    // Getters/Setters
    public String getDefaultIconName() {
        return defaultIconName;
    }
    /**
     * The parameter is a boxed Boolean, so passing null throws when it is unboxed into the field.
     */
    public void setAllowCallouts(Boolean allowCallouts) {
        this.allowCallouts = allowCallouts;
    }
    public boolean getAllowCallouts() {
        return allowCallouts;
    }
    public void setAllowMultipleCallouts(Boolean allowMultipleCallouts) {
        this.allowMultipleCallouts = allowMultipleCallouts;
    }
    public boolean getAllowMultipleCallouts() {
        return allowMultipleCallouts;
    }
    public void setAllowForeignCallouts(Boolean allowForeignCallouts) {
        this.allowForeignCallouts = allowForeignCallouts;
    }
    public boolean getAllowForeignCallouts() {
        return allowForeignCallouts;
    }
    public void setAllowCameraCalloutAdjustment(boolean allowCameraCalloutAdjustment) {
        this.allowCameraCalloutAdjustment = allowCameraCalloutAdjustment;
    }
    public boolean getAllowCameraCalloutAdjustment() {
        return allowCameraCalloutAdjustment;
    }
    public boolean getAllowCameraCalloutRecreationAdjustment() {
        return allowCameraCalloutRecreationAdjustment;
    }

    // Constants
    protected final static String BASE_ICONNAME = "jslayer-icon-";
    protected final static String BASE_SOURCENAME = "jslayer-source-";
    protected final static String BASE_POINTLAYER = "jslayer-pointlayer-";
    protected final static String BASE_LINELAYER = "jslayer-linelayer-";
    protected final static String BASE_POLYGONLAYER = "jslayer-polygonlayer-";

    /**
     * Must be called before createLayers; a layer already in the style is reused and not moved.
     */
    public void setPointLayerBelowName(String pointLayerBelowName) {
        this.pointLayerBelowName = pointLayerBelowName;
    }

    public void setLineLayerBelowName(String lineLayerBelowName) {
        this.lineLayerBelowName = lineLayerBelowName;
    }

    public void setPolygonLayerBelowName(String polygonLayerBelowName) {
        this.polygonLayerBelowName = polygonLayerBelowName;
    }

    public String getPointLayerName() {
        return pointLayerName;
    }

    public String getLineLayerName() {
        return lineLayerName;
    }

    public String getPolygonLayerName() {
        return polygonLayerName;
    }
}
