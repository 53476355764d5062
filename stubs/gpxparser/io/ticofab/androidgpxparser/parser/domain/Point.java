// Stand-in for the GPX parser library: a track, route or waypoint position.
package io.ticofab.androidgpxparser.parser.domain;

public class Point {
    private final Double latitude;
    private final Double longitude;

    public Point(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
