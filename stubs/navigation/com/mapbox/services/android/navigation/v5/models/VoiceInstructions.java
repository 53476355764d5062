// Stand-in for the navigation SDK: a spoken instruction, due when this many metres of its step remain.
package com.mapbox.services.android.navigation.v5.models;

public class VoiceInstructions {
    private Double distanceAlongGeometry;
    private String announcement;

    public Double distanceAlongGeometry() {
        return distanceAlongGeometry;
    }

    public String announcement() {
        return announcement;
    }
}
