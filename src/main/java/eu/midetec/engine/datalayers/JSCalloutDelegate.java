/*
 * Callbacks a callout sends on layout changes and clicks, on top of the camera move callbacks.
 */
package eu.midetec.engine.datalayers;

import eu.midetec.engine.camera.JSCameraMoveDelegate;

public interface JSCalloutDelegate extends JSCameraMoveDelegate {
    void onCalloutLayoutChange(JSCallout callout);

    void onCalloutClicked(JSCallout callout);
}
