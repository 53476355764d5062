// Stand-in for the navigation SDK: progress along the current step.
package com.mapbox.services.android.navigation.v5.routeprogress;

public class RouteStepProgress {
    private final double distanceRemaining;

    RouteStepProgress(double distanceRemaining) {
        this.distanceRemaining = distanceRemaining;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }
}
