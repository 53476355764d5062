/*
 * Draws traffic segments as coloured lines with arrow symbols along them and opens callouts only
 * for lines. addFeature turns r, g and b integer properties into a hex "line-color" when none is
 * given. The line layer and the arrow layer both read that colour. createLayers adds the arrow
 * layer next to the base class's layers, and show and hide switch its visibility along with them.
 * Features with a non-empty "line_id" use it as their identifier.
 */
package eu.midetec.engine.datalayers.layers;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.callouts.JSTrafficCalloutView;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class JSTrafficLayer extends JSBaseObjectLayer {
    /**
     * Joined with the instance's hashCode field so each traffic layer gets its own arrow layer id
     * in the style.
     */
    protected static final String BASE_ARROWLAYER = "jslayer-arrowlayer-";
    protected String arrowLayerName;

    public static final String KEY_NAME = "name";
    public static final String KEY_DATE = "date";
    public static final String KEY_DRIVE_TIME = "drive_time";
    public static final String KEY_NORMAL_DRIVE_TIME = "normal_drive_time";

    protected SymbolLayer arrowLayer;
    protected LineLayer lineLayer2;

    public JSTrafficLayer(MapView mapView, MapboxMap mapboxMap) {
        super(mapView, mapboxMap);
        arrowLayerName = BASE_ARROWLAYER + hashCode;
        // Points open no callouts; only lines can open them, and those callouts may be recreated.
        allowPointCallouts = false;
        allowLineCallouts = true;
        allowCalloutRecreationForLine = true;
    }

    @Override
    synchronized public void createLayers() {
        // The arrow layer is created last, below the same anchor as the line layer. Each
        // addLayerBelow inserts directly under the anchor, so the arrows end up above the traffic
        // lines.
        polygonLayer = createPolygonLayer(polygonLayerName, sourceName, polygonLayerBelowName);
        lineLayer = createLineLayer(lineLayerName, sourceName, lineLayerBelowName);
        pointLayer = createPointLayer(pointLayerName, sourceName, pointLayerBelowName);
        arrowLayer = createArrowLayer(arrowLayerName, sourceName, lineLayerBelowName);
    }

    @Override
    synchronized public void show(){
        // The arrow layer is null when no style was loaded during createLayers, so it is skipped.
        if(arrowLayer != null)
            arrowLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
        super.show();
    }

    @Override
    synchronized public void hide(){
        if(arrowLayer != null)
            arrowLayer.setProperties(PropertyFactory.visibility(Property.NONE));
        super.hide();
    }

    @Override
    protected synchronized GeoJsonSource createSource(String identifier) {
        synchronized (this) {
            FeatureCollection collection = FeatureCollection.fromFeatures(new ArrayList<>(featureHashMap.values()));
            Style style = mapboxMap.getStyle();
            // Without a style, returns the source field from an earlier call; the local variable
            // is declared after this check.
            if (style == null) return source;
            GeoJsonSource source = (GeoJsonSource) style.getSource(identifier);
            if (source == null) {
                // Tolerance 0 disables geometry simplification, so every vertex of a segment is
                // kept at all zooms.
                source = new GeoJsonSource(identifier, collection,  new GeoJsonOptions().withTolerance(0));
                style.addSource(source);
            } else {
                source.setGeoJson(collection);
            }
            return source;
        }
    }

    @Override
    protected LineLayer createLineLayer(String identifier, String source, String sourceBelow) {
        // get style
        Style style = mapboxMap.getStyle();
        if (style == null) return null;

        // check if layer exists
        LineLayer lineLayer = (LineLayer) style.getLayer(identifier);
        // An existing layer with this id is reused unchanged.
        if (lineLayer == null) {
            // create layer
            lineLayer = new LineLayer(identifier, source);
            // set style
            lineLayer.setProperties(
                    PropertyFactory.lineColor(Expression.get("line-color")),
                    PropertyFactory.lineWidth(4f),
                    PropertyFactory.lineOpacity(Expression.interpolate(
                            Expression.exponential(0.85f),
                            Expression.zoom(),
                            Expression.stop(8f, 0f),
                            Expression.stop(12f, 1f)
                            )
                    )
            );
            // set filter
            lineLayer.setFilter(Expression.eq(Expression.geometryType(), "LineString"));
            style.addLayerBelow(lineLayer, sourceBelow);
        }
        return lineLayer;
    }

    protected SymbolLayer createArrowLayer(String identifier, String source, String sourceBelow) {
        // get style
        Style style = mapboxMap.getStyle();
        if (style == null) return null;

        // check if layer exists
        SymbolLayer arrowLayer = (SymbolLayer) style.getLayer(identifier);
        // An existing arrow layer under this id is reused as is.
        if (arrowLayer == null) {
            // create layer
            arrowLayer = new SymbolLayer(identifier, source);
            // set style
            arrowLayer.setProperties(
                    PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                    PropertyFactory.symbolSpacing(250f),
                    PropertyFactory.iconImage(defaultIconName),
                    PropertyFactory.iconSize(0.5f),
                    PropertyFactory.iconColor(Expression.get("line-color")),
                    PropertyFactory.iconOpacity(
                    Expression.interpolate(
                            Expression.exponential(1f),
                            Expression.zoom(),
                            Expression.stop(0f, 0f),
                            Expression.stop(12f, 0f),
                            Expression.stop(12.5f, 1f)
                    ))
            );
            // set filter
            arrowLayer.setFilter(Expression.eq(Expression.geometryType(), "LineString"));
            style.addLayerBelow(arrowLayer, sourceBelow);
        }
        return arrowLayer;
    }

    @Override
    protected String createNewIdentifier(Feature feature) {
        // A missing or empty line_id falls back to the base identifier; any other value is used as
        // is.
        String identifier = JsonUtils.getFeatureString(feature, "line_id");
        if (identifier == null) {
            return super.createNewIdentifier(feature);
        } else if (identifier.isEmpty()) {
            return super.createNewIdentifier(feature);
        } else {
            return identifier;
        }
    }

    @Override
    public String addFeature(Feature feature){
        String identifier = super.addFeature(feature);
        // Colour conversion applies only to LineString features, the only ones the line and arrow
        // layers draw.
        if (feature.geometry().type().equals("LineString")) {
            JsonObject properties = getFeatureProperties(feature);

            if(properties != null) {
                String color = JsonUtils.getString(properties, "line-color");

                // An existing line-color is kept; only an empty one is built from r, g and b.
                if (color.isEmpty()) {
                    try {
                        int r = JsonUtils.getInt(properties, "r");
                        int g = JsonUtils.getInt(properties, "g");
                        int b = JsonUtils.getInt(properties, "b");
                        // Color.rgb adds a full alpha byte, which the 0xFFFFFF mask removes, and
                        // %06X pads to six hex digits; e.g. r=255, g=128, b=0 becomes "#FF8000".
                        properties.addProperty("line-color", String.format("#%06X", (0xFFFFFF & Color.rgb(r, g, b))));
                    } catch (Exception ignored) {
                        // features without a usable color keep their properties unchanged
                    }

                }
            }
        }
        return identifier;
    }

    @Override
    protected boolean lineFeaturesClicked(List<Feature> features, LatLng coordinates, boolean force) {
        // With several overlapping segments under a tap, those that already have a callout are
        // skipped. For [A with callout, B], only B is tried, so repeated taps can move on to
        // another segment.
        boolean newCalloutDisplayed = false;
        for (Feature feature : features) {
            if (features.size() == 1 || getCalloutForFeature(feature) == null)
                newCalloutDisplayed = lineFeatureClicked(feature, coordinates, force);
            // Stops at the first feature that shows a new callout; false means none did.
            if (newCalloutDisplayed) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected JSCallout createLineCalloutView(Feature feature, LatLng coordinates) {
        // Builds the traffic callout for a clicked line; the coordinates are the ones passed in by
        // the base class's click handling.
        JSTrafficCalloutView calloutView = new JSTrafficCalloutView(context, feature, this);
        calloutView.initViews();
        calloutView.updateViews();
        calloutView.setCoordinates(coordinates);
        return calloutView;
    }
}
