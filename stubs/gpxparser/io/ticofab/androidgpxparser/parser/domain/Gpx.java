// Stand-in for the GPX parser library: the content of a GPX file.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Gpx {
    private final List<Track> tracks = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<Point> wayPoints = new ArrayList<>();

    public List<Track> getTracks() {
        return tracks;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Point> getWayPoints() {
        return wayPoints;
    }
}
