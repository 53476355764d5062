// Stand-in for the navigation SDK: the speed limit of a segment; speed is null when unknown or none.
package com.mapbox.services.android.navigation.v5.models;

public class MaxSpeed {
    private Integer speed;

    public Integer speed() {
        return speed;
    }
}
