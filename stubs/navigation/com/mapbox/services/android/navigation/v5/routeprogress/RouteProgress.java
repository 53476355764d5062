// Stand-in for the navigation SDK: how far along its route a fix is (leg, step, distance and time remaining).
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.models.RouteLeg;
import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;

public class RouteProgress {
    private final DirectionsRoute route;
    private final RouteGeometry geometry;
    private final RouteGeometry.Position position;
    private final RouteLegProgress legProgress;

    public RouteProgress(DirectionsRoute route, RouteGeometry geometry, RouteGeometry.Position position) {
        this.route = route;
        this.geometry = geometry;
        this.position = position;
        this.legProgress = new RouteLegProgress(route.legs().get(position.leg), geometry, position);
    }

    public RouteGeometry geometry() {
        return geometry;
    }

    public RouteGeometry.Position position() {
        return position;
    }

    public int legIndex() {
        return position.leg;
    }

    public RouteLegProgress currentLegProgress() {
        return legProgress;
    }

    public double distanceRemaining() {
        double remaining = legProgress.distanceRemaining();
        for (int leg = position.leg + 1; leg < geometry.legCount(); leg++) {
            remaining += geometry.legLength(leg);
        }
        return remaining;
    }

    public double durationRemaining() {
        double remaining = legProgress.durationRemaining();
        for (int leg = position.leg + 1; leg < route.legs().size(); leg++) {
            RouteLeg routeLeg = route.legs().get(leg);
            remaining += routeLeg.duration() != null ? routeLeg.duration() : 0;
        }
        return remaining;
    }
}
