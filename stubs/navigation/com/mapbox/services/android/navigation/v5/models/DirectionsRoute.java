// Stand-in for the navigation SDK: one route of a routing or map-matching answer, read and written as JSON.
package com.mapbox.services.android.navigation.v5.models;

import com.google.gson.Gson;

import java.util.List;

public class DirectionsRoute {
    private Double distance;
    private Double duration;
    private String geometry;
    private List<RouteLeg> legs;
    private String routeIndex;
    private String voiceLocale;
    private RouteOptions routeOptions;

    public static DirectionsRoute fromJson(String json) {
        return new Gson().fromJson(json, DirectionsRoute.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public Double distance() {
        return distance;
    }

    public Double duration() {
        return duration;
    }

    /** The route line, encoded as a polyline of precision 6. */
    public String geometry() {
        return geometry;
    }

    public List<RouteLeg> legs() {
        return legs;
    }

    public String voiceLanguage() {
        return voiceLocale;
    }
}
