/*
 * Keeps an ordered list of layer items, each tied to a map layer object, and passes map events on
 * to them. Layers are built by type in createLayerForType; addLayer wires language and callout
 * hooks into each one and appends it, and the list order stands for stacking, with later items
 * counted as being in front. A map click walks the list from the end, and the first layer that
 * claims it wins. Then the callouts of the other layers are cleared or hidden. Camera moves and
 * style changes are posted to the main looper and sent to every item, and showLayer and hideLayer
 * switch visibility together with periodic updates.
 */
package eu.midetec.engine.datalayers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import eu.midetec.engine.R;
import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.camera.JSCameraManager;
import eu.midetec.engine.camera.JSCameraMoveDelegate;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;
import eu.midetec.engine.datalayers.layers.JSGeometryLayer;
import eu.midetec.engine.datalayers.layers.JSLocationLayer;
import eu.midetec.engine.datalayers.layers.JSRouteLayer;
import eu.midetec.engine.datalayers.layers.JSSearchLayer;
import eu.midetec.engine.datalayers.layers.JSSpeedcamerasLayer;
import eu.midetec.engine.datalayers.layers.JSTrafficLayer;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.styles.JSStyleManager;
import eu.midetec.engine.utils.ContextUtils;

import java.util.ArrayList;

import timber.log.Timber;

public class JSLayerManager implements MapboxMap.OnMapClickListener, JSCameraMoveDelegate, JSStyleManager.OnStyleChangedDelegate {

    private static final String TAG = "JSLayerManager";

    /**
     * Style layer ids used as the "below" anchor for the search, speedcamera, route and traffic
     * layers created here.
     */
    public static final String lowestApdzVietasLayer = "apdz_v_1mlj";
    public static final String lowestLabelLayer = "viensetas/Vns_nosaukumi";

    protected MapboxMap mapboxMap;
    protected MapView mapView;
    protected Context context;

    protected JSCameraManager cameraManager;

    protected JSRouteLayer routeLayer;
    protected JSGeometryLayer geometryLayer;
    protected JSLocationLayer locationLayer;
    public JSSearchLayer searchLayer;

    protected JSCacheManager cacheManager;
    /**
     * Every item here is expected to hold a non-null baseLayer, because the click, callout, camera
     * and style loops dereference it without a check; both add paths set it before appending.
     */
    protected ArrayList<JSLayerItem> layerItems;

    private static final String BASE_LAYERFOLDER = "layers/";
    private static final String BASE_ICONFOLDER = BASE_LAYERFOLDER + "icons/";

    /**
     * Creates the layer and icon cache folders on the shared cache manager, and takes the context
     * from the map view.
     */
    public JSLayerManager(MapView mapView, MapboxMap mapboxMap, JSCameraManager cameraManager) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.cameraManager = cameraManager;

        context = mapView.getContext();
        cacheManager = JSCacheManager.sharedInstance();
        layerItems = new ArrayList<>();

