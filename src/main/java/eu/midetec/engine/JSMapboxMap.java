/*
 * Builds and wires the style, camera, location, layer, route and search managers that sit on top
 * of a ready Mapbox map. The constructor links them through delegates, so style changes, GPS
 * state, location fixes and camera moves fan out to the managers that need them, and it registers
 * the location manager for provider-change broadcasts. initDefaultLayers then adds the route,
 * location and search layers and hooks them to the same events. The owning map view drives
 * onResume, onPause and onDestroy, which start and stop location updates and periodic layer
 * refreshes and drop references.
 */
package eu.midetec.engine;

import android.app.Activity;
import android.content.IntentFilter;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import eu.midetec.engine.camera.JSCameraManager;
import eu.midetec.engine.datalayers.JSLayerItem;
import eu.midetec.engine.datalayers.JSLayerManager;
import eu.midetec.engine.datalayers.layers.JSLocationLayer;
import eu.midetec.engine.datalayers.layers.JSRouteLayer;
import eu.midetec.engine.datalayers.layers.JSSearchLayer;
import eu.midetec.engine.location.JSLocationManager;
import eu.midetec.engine.navigation.JSRouteManager;
import eu.midetec.engine.search.JSSearchRequestManager;
import eu.midetec.engine.styles.JSStyleManager;

import timber.log.Timber;

public class JSMapboxMap {
    /**
     * Used by initDefaultLayers to build layer items and set to null in onDestroy, so that method
     * has to run before destruction.
     */
    private Activity activity;

    private MapboxMap mapboxMap;
    private JSStyleManager styleManager;
    private JSCameraManager cameraManager;
    private JSLocationManager locationManager;
    private JSLayerManager layerManager;
    private JSRouteManager routeManager;
    private JSSearchRequestManager searchManager;

    public JSMapboxMap(Activity activity, JSMapView mapView, MapboxMap mapboxMap) {
        this.activity = activity;

        this.mapboxMap = mapboxMap;
        this.styleManager = new JSStyleManager(mapView, this.mapboxMap);
        this.cameraManager = new JSCameraManager(activity, this.mapboxMap);
        this.locationManager = new JSLocationManager(activity, 0);

        // The location manager is itself a broadcast receiver; this platform action fires when
        // location providers are switched on or off.
        activity.registerReceiver(this.locationManager, new IntentFilter("android.location.PROVIDERS_CHANGED"));

        // The camera manager is wired first because the layer manager below takes it as a
        // constructor argument.
        this.styleManager.addOnStyleChangedDelegate(cameraManager);
        this.locationManager.addOnGpsStateChangedDelegate(cameraManager);
        this.locationManager.addOnLocationChangedDelegate(cameraManager);

        this.layerManager = new JSLayerManager(mapView, this.mapboxMap, this.cameraManager);
        // The layer manager is also the map's click listener, so taps on the map go to the layers.
        this.mapboxMap.addOnMapClickListener(this.layerManager);
        this.styleManager.addOnStyleChangedDelegate(this.layerManager);
        // Camera moves reach the layers, so callouts follow the map, and the style manager, so
        // extra layers follow the zoom.
        this.cameraManager.addOnCameraChangedDelegate(this.layerManager::onCameraMove);
        this.cameraManager.addOnCameraChangedDelegate(this.styleManager::onCameraMove);

        // The route manager listens to GPS state and location fixes but not to style or camera
        // changes.
        this.routeManager = new JSRouteManager();
        this.locationManager.addOnGpsStateChangedDelegate(this.routeManager);
        this.locationManager.addOnLocationChangedDelegate(this.routeManager);

        this.searchManager = new JSSearchRequestManager();
        // In this class the search manager is registered only for style changes.
        this.styleManager.addOnStyleChangedDelegate(this.searchManager);
    }

