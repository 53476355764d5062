package eu.midetec.engine.datalayers.animations;

import com.mapbox.geojson.Feature;

/**
 * Progress callbacks for one feature's animation. They come from ValueAnimator listeners, on the
 * looper thread that started the animator.
 */
public interface JSLayerAnimationDelegate {
    /**
     *
     * @param feature feature that was animated
     * @param stepIndex step that was completed
     * @param totalIndex index of the final step in that animation
     */
    void onStepComplete(Feature feature, int stepIndex, int totalIndex);

    /**
     *
     * @param feature feature that is being animated
     * @param stepIndex step that is currently being animated
     */
    void onAnimationUpdate(Feature feature, int stepIndex);

    /**
     * the animation chain of the feature was stopped
     */
    void onCanceled();
}
