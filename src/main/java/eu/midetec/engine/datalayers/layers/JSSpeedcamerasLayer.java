/*
 * Draws speed cameras as icons and places their callouts above the icon. addFeature copies each
 * point's "type" property into "icon-image". The symbol layer draws that image, and
 * updateCalloutPosition uses the same name to look up the bitmap in iconHashMap. From the bitmap's
 * height it estimates how far up the drawn icon reaches. The GeoJSON source is clustered up to
 * zoom 8.
 */
package eu.midetec.engine.datalayers.layers;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.callouts.JSSpeedcamerasCalloutView;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;

public class JSSpeedcamerasLayer extends JSBaseObjectLayer {
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";

    public JSSpeedcamerasLayer(MapView mapView, MapboxMap mapboxMap) {
        super(mapView, mapboxMap);
    }

    @Override
    protected synchronized GeoJsonSource createSource(String identifier) {
        synchronized (this) {
            // Snapshot of all current features, taken before the style check.
            FeatureCollection collection = FeatureCollection.fromFeatures(new ArrayList<>(featureHashMap.values()));
            Style style = mapboxMap.getStyle();
            // With no style, this returns the source field kept from an earlier call; the local
            // source is not declared yet on this line.
            if (style == null) return source;
            GeoJsonSource source = (GeoJsonSource) style.getSource(identifier);
            if (source == null) {
                // Clustering applies only up to zoom 8, and points merge only within a 1-pixel
                // radius, so only nearly coincident cameras are combined.
                source = new GeoJsonSource(identifier, collection, new GeoJsonOptions().withCluster(true).withClusterMaxZoom(8).withClusterRadius(1));
                style.addSource(source);
            } else {
                // An existing source gets the whole collection again, replacing its previous
                // features.
                source.setGeoJson(collection);
            }
            return source;
        }
    }

    @Override
    protected SymbolLayer createPointLayer(String identifier, String source, String sourceBelow) {
        // get style
        Style style = mapboxMap.getStyle();
        if (style == null) return null;

        // check if layer exists
        SymbolLayer pointLayer = (SymbolLayer) style.getLayer(identifier);
        // An existing layer with this identifier is returned as is, keeping its original
        // properties.
        if (pointLayer == null) {
            // create layer
            pointLayer = new SymbolLayer(identifier, source);
            // set style
            pointLayer.setProperties(
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconOptional(false),
                    PropertyFactory.iconImage(Expression.get("icon-image")),
                    PropertyFactory.iconSize(
                            Expression.interpolate(
                                    Expression.exponential(1f),
                                    Expression.zoom(),
                                    Expression.stop(6f, 0.3f),
                                    Expression.stop(8f, 0.45f),
                                    Expression.stop(15f, 1f))),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM)
            );
            // set filter
            pointLayer.setFilter(Expression.eq(Expression.geometryType(), "Point"));
            // The bottom anchor places the icon above its point, which is why
            // updateCalloutPosition raises the callout by the icon's height.
            style.addLayerBelow(pointLayer, sourceBelow);
        }
        return pointLayer;
    }


    @Override
    public String addFeature(Feature feature) {
        String identifier = super.addFeature(feature);
        // The type is read for every feature, but it becomes the icon name only on point features
        // that have a properties object.
        String type = JsonUtils.getFeatureString(feature, KEY_TYPE);
        if (JsonUtils.isFeaturePoint(feature)) {
            JsonObject properties = feature.properties();
            if (properties != null) {
                properties.addProperty("icon-image", type);
            }
        }
        return identifier;
    }

    @Override
    protected JSCallout createPointCalloutView(Feature feature, LatLng coordinates) {
        JSSpeedcamerasCalloutView calloutView;
        calloutView = new JSSpeedcamerasCalloutView(context, feature, this);
        calloutView.initViews();
        calloutView.updateViews();
        calloutView.setCoordinates(coordinates);
        return calloutView;
    }

    @Override
    protected void updateCalloutPosition(JSCallout callout) {
        LatLng geometry = callout.getCoordinates();
        // Screen pixel position of the callout's map coordinate, used as the tip of the icon.
        PointF screenPosition = mapboxMap.getProjection().toScreenLocation(geometry);

        Feature feature = featureHashMap.get(callout.getIdentifier());

        String identifier = JsonUtils.getFeatureString(feature, "icon-image");

        // Stays 0 when the feature has no icon-image or no bitmap is loaded, so the callout then
        // sits directly on the point.
        int iconHeight = 0;
        if (identifier != null && !identifier.isEmpty()) {
            Bitmap bitmap = iconHashMap.get(identifier);
            if (bitmap != null) {
                // Scale factor and divisor by zoom band: below 4 use 0.2/4, below 10 use 0.3/8,
                // otherwise 1/15.
                float iconSize = 1;
                float iconSizeLimit = 15f;
                double currentZoom = mapboxMap.getCameraPosition().zoom;
                if (currentZoom < 4) {
                    iconSizeLimit = 4f;
                    iconSize = 0.2f;
                } else if (currentZoom < 10) {
                    iconSizeLimit = 8;
                    iconSize = 0.3f;
                }

                // Height is zoom × factor ÷ divisor × bitmap height; e.g. zoom 12 with a 60 px
                // bitmap gives 12 × 1 ÷ 15 × 60 = 48 px, and zoom 8 gives 8 × 0.3 ÷ 8 × 60 = 18
                // px.
                iconHeight = (int) ((currentZoom * iconSize / iconSizeLimit) * bitmap.getHeight());
            }
        }

        // Centres the callout horizontally and puts its bottom edge at the top of the estimated
        // icon.
        callout.setX(screenPosition.x - callout.getWidth() / 2);
        callout.setY(screenPosition.y - callout.getHeight() - iconHeight);
    }
}
