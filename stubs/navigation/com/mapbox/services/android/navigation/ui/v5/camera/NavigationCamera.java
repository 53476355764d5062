// Stand-in for the navigation SDK UI: keeps the map camera on the user's position while tracking.
package com.mapbox.services.android.navigation.ui.v5.camera;

import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

/**
 * Moves the camera itself with animateCamera on each call to follow; the SDK's camera instead
 * hands tracking to the map's LocationComponent camera modes.
 */
public class NavigationCamera {
    public static final int NAVIGATION_TRACKING_MODE_GPS = 0;
    public static final int NAVIGATION_TRACKING_MODE_NORTH = 1;
    public static final int NAVIGATION_TRACKING_MODE_NONE = 2;

    private final MapboxMap mapboxMap;
    private int trackingMode = NAVIGATION_TRACKING_MODE_NONE;

    public NavigationCamera(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void updateCameraTrackingMode(int trackingMode) {
        this.trackingMode = trackingMode;
    }

    public int getCameraTrackingMode() {
        return trackingMode;
    }

    /** Moves the camera to the location, heading up (or north up), with the camera engine's zoom and tilt. */
    public void follow(Location location, RouteProgress progress, Camera cameraEngine) {
        if (trackingMode == NAVIGATION_TRACKING_MODE_NONE || location == null) {
            return;
        }
        CameraPosition current = mapboxMap.getCameraPosition();
        CameraPosition.Builder position = new CameraPosition.Builder(current)
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .bearing(trackingMode == NAVIGATION_TRACKING_MODE_GPS ? location.getBearing() : 0);
        if (cameraEngine != null && progress != null) {
            position.zoom(cameraEngine.zoom(progress)).tilt(cameraEngine.tilt(progress));
        }
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()));
    }

    public void onStop() {
        trackingMode = NAVIGATION_TRACKING_MODE_NONE;
    }
}
