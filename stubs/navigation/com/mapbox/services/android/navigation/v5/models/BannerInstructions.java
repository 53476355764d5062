// Stand-in for the navigation SDK: a banner instruction, due when this many metres of its step remain.
package com.mapbox.services.android.navigation.v5.models;

public class BannerInstructions {
    private Double distanceAlongGeometry;
    private BannerText primary;

    public BannerInstructions(double distanceAlongGeometry, BannerText primary) {
        this.distanceAlongGeometry = distanceAlongGeometry;
        this.primary = primary;
    }

    public Double distanceAlongGeometry() {
        return distanceAlongGeometry;
    }

    public BannerText primary() {
        return primary;
    }
}