    /**
     * The constructor does not call this, so the owner must call it once the wrapper exists and
     * before onDestroy clears the activity.
     */
    public void initDefaultLayers() {
        // The three default items differ only in identifier and type; each gets an empty url and a
        // zero update period.
        final JSLayerItem routeLayerItem = new JSLayerItem(null, this.activity, "layers");
        routeLayerItem.identifier = "datalayers_route";
        routeLayerItem.type = "route";
        routeLayerItem.url = "";
        routeLayerItem.periodicUpdateTime = 0L;
        // addLayer's result is cast to the layer class for its type and may be null, which the
        // checks after the three layers handle; the setter receives it either way.
        final JSRouteLayer routeLayer = (JSRouteLayer) this.layerManager.addLayer(routeLayerItem);
        this.layerManager.setRouteLayer(routeLayer);

        final JSLayerItem locationLayerItem = new JSLayerItem(null, this.activity, "layers");
        locationLayerItem.identifier = "datalayers_location";
        locationLayerItem.type = "location";
        locationLayerItem.url = "";
        locationLayerItem.periodicUpdateTime = 0L;
        final JSLocationLayer locationLayer = (JSLocationLayer) this.layerManager.addLayer(locationLayerItem);
        this.layerManager.setLocationLayer(locationLayer);

        final JSLayerItem searchLayerItem = new JSLayerItem(null, this.activity, "layers");
        searchLayerItem.identifier = "datalayers_search";
        searchLayerItem.type = "search";
        searchLayerItem.url = "";
        searchLayerItem.periodicUpdateTime = 0L;
        final JSSearchLayer searchLayer = (JSSearchLayer) this.layerManager.addLayer(searchLayerItem);
        this.layerManager.setSearchLayer(searchLayer);

        // A route layer that was created is told of route changes; the location layer also listens
        // to route, GPS, location, bearing and camera-mode changes.
        if (routeLayer != null)
            this.routeManager.addOnCurrentRouteChangedDelegate(routeLayer);

        if (locationLayer != null) {
            this.routeManager.addOnCurrentRouteChangedDelegate(locationLayer);
            this.locationManager.addOnGpsStateChangedDelegate(locationLayer);
            this.locationManager.addOnLocationChangedDelegate(locationLayer);
            this.locationManager.addOnBearingChangedDelegate(locationLayer);
            this.cameraManager.addCameraModeDelegate(locationLayer);
        }
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public JSStyleManager getStyleManager() {
        return styleManager;
    }

    public JSCameraManager getCameraManager() {
        return cameraManager;
    }

    public JSLocationManager getLocationManager() {
        return locationManager;
    }

    public JSLayerManager getLayerManager() {
        return layerManager;
    }

    public JSRouteManager getRouteManager() {
        return routeManager;
    }

    public JSSearchRequestManager getSearchManager() {
        return searchManager;
    }

    /**
     * Called from the map view's onResume; the null check covers a wrapper whose location manager
     * was already released in onDestroy.
     */
    void onResume() {
        Timber.e("JSMapboxMap onResume()");
        if (this.locationManager != null)
            this.locationManager.startLocationUpdates();
    }

    /**
     * Stops periodic layer refreshes and location updates while the view is paused.
     */
    void onPause() {
        Timber.e("JSMapboxMap onPause()");
        if (this.layerManager != null)
            this.layerManager.removePeriodicUpdates();

        if (this.locationManager != null)
            this.locationManager.removeLocationUpdates();
    }

    /**
     * Meant to run once: the location manager is nulled here and dereferenced without a check, so
     * a second call would throw.
     */
    void onDestroy() {
        Timber.e("JSMapboxMap onDestroy()");

        this.locationManager.onDestroy();
        this.locationManager = null;

        // Detaches the layers that initDefaultLayers registered for route changes.
        this.routeManager.removeOnCurrentRouteChangedDelegates();

        // After this, initDefaultLayers can no longer build layer items.
        this.activity = null;
    }

    /**
     * Callback type for JSMapView.getMapAsync that hands over the wrapper instead of the raw
     * MapboxMap.
     */
    public interface OnMapReadyCallback {
        void onMapReady(JSMapboxMap mapboxMap);
    }
}
