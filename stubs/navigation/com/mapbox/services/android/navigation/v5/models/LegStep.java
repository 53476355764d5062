// Stand-in for the navigation SDK: a step of a leg, with its maneuver and spoken and banner instructions.
package com.mapbox.services.android.navigation.v5.models;

import java.util.List;

public class LegStep {
    private String name;
    private String geometry;
    private StepManeuver maneuver;
    private List<VoiceInstructions> voiceInstructions;
    private List<BannerInstructions> bannerInstructions;

    public String name() {
        return name;
    }

    /** The step line, encoded as a polyline of precision 6. */
    public String geometry() {
        return geometry;
    }

    public StepManeuver maneuver() {
        return maneuver;
    }

    public List<VoiceInstructions> voiceInstructions() {
        return voiceInstructions;
    }

    public List<BannerInstructions> bannerInstructions() {
        return bannerInstructions;
    }
}
