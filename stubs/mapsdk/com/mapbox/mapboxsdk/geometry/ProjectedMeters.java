// Stand-in for the map SDK's ProjectedMeters: a Web Mercator northing/easting in metres.
package com.mapbox.mapboxsdk.geometry;

public class ProjectedMeters {
    private final double northing;
    private final double easting;

    public ProjectedMeters(double northing, double easting) {
        this.northing = northing;
        this.easting = easting;
    }

    public double getNorthing() {
        return northing;
    }

    public double getEasting() {
        return easting;
    }

    @Override
    public String toString() {
        return "ProjectedMeters [northing=" + northing + ", easting=" + easting + "]";
    }
}
