package eu.midetec.engine.utils;

import com.mapbox.mapboxsdk.geometry.ProjectedMeters;

public class MathUtils {
    /**
     * Gets the coordinate of a point projected to a line made from point1 and point2
     * @param point1 Point 1
     * @param point2 Point 2
     * @param point Point to project
     * @return Point projection
     */
    public static ProjectedMeters getProjectionPoint(ProjectedMeters point1, ProjectedMeters point2, ProjectedMeters point) {
        if ((point1 == null) || (point2 == null))
            return null;

        double dx = point2.getEasting() - point1.getEasting();
        double dy = point2.getNorthing() - point1.getNorthing();
        double b = point.getEasting() * dx + point.getNorthing() * dy;
        double c = point1.getEasting() * dy + point1.getNorthing() * -1*dx;
        // d is -(dx² + dy²). It is 0 when point1 equals point2, and then both coordinates come out
        // NaN.
        double d = dx * -1*dx - dy * dy;
        double shouldX = (dx * c - b * dy) / d;
        double shouldY = (b * -1*dx - dy * c) / d;
        // ProjectedMeters takes northing first, so shouldX is the northing. Example: point1 (E0,
        // N5), point2 (E10, N5) and point (E3, N8) give shouldX 5 and shouldY 3, i.e. easting 3,
        // northing 5.
        return new ProjectedMeters(shouldX, shouldY);
    }

    /**
     * Get the item position relative to other points counter-clock-wise
     * @param A Point 1
     * @param B Point 2
     * @param C Point to test
     * @return 1 if point is counter-clock-wise to other two points, -1 if clock-wise
     */
    public static int CCW(ProjectedMeters A, ProjectedMeters B, ProjectedMeters C) {
        // Compares the two halves of the cross product of AB and AC. Collinear points give -1,
        // never 0.
        if ((C.getNorthing()-A.getNorthing()) * (B.getEasting()-A.getEasting()) > (B.getNorthing()-A.getNorthing()) * (C.getEasting()-A.getEasting()))
            return 1;
        return -1;
    }

    /**
     * Tests if two lines intersect
     * @param A Line AB, point A
     * @param B Line AB, point B
     * @param C Line CD, point C
     * @param D Line CD, point D
     * @return Do lines intersect?
     */
    public static boolean segmentIntersects(ProjectedMeters A, ProjectedMeters B, ProjectedMeters C, ProjectedMeters D) {
        // Because CCW never returns 0, each product is ±1. An endpoint lying on the other line
        // counts as clockwise, so collinear overlapping segments give false.
        return Math.signum(CCW(A, B, C)*CCW(A, B, D)) <= 0 && Math.signum(CCW(C, D, A)*CCW(C, D, B)) <= 0;
    }

    /**
     * Tests if the point lies within the bounding box of the line made out of start and end point
     * @param start Line start point
     * @param end Line end point
     * @param point Point to test
     * @return Does the point lie within the line's bounds
     */
    public static boolean lineLineIntersection(ProjectedMeters start, ProjectedMeters end, ProjectedMeters point) {
        // Bounds are inclusive, and start and end may come in either order.
        boolean insideX = false;
        boolean insideY = false;
        if ((point.getEasting() >= start.getEasting() && point.getEasting() <= end.getEasting()) || (point.getEasting() >= end.getEasting() && point.getEasting() <= start.getEasting()))
            insideX = true;
        if ((point.getNorthing() >= start.getNorthing() && point.getNorthing() <= end.getNorthing()) || (point.getNorthing() >= end.getNorthing() && point.getNorthing() <= start.getNorthing()))
            insideY = true;
        return insideX && insideY;
    }

}
