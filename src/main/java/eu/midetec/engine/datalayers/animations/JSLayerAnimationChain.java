/*
 * Runs an ordered list of steps for one feature; each step linearly animates a float from its
 * start value to its end value and writes it into the feature's properties under the step's
 * property name. The delegate hears about every frame and every completed step, and each step's
 * end starts the next one. stop() only sets a flag, which is checked on the next frame or before
 * the next step; that cancels the animator and reports onCanceled. isStarted shows whether the
 * chain is still running.
 */
package eu.midetec.engine.datalayers.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;

/***
 * Each object is a chain of animations
 */
public class JSLayerAnimationChain {

    private ArrayList<JSLayerAnimationStep> animationSteps;
    private Feature feature;
    private JSLayerAnimationDelegate animationDelegate;
    private boolean isStarted;
    private boolean forceStop;
    /**
     * JSLayerAnimationManager rejects start indices at or below this value.
     */
    public static final int STEP_INITIAL = -1;

    public JSLayerAnimationChain(Feature feature, ArrayList<JSLayerAnimationStep> animation) {
        this.feature = feature;
        this.animationSteps = animation;
        this.animationDelegate = null;
        isStarted = false;
        forceStop = false;
    }

    /**
     * Clearing forceStop lets a stopped chain be started again from step 0.
     */
    public void start() {
        isStarted = true;
        forceStop = false;
        animateSteps(0);
    }

    /**
     * Takes effect on the next update frame or before the next step, not at once.
     */
    public void stop() {
        forceStop = true;
    }

    /**
     * Steps run strictly one after another: each step's end listener starts the next one.
     * isStarted turns false after the last step ends, or when the chain is stopped or cannot go on.
     */
    private void animateSteps(final int stepIndex) {
        if (forceStop) {
            isStarted = false;
            delegateCanceled();
            return;
        }

        final JSLayerAnimationStep step = animationSteps.get(stepIndex);

        if (step == null) {
            isStarted = false;
            return;
        }

        // Each frame writes the value into this properties object.
        final JsonObject properties = feature.properties();
        if (properties == null) {
            isStarted = false;
            return;
        }

        // Example: start 0, end 1, duration 300 moves the property linearly from 0 to 1 over 300
        // ms.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(step.startValue, step.endValue);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(step.duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (forceStop) {
                    // In Android, cancel() fires onAnimationCancel and then onAnimationEnd, so the
                    // canceled flag keeps the chain from going on to the next step.
                    animator.cancel();
                    delegateCanceled();
                    return;
                }

                Float value = (Float) animator.getAnimatedValue();
                properties.addProperty(step.property, value);

                if (animationDelegate != null) {
                    animationDelegate.onAnimationUpdate(feature, stepIndex);
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            // One flag per step's listener, so a cancel affects only the step it happened in.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (canceled) {
                    isStarted = false;
                    return;
                }

                if (animationDelegate != null) {
                    // Example: with 3 steps the final index passed is 2.
                    animationDelegate.onStepComplete(feature, stepIndex, animationSteps.size() - 1);
                }

                if (stepIndex + 1 < animationSteps.size()) {
                    animateSteps(stepIndex + 1);
                } else {
                    isStarted = false;
                }
            }
        });
        valueAnimator.start();
    }

    public void delegateCanceled() {
        if (animationDelegate != null) {
            animationDelegate.onCanceled();
        }
    }

    public void setDelegate(JSLayerAnimationDelegate delegate) {
        animationDelegate = delegate;
    }

    public int getStepCount() {
        return animationSteps.size();
    }

    public boolean isStarted() {
        return isStarted;
    }
}
