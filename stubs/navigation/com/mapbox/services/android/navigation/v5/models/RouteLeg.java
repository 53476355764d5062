// Stand-in for the navigation SDK: a leg of a route (between two waypoints), with its steps and annotation.
package com.mapbox.services.android.navigation.v5.models;

import java.util.List;

public class RouteLeg {
    private Double distance;
    private Double duration;
    private List<LegStep> steps;
    private LegAnnotation annotation;

    public Double distance() {
        return distance;
    }

    public Double duration() {
        return duration;
    }

    public List<LegStep> steps() {
        return steps;
    }

    public LegAnnotation annotation() {
        return annotation;
    }
}
