// Stand-in for the navigation SDK UI: zooms in and flattens the view as the next maneuver comes closer.
package com.mapbox.services.android.navigation.ui.v5.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public class DynamicCamera extends Camera {
    private static final double FAR = 1000;
    private static final double NEAR = 100;

    private final MapboxMap mapboxMap;

    public DynamicCamera(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /** Zoom 14 a kilometre or more before the maneuver, 17 within 100 m, linear between. */
    @Override
    public double zoom(RouteProgress routeProgress) {
        return routeProgress == null ? mapboxMap.getCameraPosition().zoom : between(routeProgress, 14, 17);
    }

    /** Tilt 50 far from the maneuver, 30 close to it. */
    @Override
    public double tilt(RouteProgress routeProgress) {
        return routeProgress == null ? mapboxMap.getCameraPosition().tilt : between(routeProgress, 50, 30);
    }

    private double between(RouteProgress routeProgress, double far, double near) {
        double distance = routeProgress.currentLegProgress().currentStepProgress().distanceRemaining();
        double share = Math.max(0, Math.min(1, (distance - NEAR) / (FAR - NEAR)));
        return near + (far - near) * share;
    }
}
