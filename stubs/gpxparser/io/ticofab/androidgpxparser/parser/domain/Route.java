// Stand-in for the GPX parser library: a route (rte) and its points.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private final List<Point> routePoints = new ArrayList<>();

    public List<Point> getRoutePoints() {
        return routePoints;
    }
}
