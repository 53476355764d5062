// Stand-in for the navigation SDK: the maneuver at the start of a step.
package com.mapbox.services.android.navigation.v5.models;

public class StepManeuver {
    private String type;
    private String modifier;
    private String instruction;

    public String type() {
        return type;
    }

    public String modifier() {
        return modifier;
    }

    public String instruction() {
        return instruction;
    }
}
