// Stand-in for the map SDK's OnCameraTrackingChangedListener: told when location tracking changes or is dismissed.
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
