// Stand-in for the navigation SDK (own helper): a route's lines per leg and step, and where a fix lies on them.
package com.mapbox.services.android.navigation.v5.navigation;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.models.RouteLeg;

import java.util.ArrayList;
import java.util.List;

public final class RouteGeometry {
    private static final double METERS_PER_DEGREE = 6371008.8 * Math.PI / 180;

    private final List<List<Point>> legPoints = new ArrayList<>();
    /** Distance from the leg start to each point of the leg, in metres. */
    private final List<double[]> legAlong = new ArrayList<>();
    /** Index of the first point of each step in the leg's points. */
    private final List<int[]> stepStarts = new ArrayList<>();

    public RouteGeometry(DirectionsRoute route) {
        List<RouteLeg> legs = route.legs() != null ? route.legs() : new ArrayList<>();
        for (RouteLeg leg : legs) {
            List<Point> points = new ArrayList<>();
            List<LegStep> steps = leg.steps() != null ? leg.steps() : new ArrayList<>();
            int[] starts = new int[steps.size()];
            for (int i = 0; i < steps.size(); i++) {
                List<Point> stepPoints = steps.get(i).geometry() != null
                        ? PolylineUtils.decode(steps.get(i).geometry(), 6) : new ArrayList<>();
                // Consecutive steps share their joining point; it is kept once.
                if (!points.isEmpty() && !stepPoints.isEmpty() && points.get(points.size() - 1).equals(stepPoints.get(0))) {
                    stepPoints = stepPoints.subList(1, stepPoints.size());
                    starts[i] = points.size() - 1;
                } else {
                    starts[i] = points.size();
                }
                points.addAll(stepPoints);
            }
            if (points.size() < 2 && legs.size() == 1 && route.geometry() != null) {
                points = PolylineUtils.decode(route.geometry(), 6);
                starts = new int[]{0};
            }
            double[] along = new double[points.size()];
            for (int i = 1; i < points.size(); i++) {
                along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
            }
            legPoints.add(points);
            legAlong.add(along);
            stepStarts.add(starts);
        }
    }

    public int legCount() {
        return legPoints.size();
    }

    public List<Point> legPoints(int leg) {
        return legPoints.get(leg);
    }

    public double legLength(int leg) {
        double[] along = legAlong.get(leg);
        return along.length == 0 ? 0 : along[along.length - 1];
    }

    /** Distance along the leg at which the step ends. */
    public double stepEnd(int leg, int step) {
        int[] starts = stepStarts.get(leg);
        double[] along = legAlong.get(leg);
        if (step + 1 < starts.length && starts[step + 1] < along.length) {
            return along[starts[step + 1]];
        }
        return legLength(leg);
    }

    /** The point on the legs from fromLeg on that lies nearest to the given position. */
    public Position nearest(double latitude, double longitude, int fromLeg) {
        Position best = null;
        double cos = Math.cos(Math.toRadians(latitude));
        for (int leg = Math.max(0, fromLeg); leg < legPoints.size(); leg++) {
            List<Point> points = legPoints.get(leg);
            for (int i = 0; i + 1 < points.size(); i++) {
                // Local plane in metres with the fix at its origin
                double ax = (points.get(i).longitude() - longitude) * cos * METERS_PER_DEGREE;
                double ay = (points.get(i).latitude() - latitude) * METERS_PER_DEGREE;
                double bx = (points.get(i + 1).longitude() - longitude) * cos * METERS_PER_DEGREE;
                double by = (points.get(i + 1).latitude() - latitude) * METERS_PER_DEGREE;
                double dx = bx - ax;
                double dy = by - ay;
                double lengthSquared = dx * dx + dy * dy;
                double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
                double qx = ax + t * dx;
                double qy = ay + t * dy;
                double dist = Math.hypot(qx, qy);
                if (best == null || dist < best.distance) {
                    double[] along = legAlong.get(leg);
                    best = new Position(leg, stepOf(leg, i),
                            latitude + qy / METERS_PER_DEGREE,
                            longitude + qx / (cos * METERS_PER_DEGREE),
                            along[i] + t * (along[i + 1] - along[i]),
                            dist,
                            (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360,
                            i);
                }
            }
        }
        return best;
    }

    private int stepOf(int leg, int segment) {
        int[] starts = stepStarts.get(leg);
        int step = 0;
        for (int i = 0; i < starts.length; i++) {
            if (starts[i] <= segment) {
                step = i;
            }
        }
        return step;
    }

    static double distance(Point a, Point b) {
        double cos = Math.cos(Math.toRadians((a.latitude() + b.latitude()) / 2));
        return Math.hypot((b.longitude() - a.longitude()) * cos, b.latitude() - a.latitude()) * METERS_PER_DEGREE;
    }

    /** A point on the route: its leg, step and segment, how far along the leg and how far from the fix. */
    public static final class Position {
        public final int leg;
        public final int step;
        public final double latitude;
        public final double longitude;
        public final double alongLeg;
        public final double distance;
        public final double bearing;
        public final int segment;

        Position(int leg, int step, double latitude, double longitude, double alongLeg, double distance,
                 double bearing, int segment) {
            this.leg = leg;
            this.step = step;
            this.latitude = latitude;
            this.longitude = longitude;
            this.alongLeg = alongLeg;
            this.distance = distance;
            this.bearing = bearing;
            this.segment = segment;
        }
    }
}
