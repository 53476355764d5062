// Stand-in for the navigation SDK: chooses the zoom and tilt the camera follows the route with.
package com.mapbox.services.android.navigation.v5.navigation.camera;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public abstract class Camera {
    public abstract double zoom(RouteProgress routeProgress);

    public abstract double tilt(RouteProgress routeProgress);
}
