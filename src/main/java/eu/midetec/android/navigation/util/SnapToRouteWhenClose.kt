package eu.midetec.android.navigation.util

import android.location.Location
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress
import com.mapbox.services.android.navigation.v5.snap.SnapToRoute

/**
 * Snaps a fix to the route only when it lies within [MAX_SNAP_DISTANCE] of it; a fix farther
 * away (for example on the way to the start of a traced geometry) is left where it is.
 */
class SnapToRouteWhenClose : SnapToRoute() {

    override fun getSnappedLocation(location: Location?, routeProgress: RouteProgress?): Location? {
        val snapped = super.getSnappedLocation(location, routeProgress) ?: return location
        return if (location != null && location.distanceTo(snapped) <= MAX_SNAP_DISTANCE) snapped else location
    }

    companion object {
        const val MAX_SNAP_DISTANCE = 20f
    }
}
