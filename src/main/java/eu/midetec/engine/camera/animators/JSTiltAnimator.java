/*
 * Animates a float from the current tilt to a target tilt with a FloatEvaluator, keeping the
 * target value for getTargetTilt.
 */
package eu.midetec.engine.camera.animators;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;

/**
 * Tilt animator that change tilt for a specified value.
 * <p>
 */
public class JSTiltAnimator extends ValueAnimator {

    private float targetTilt;

    public JSTiltAnimator(float currentTilt, float targetTilt) {
        super();
        setFloatValues(currentTilt, targetTilt);
        setEvaluator(new FloatEvaluator());
        this.targetTilt = targetTilt;
    }

    public float getTargetTilt() {
        return targetTilt;
    }
}
