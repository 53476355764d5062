// Stand-in for the navigation SDK: told when a fix has left the route.
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

public interface OffRouteListener {
    void userOffRoute(Location location);
}
