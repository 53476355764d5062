// Stand-in for the navigation SDK: values per segment of a leg's line (here the speed limits).
package com.mapbox.services.android.navigation.v5.models;

import java.util.List;

public class LegAnnotation {
    private List<MaxSpeed> maxspeed;

    public List<MaxSpeed> maxspeed() {
        return maxspeed;
    }
}
