/*
 * Animates a float from the current bearing to a target bearing with a FloatEvaluator, and keeps
 * the target so callers can read where the animation ends.
 */
package eu.midetec.engine.camera.animators;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;

/**
 * Bearing animator that change bearing for a specified value.
 * <p>
 */
public class JSBearingAnimator extends ValueAnimator {

    private float targetBearing;

    public JSBearingAnimator(float currentBearing, float targetBearing) {
        super();
        setFloatValues(currentBearing, targetBearing);
        setEvaluator(new FloatEvaluator());
        this.targetBearing = targetBearing;
    }

    public float getTargetBearing() {
        return targetBearing;
    }
}
