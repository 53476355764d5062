// Stand-in for the navigation SDK: progress along the current leg, its current step and the annotation there.
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.services.android.navigation.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.models.RouteLeg;
import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;

public class RouteLegProgress {
    private final RouteLeg leg;
    private final RouteGeometry geometry;
    private final RouteGeometry.Position position;

    RouteLegProgress(RouteLeg leg, RouteGeometry geometry, RouteGeometry.Position position) {
        this.leg = leg;
        this.geometry = geometry;
        this.position = position;
    }

    public int stepIndex() {
        return position.step;
    }

    public LegStep currentStep() {
        return leg.steps() == null || leg.steps().isEmpty() ? null : leg.steps().get(position.step);
    }

    /** The step after the current one, null on the last step. */
    public LegStep upComingStep() {
        return leg.steps() != null && position.step + 1 < leg.steps().size() ? leg.steps().get(position.step + 1) : null;
    }

    public RouteStepProgress currentStepProgress() {
        return new RouteStepProgress(geometry.stepEnd(position.leg, position.step) - position.alongLeg);
    }

    public double distanceRemaining() {
        return geometry.legLength(position.leg) - position.alongLeg;
    }

    /** The leg's duration in proportion to the distance left. */
    public double durationRemaining() {
        double length = geometry.legLength(position.leg);
        double duration = leg.duration() != null ? leg.duration() : 0;
        return length > 0 ? duration * distanceRemaining() / length : 0;
    }

    /** The annotation of the segment the fix lies on, null when the leg has none. */
    public CurrentLegAnnotation currentLegAnnotation() {
        if (leg.annotation() == null || leg.annotation().maxspeed() == null
                || position.segment >= leg.annotation().maxspeed().size()) {
            return null;
        }
        return new CurrentLegAnnotation(leg.annotation().maxspeed().get(position.segment));
    }
}
