package eu.midetec.engine.datalayers.animations;

import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps reusable step lists by index and at most one tracked chain per Feature key. Starting a new
 * chain for a feature stops the running one.
 */
public class JSLayerAnimationManager {

    // <Feature, LatestAnimationChain>
    private HashMap<Feature, JSLayerAnimationChain> chainHashMap;
    private ArrayList<ArrayList<JSLayerAnimationStep>> animations;

    /**
     * init must run before any other method, because both collections start out null.
     */
    protected JSLayerAnimationManager() {
        // intentionally left blank
    }

    public void init() {
        animations = new ArrayList<>();
        chainHashMap = new HashMap<>();
    }

    /***
     *
     * @param animationIndex the index of the animation in the animations list
     * @param feature the feature to be animated
     */
    public void animate(final int animationIndex, final Feature feature, final JSLayerAnimationDelegate animationDelegate) {
        ArrayList<JSLayerAnimationStep> animation = animations.get(animationIndex);
        if (animation == null) {
            return;
        }

        // Runs the whole animation, from step 0 through the last step.
        animate(animationIndex, 0, animation.size() - 1, feature, animationDelegate);
    }

    /***
     *
     * @param animationIndex the index of the animation in the animations list
     * @param startStepIndex start of the animation
     * @param endStepIndex end of the animation
     * @param feature the feature to be animated
     */
    public void animate(final int animationIndex, final int startStepIndex, final int endStepIndex, final Feature feature, final JSLayerAnimationDelegate animationDelegate) {
        ArrayList<JSLayerAnimationStep> animation = animations.get(animationIndex);
        if (animation == null) {
            return;
        }
        // Invalid ranges are ignored silently. With 4 steps, start 1 and end 3 runs three steps,
        // while end 4 or start 2 with end 1 does nothing.
        if (startStepIndex <= JSLayerAnimationChain.STEP_INITIAL || startStepIndex > endStepIndex || endStepIndex >= animation.size()) {
            return;
        }
        ArrayList<JSLayerAnimationStep> segment = new ArrayList<>();
        for (int i = startStepIndex; i <= endStepIndex; i++) {
            segment.add(animation.get(i));
        }

        // if the feature already has an animation, cancel all its steps
        JSLayerAnimationChain latestAnimation = chainHashMap.get(feature);
        if (latestAnimation != null && latestAnimation.isStarted()) {
            latestAnimation.stop();
        }

        // create a new chain of animations
        final JSLayerAnimationChain newChain = new JSLayerAnimationChain(feature, segment);
        newChain.setDelegate(new JSLayerAnimationDelegate() {
            @Override
            public void onStepComplete(Feature feature, int stepIndex, int totalIndex) {
                if (animationDelegate != null) {
                    // Chain indexes are relative to the segment, so startStepIndex is added back.
                    // For example, with start 2, chain step 0 is reported as step 2.
                    // onAnimationUpdate indexes are shifted the same way.
                    animationDelegate.onStepComplete(feature, startStepIndex + stepIndex, startStepIndex + totalIndex);
                }

                // A finished chain is dropped from the map so it is no longer tracked for the
                // feature.
                if (stepIndex == newChain.getStepCount() - 1) {
                    chainHashMap.remove(feature);
                }
            }

            @Override
            public void onAnimationUpdate(Feature feature, int stepIndex) {
                if (animationDelegate != null) {
                    animationDelegate.onAnimationUpdate(feature, startStepIndex + stepIndex);
                }
            }

            @Override
            public void onCanceled() {
                chainHashMap.remove(feature);
            }
        });

        // Replaces any stopped chain stored for this feature.
        chainHashMap.put(feature, newChain);
        newChain.start();
    }

    /**
     * The returned index is what animate expects. Indexes stay stable because animations are only
     * ever appended.
     */
    public int addAnimation(final ArrayList<JSLayerAnimationStep> steps) {
        animations.add(steps);
        return animations.size() - 1;
    }

    public int getAnimationStepCount(final int animationIndex) {
        ArrayList<JSLayerAnimationStep> animation = animations.get(animationIndex);
        if (animation == null) {
            return -1;
        }

        return animation.size();
    }
}
