/*
 * Shows one search result on the map and passes clicks on its callout buttons to a
 * JSSearchLayerDelegate. setSearchGeometry clears the layer, wraps the geometry in a new feature
 * and stores it as searchFeature. It then writes the name as the feature's subtitle and refreshes
 * the source and callout. setSearchObjectInfo and setRouteUnavailable use the same refresh pattern
 * to change the callout's data later. No fill layer is created, so polygons are drawn only as
 * outlines by the line layer. Callout clicks reach the delegate only when the callout belongs to
 * the current searchFeature.
 */
package eu.midetec.engine.datalayers.layers;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

import eu.midetec.engine.api.JSAPIReverseGeocodeCadastralItem;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.callouts.JSSearchCalloutDelegate;
import eu.midetec.engine.datalayers.callouts.JSSearchCalloutView;
import eu.midetec.engine.utils.JsonUtils;

// SearchLayer is used to indicate place from search results and add corrections callout.
public class JSSearchLayer extends JSBaseObjectLayer implements JSSearchCalloutDelegate {
    /**
     * Property key that setRouteUnavailable writes as a boolean on the search feature.
     */
    public static final String KEY_ROUTE_UNAVALIBE = "route_unavalibe";

    /**
     * The one feature currently shown; null before the first setSearchGeometry and after
     * removeSearchFeature.
     */
    protected Feature searchFeature;
    /**
     * Given to each new point callout; the two-argument setSearchGeometry resets it to an empty
     * string.
     */
    protected String searchText;
    protected JSAPIReverseGeocodeCadastralItem cadastralInfo;

    /**
     * Read only when a point callout is built, so a change affects the next callout, not one
     * already open.
     */
    public boolean isDpdUser = false;

    protected JSSearchLayerDelegate delegate;

    /**
     * Turns on callouts for line features and their recreation, so outlined results can open a
     * callout as well as points.
     */
    public JSSearchLayer(MapView mapView, MapboxMap mapboxMap) {
        super(mapView, mapboxMap);
        allowLineCallouts = true;
        allowCalloutRecreationForLine = true;
    }

    @Override
    protected LineLayer createLineLayer(String identifier, String source, String sourceBelow) {
        // get style
        Style style = mapboxMap.getStyle();
        // Without a loaded style no layer can be added, so the caller gets null.
        if (style == null) return null;

        // check if layer exists
        LineLayer lineLayer = (LineLayer) style.getLayer(identifier);
        // Reuses a layer already in the style under this identifier instead of adding a second one
        // with the same id.
        if (lineLayer == null) {
            // create layer
            lineLayer = new LineLayer(identifier, source);
            // set style
            lineLayer.setProperties(
                    PropertyFactory.lineColor(Expression.get("line-color")),
                    PropertyFactory.lineWidth(6f)
            );

            // set filter
            lineLayer.setFilter(Expression.any(
                    Expression.eq(Expression.geometryType(), "LineString"),
                    Expression.eq(Expression.geometryType(), "Polygon")
            ));
            // The filter admits LineString and Polygon, so a polygon result is stroked along its
            // boundary in the feature's line-color at width 6.
            style.addLayerBelow(lineLayer, sourceBelow);
        }
        return lineLayer;
    }

    @Override
    protected FillLayer createPolygonLayer(String identifier, String source, String sourceBelow) {
        // Polygons get no fill; the line layer outlines them instead.
        return null;
    }

    public Feature setSearchGeometry(String name, Geometry geometry) {
        return setSearchGeometry(name, geometry, "");
    }