        cacheManager.createDirectoryIfNeeded(BASE_LAYERFOLDER);
        cacheManager.createDirectoryIfNeeded(BASE_ICONFOLDER);
    }

    /**
     * Unknown types are logged and return null. Only search, location and route call show() here;
     * the other types are left to showIfNeeded in addLayer.
     */
    public JSBaseObjectLayer createLayerForType(String type) {
        JSBaseObjectLayer l = null;

        switch (type) {
            case "baseobjects": {
                l = new JSBaseObjectLayer(mapView, mapboxMap);
                break;
            }
            case "search": {
                JSSearchLayer s = new JSSearchLayer(mapView, mapboxMap);
                l = s;

                s.setLineLayerBelowName(lowestApdzVietasLayer);
                s.setPolygonLayerBelowName(lowestApdzVietasLayer);
                s.show();
                s.setDefaultIcon(ContextUtils.getBitmapFromDrawable(context, R.drawable.routelayer_marker_goal));
                break;
            }
            case "speedcameras": {
                l = new JSSpeedcamerasLayer(mapView, mapboxMap);
                l.setPointLayerBelowName(lowestApdzVietasLayer);
                break;
            }
            case "location": {
                JSLocationLayer jll = new JSLocationLayer(mapView, mapboxMap);
                l = jll;

                // The location point layer is anchored below the route's point layer only if
                // setRouteLayer was called before this type is created; otherwise no anchor is
                // set.
                if(routeLayer != null) {
                    jll.setPointLayerBelowName(routeLayer.getPointLayerName());
                }

                jll.show();
                break;
            }
            case "route": {
                JSRouteLayer r = new JSRouteLayer(mapView, mapboxMap);
                l = r;
                r.setLineLayerBelowName(lowestLabelLayer);

                // let the speedcameras stay on top
                JSBaseObjectLayer sc = getBaseLayer("datalayers_speedcameras");
                if(sc != null) {
                    r.setLineLayerBelowName(sc.getPointLayerName());
                }

                r.show();
                r.setDefaultRouteStopIcon(ContextUtils.getBitmapFromDrawable(context, R.drawable.routelayer_marker_waypoint));
                r.setDefaultIcon(ContextUtils.getBitmapFromDrawable(context, R.drawable.routelayer_marker_goal));
                break;
            }
            case "traffic": {
                JSTrafficLayer t = new JSTrafficLayer(mapView, mapboxMap);
                l = t;
                t.setLineLayerBelowName(lowestLabelLayer);
                break;
            }
            default:
                Timber.e("Unexpected layer type: %s", type);
        }

        return l;
    }

    /**
     * Unlike addLayer, the geometry layer gets no language or callout hooks and is not shown here;
     * it is only stored on the item and appended.
     */
    public JSGeometryLayer addGeometryLayer(JSLayerItem layerItem, FeatureCollection featureCollection, String color, float lineWidth) {
        JSGeometryLayer gl = new JSGeometryLayer(mapView, mapboxMap, featureCollection, color, lineWidth);
        layerItem.baseLayer = gl;
        layerItems.add(layerItem);
        return gl;
    }

    /**
     * Stops the item's periodic updates and drops the first matching item from the list; nothing
     * is called on its layer.
     */
    public void removeLayerItem(String identifier) {
        JSLayerItem layerItem = getLayerItem(identifier);
        if (layerItem == null) {
            return;
        }

        layerItem.removePeriodicUpdates();
        layerItems.remove(layerItem);
    }

    /**
     * Returns null for an unknown type, and in that case the item is not added to the list.
     */
    public JSBaseObjectLayer addLayer(final JSLayerItem layerData) {
        JSBaseObjectLayer bl = createLayerForType(layerData.type);
        if (bl == null) {
            return null;
        }

        layerData.baseLayer = bl;

        Timber.e("sl create layer!");

        bl.showIfNeeded();
        JSLocalizer.sharedInstance().addOnLanguageChangedDelegate(bl);
        // When a callout opens, the camera moves to its coordinates with duration argument 200,
        // but only if the layer allows it. It stays put on a recreation that the layer does not
        // allow, and while location tracking is on.
        bl.addOnCalloutWillBeShownDelegate(new JSBaseObjectLayer.OnCalloutWillBeShownDelegate() {
            @Override
            public void onCalloutWillBeShown(JSCallout callout, boolean isRecreation) {
                // basically, if the layer is allowed to adjust camera move on opening

                if (layerData.baseLayer.getAllowCameraCalloutAdjustment()) {

                    // but is the layer adjusting the camera when recreating?

                    if (isRecreation && !layerData.baseLayer.getAllowCameraCalloutRecreationAdjustment()) {
                        return;
                    }

                    // leave the camera alone while the user's location is being tracked

                    if (cameraManager.isLocationTracking()) {
                        return;
                    }

                    cameraManager.animateCameraLatLng(callout.coordinates, 200);
                }

            }
        });

        // Appended last, so this layer is tried first when a map click is checked.
        layerItems.add(layerData);
        return bl;
    }

    /**
     * Also restarts the item's periodic updates. Does nothing if the identifier is unknown or the
     * item has no layer.
     */
    public void showLayer(String identifier) {
        JSLayerItem layerItem = getLayerItem(identifier);
        if (layerItem == null) {
            return;
        }

        JSBaseObjectLayer baseObjectLayer = layerItem.baseLayer;
        if (baseObjectLayer == null) {
            return;
        }

        baseObjectLayer.show();
        layerItem.requestPeriodicUpdates();
    }

    /**
     * Mirror of showLayer: hides the layer and stops its periodic updates, and does nothing on an
     * unknown identifier.
     */
    public void hideLayer(String identifier) {
        JSLayerItem layerItem = getLayerItem(identifier);
        if (layerItem == null) {
            return;
        }

        JSBaseObjectLayer baseObjectLayer = layerItem.baseLayer;
        if (baseObjectLayer == null) {
            return;
        }

        baseObjectLayer.hide();
        layerItem.removePeriodicUpdates();
    }

    // can be null
    public void resolveCalloutConflict(JSBaseObjectLayer exceptionObject) {
        // With null, every layer gets emptyMapPlaceClicked. Otherwise each other layer hides its
        // callouts unless both it and the given layer allow foreign callouts. Example: clicked
        // layer A and layer B both allow them, so B keeps its callouts; if B does not, B's are
        // hidden. The given layer itself is never touched.
        for (JSLayerItem layerItem : layerItems) {
            JSBaseObjectLayer bl = layerItem.baseLayer;

            if (exceptionObject == null) {
                bl.emptyMapPlaceClicked();
                continue;
            }

            if (bl != exceptionObject) {
                if (exceptionObject.getAllowForeignCallouts()) {
                    if (bl.getAllowForeignCallouts()) {
                        continue;
                    }
                }

                bl.hideCallouts();
            }
        }
    }

    @Override
    public boolean onMapClick(LatLng point) {
        // check who was it that got clicked
        // layers in front come last -> iterate backwards
        JSBaseObjectLayer clickedObjectLayer = null;

        // The loop stops at the first layer that claims the click, so layers behind it never see
        // it.
        for (int i = layerItems.size() - 1; i >= 0; i--) {
            JSBaseObjectLayer bl = layerItems.get(i).baseLayer;
            if (bl.onMapClicked(point)) {
                clickedObjectLayer = bl;
                break;
            }
        }

        // throw out all the callouts, who can stay is for the one who got clicked
        resolveCalloutConflict(clickedObjectLayer);

        // True only when some layer consumed the click.
        return clickedObjectLayer != null;
    }

    @Override
    public void onCameraMove(final CameraPosition position) {
        // post the layer updates to the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JSLayerItem layerItem : layerItems) {
                    layerItem.baseLayer.onCameraMove(position);
                }
            }
        });
    }

    @Override
    public void onStyleChanged(final JSStyle newStyle, final String oldStyleName) {
        // post the layer updates to the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted like camera moves; each layer receives the new style and the old style name.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JSLayerItem layerItem : layerItems) {
                    layerItem.baseLayer.onStyleChanged(newStyle, oldStyleName);
                }
            }
        });
    }

    /**
     * Linear search that returns the first item whose identifier equals the argument. A null
     * argument finds nothing.
     */
    public JSLayerItem getLayerItem(String identifier) {
        JSLayerItem item;
        for (int i = 0; i < layerItems.size(); i++) {
            item = layerItems.get(i);
            if (item.identifier.equals(identifier)) {
                return item;
            }
        }

        return null;
    }

    public JSBaseObjectLayer getBaseLayer(String identifier) {
        JSLayerItem layerItem = getLayerItem(identifier);
        return (layerItem != null) ? layerItem.baseLayer : null;
    }

    /**
     * Only stored here; createLayerForType reads the route reference when it builds a location
     * layer. The search and location references are not read in this class.
     */
    public void setRouteLayer(JSRouteLayer routeLayer) {
        this.routeLayer = routeLayer;
    }

    public JSRouteLayer getRouteLayer() {
        return routeLayer;
    }

    public void setSearchLayer(JSSearchLayer searchLayer) {
        this.searchLayer = searchLayer;
    }

    public JSSearchLayer getSearchLayer() {
        return searchLayer;
    }

    public void setLocationLayer(JSLocationLayer locationLayer) {
        this.locationLayer = locationLayer;
    }

    public JSLocationLayer getLocationLayer() {
        return locationLayer;
    }

    /**
     * Stops the periodic updates of every item without hiding or removing any layer.
     */
    public void removePeriodicUpdates() {
        for (JSLayerItem item : layerItems) {
            item.removePeriodicUpdates();
        }
    }
}
