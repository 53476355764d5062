package eu.midetec.engine.camera.animators;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;

/**
 * Zoom animator that change zoom level for a specified value.
 * <p>
 */
public class JSZoomAnimator extends ValueAnimator {

    private float targetZoom;

    public JSZoomAnimator(float currentZoom, float targetZoom) {
        super();
        // Zoom moves linearly in zoom-level units, so equal time fractions give equal level steps.
        setFloatValues(currentZoom, targetZoom);
        setEvaluator(new FloatEvaluator());
        this.targetZoom = targetZoom;
    }

    public float getTargetZoom() {
        return targetZoom;
    }
}
