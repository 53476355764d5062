// Stand-in for the map SDK's UiSettings: keeps whether rotation gestures are on (the other gesture settings are not kept).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    public void setIncreaseRotateThresholdWhenScaling(boolean increase) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setFocalPoint(PointF focalPoint) {
    }
}
