// Stand-in for the navigation SDK UI: draws route, destination and user position through the map's style; the camera follows.
package com.mapbox.services.android.navigation.ui.v5.map;

import android.graphics.Color;
import android.location.Location;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.navigation.ui.v5.camera.NavigationCamera;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws with its own GeoJSON sources and style layers; the SDK draws routes through
 * NavigationMapRoute and the user's position through the map's LocationComponent.
 */
public class NavigationMapboxMap {
    private static final String ROUTE_ID = "navigation-route";
    private static final String DESTINATION_ID = "navigation-destination";
    private static final String LOCATION_ID = "navigation-location";

    private final MapboxMap mapboxMap;
    private final NavigationCamera camera;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();
    private List<Point> routePoints = new ArrayList<>();
    private boolean locationVisible;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    public NavigationMapboxMap(MapView mapView, MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        this.camera = new NavigationCamera(mapboxMap);
        // A pan by the user ends tracking, as the recenter button then brings it back.
        mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(MoveGestureDetector detector) {
                dismissTracking();
            }

            @Override
            public void onMove(MoveGestureDetector detector) {
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {
            }
        });
    }

    public void drawRoute(DirectionsRoute route) {
        // Only the route's own line is drawn, in one colour, with no traffic colouring or
        // alternative routes as the SDK draws them.
        routePoints = route.geometry() != null ? PolylineUtils.decode(route.geometry(), 6) : new ArrayList<>();
        setFeatures(ROUTE_ID, Feature.fromGeometry(LineString.fromLngLats(routePoints)));
    }

    public void removeRoute() {
        routePoints = new ArrayList<>();
        setFeatures(ROUTE_ID);
    }

    public void addDestinationMarker(Point point) {
        // The destination is a red circle here, not the SDK's marker icon.
        setFeatures(DESTINATION_ID, Feature.fromGeometry(point));
    }

    public void clearMarkers() {
        setFeatures(DESTINATION_ID);
    }

    /** Fits the whole route inside the padding (left, top, right, bottom); tracking stops. */
    public void showRouteOverview(int[] padding) {
        if (routePoints.size() < 2) {
            return;
        }
        dismissTracking();
        CameraPosition position = mapboxMap.getCameraForGeometry(LineString.fromLngLats(routePoints), padding, 0, 0);
        if (position != null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /** The user's position follows the navigation's (snapped) fixes and the camera follows them while tracking. */
    public void addProgressChangeListener(MapboxNavigation navigation) {
        navigation.addProgressChangeListener((location, routeProgress) -> {
            updateLocation(location);
            camera.follow(location, routeProgress, navigation.getCameraEngine());
        });
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void resetPadding() {
        mapboxMap.moveCamera(CameraUpdateFactory.paddingTo(0, 0, 0, 0));
    }

    public NavigationCamera retrieveCamera() {
        return camera;
    }

    public void updateCameraTrackingMode(int trackingMode) {
        camera.updateCameraTrackingMode(trackingMode);
        for (OnCameraTrackingChangedListener listener : trackingListeners) {
            listener.onCameraTrackingChanged(trackingMode);
        }
    }

    public void updateLocationLayerRenderMode(int renderMode) {
        // Only the dot size and ring width change; in the SDK the mode goes to the
        // LocationComponent, whose GPS mode draws a navigation arrow.
        this.renderMode = renderMode;
        updateLocation(lastLocation);
    }

    public void updateLocationVisibilityTo(boolean visible) {
        locationVisible = visible;
        updateLocation(lastLocation);
    }

    /** Draws the user's position: a larger ringed dot while navigating (GPS mode), a small one otherwise. */
    public void updateLocation(Location location) {
        lastLocation = location;
        if (!locationVisible || location == null) {
            setFeatures(LOCATION_ID);
            return;
        }
        setFeatures(LOCATION_ID, Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude())));
        Style style = mapboxMap.getStyle();
        Layer layer = style != null ? style.getLayer(LOCATION_ID) : null;
        if (layer != null) {
            layer.setProperties(PropertyFactory.circleRadius(renderMode == RenderMode.GPS ? 9f : 6f),
                    PropertyFactory.circleStrokeWidth(renderMode == RenderMode.GPS ? 3f : 1f));
        }
    }

    private void dismissTracking() {
        if (camera.getCameraTrackingMode() == NavigationCamera.NAVIGATION_TRACKING_MODE_NONE) {
            return;
        }
        camera.updateCameraTrackingMode(NavigationCamera.NAVIGATION_TRACKING_MODE_NONE);
        for (OnCameraTrackingChangedListener listener : trackingListeners) {
            listener.onCameraTrackingDismissed();
        }
    }

    /** Puts the features into the id's source, adding source and layer on first use. */
    private void setFeatures(String id, Feature... features) {
        Style style = mapboxMap.getStyle();
        if (style == null) {
            return;
        }
        List<Feature> list = new ArrayList<>();
        for (Feature feature : features) {
            list.add(feature);
        }
        FeatureCollection collection = FeatureCollection.fromFeatures(list);
        GeoJsonSource source = (GeoJsonSource) style.getSource(id);
        if (source != null) {
            source.setGeoJson(collection);
            return;
        }
        style.addSource(new GeoJsonSource(id, collection, new GeoJsonOptions()));
        Layer layer;
        if (ROUTE_ID.equals(id)) {
            layer = new LineLayer(id, id);
            layer.setProperties(PropertyFactory.lineColor(Color.rgb(0x1e, 0x88, 0xe5)),
                    PropertyFactory.lineWidth(7f), PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND));
            style.addLayerBelow(layer, DESTINATION_ID);
        } else {
            layer = new CircleLayer(id, id);
            layer.setProperties(
                    PropertyFactory.circleColor(DESTINATION_ID.equals(id) ? Color.rgb(0xe5, 0x39, 0x35) : Color.rgb(0x1e, 0x88, 0xe5)),
                    PropertyFactory.circleRadius(7f),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                    PropertyFactory.circleStrokeWidth(2f));
            if (DESTINATION_ID.equals(id)) {
                style.addLayerBelow(layer, LOCATION_ID);
            } else {
                style.addLayerAbove(layer, DESTINATION_ID);
            }
        }
    }
}
