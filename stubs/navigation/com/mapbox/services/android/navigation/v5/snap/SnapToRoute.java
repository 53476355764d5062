// Stand-in for the navigation SDK: puts a fix on the nearest point of the route ahead, heading along it.
package com.mapbox.services.android.navigation.v5.snap;

import android.location.Location;

import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public class SnapToRoute extends Snap {
    @Override
    public Location getSnappedLocation(Location location, RouteProgress routeProgress) {
        if (location == null || routeProgress == null) {
            return location;
        }
        RouteGeometry.Position position = routeProgress.geometry()
                .nearest(location.getLatitude(), location.getLongitude(), routeProgress.legIndex());
        if (position == null) {
            return location;
        }
        Location snapped = new Location(location);
        snapped.setLatitude(position.latitude);
        snapped.setLongitude(position.longitude);
        snapped.setBearing((float) position.bearing);
        return snapped;
    }
}