    public Feature setSearchGeometry(String name, Geometry geometry, String searchText) {
        this.searchText = searchText;
        // The whole layer is cleared, so at most one search feature is ever shown.
        removeFeatures();
        Feature resultFeature = Feature.fromGeometry(geometry);
        if (searchFeature != null) {
            removeFeature(searchFeature);
        }
        addFeature(resultFeature);
        searchFeature = resultFeature;
        setSearchObjectInfo(name);
        // Points are drawn by the point layer; only lines and polygons get the red line-color that
        // the line layer reads.
        if (!JsonUtils.isFeaturePoint(resultFeature)) {
            searchFeature.addStringProperty("line-color", "rgb(255, 0, 0)");
        }
        return searchFeature;
    }

    public void setSearchObjectInfo(String name) {
        // Returns without change when there is no search feature or it has no properties.
        JsonObject properties = getFeatureProperties(searchFeature);

        if(properties == null)
            return;

        properties.addProperty("subtitle", name);
        // The source is reloaded before the callout update, so the map and the open callout both
        // show the new subtitle.
        reloadSourcesUI();
        updateCalloutView(searchFeature);
    }

    public JSAPIReverseGeocodeCadastralItem getCadastralInfo() {
        return cadastralInfo;
    }

    public void setCadastralInfo(JSAPIReverseGeocodeCadastralItem cadastralInfo) {
        this.cadastralInfo = cadastralInfo;
    }

    public void setRouteUnavailable(boolean unavailable) {
        // Same pattern as setSearchObjectInfo: write a property, reload the sources, refresh the
        // callout; nothing happens if there is no feature.
        JsonObject properties = getFeatureProperties(searchFeature);

        if(properties == null)
            return;

        properties.addProperty(KEY_ROUTE_UNAVALIBE, unavailable);
        reloadSourcesUI();
        updateCalloutView(searchFeature);
    }

    public void showSearchObjectCallout(){
        // Only point results open a callout this way; line and polygon results do nothing here.
        if (searchFeature != null && JsonUtils.isFeaturePoint(searchFeature)) {
            pointFeatureClicked(searchFeature, false);
        }
    }

    public Feature getSearchFeature() {
        return searchFeature;
    }

    public void removeSearchFeature() {
        // Clearing the field after removal lets a later call do nothing.
        if (searchFeature != null) {
            removeFeature(searchFeature);
            searchFeature = null;
        }
    }

    public void setDelegate(JSSearchLayerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected JSCallout createPointCalloutView(Feature feature, LatLng coordinates) {
        // Search text and coordinates are set before updateViews so the views are filled with
        // them.
        JSSearchCalloutView searchCalloutView;
        searchCalloutView = new JSSearchCalloutView(context, feature, isDpdUser, this);
        searchCalloutView.initViews();
        searchCalloutView.setSearchText(searchText);
        searchCalloutView.setCoordinates(coordinates);
        searchCalloutView.updateViews();
        return searchCalloutView;
    }

    @Override
    public void onMoreClicked(JSSearchCalloutView calloutView) {
        Feature feature = calloutView.getFeature();
        // A callout whose feature no longer equals searchFeature is ignored, for example one left
        // open after a new search geometry was set.
        if (!feature.equals(searchFeature)) return;
        if (delegate != null) {
            delegate.onMoreClicked(calloutView);
        }
    }

    @Override
    public void onRemoveClicked(JSSearchCalloutView calloutView) {
        Feature feature = calloutView.getFeature();
        if (!feature.equals(searchFeature)) return;
        if (delegate != null) {
            delegate.onRemoveClicked(calloutView);
        }
    }

    @Override
    public void onNavigateClicked(JSSearchCalloutView calloutView) {
        Feature feature = calloutView.getFeature();
        if (!feature.equals(searchFeature)) return;
        if (delegate != null) {
            delegate.onNavigateClicked(calloutView);
        }
    }

    @Override
    public void onCorrectionsClicked(JSSearchCalloutView calloutView, Feature referenceFeature) {
        Feature feature = calloutView.getFeature();
        if (!feature.equals(searchFeature)) return;
        if (delegate != null) {
            delegate.onCorrectionsClicked(calloutView, referenceFeature);
        }
    }
}
