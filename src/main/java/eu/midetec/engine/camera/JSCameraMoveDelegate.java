/*
 * Callback that receives the camera position whenever the camera moves.
 */
package eu.midetec.engine.camera;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public interface JSCameraMoveDelegate {
    void onCameraMove(CameraPosition position);
}
