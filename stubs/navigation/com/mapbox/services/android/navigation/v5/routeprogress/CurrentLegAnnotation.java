// Stand-in for the navigation SDK: the leg annotation at the current position.
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.services.android.navigation.v5.models.MaxSpeed;

public class CurrentLegAnnotation {
    private final MaxSpeed maxspeed;

    CurrentLegAnnotation(MaxSpeed maxspeed) {
        this.maxspeed = maxspeed;
    }

    public MaxSpeed maxspeed() {
        return maxspeed;
    }
}
