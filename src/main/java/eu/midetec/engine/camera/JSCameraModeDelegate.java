/*
 * Callbacks for camera mode changes and for the end of location tracking.
 */
package eu.midetec.engine.camera;

public interface JSCameraModeDelegate {
    void onCameraMode(int cameraMode);
    void onCameraDismissed();
}
