// Stand-in for the map SDK's UiSettings: keeps the gesture settings the code sets.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

public final class UiSettings {
    private boolean increaseRotateThresholdWhenScaling;
    private PointF focalPoint;
    private boolean rotateGesturesEnabled = true;

    public void setIncreaseRotateThresholdWhenScaling(boolean increase) {
        this.increaseRotateThresholdWhenScaling = increase;
    }

    public boolean isIncreaseRotateThresholdWhenScaling() {
        return increaseRotateThresholdWhenScaling;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setFocalPoint(PointF focalPoint) {
        this.focalPoint = focalPoint;
    }

    public PointF getFocalPoint() {
        return focalPoint;
    }
}
