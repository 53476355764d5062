/*
 * Extends the engine's layer animation manager with one shared instance and a pin-drop size
 * animation. animate wraps the caller's delegate so that every animation update also reloads the
 * affected layer's sources before the update is forwarded. A null layer or delegate is skipped,
 * not dereferenced.
 */
package eu.midetec.android.datalayers.animations;

import com.mapbox.geojson.Feature;

import eu.midetec.engine.datalayers.animations.JSLayerAnimationDelegate;
import eu.midetec.engine.datalayers.animations.JSLayerAnimationManager;
import eu.midetec.engine.datalayers.animations.JSLayerAnimationStep;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;

import java.util.ArrayList;

public class JSBMLayerAnimationManager extends JSLayerAnimationManager {
    public static final int ANIMATION_PIN_DROPPED = 0;

    private static JSBMLayerAnimationManager sharedInstance;

    /**
     * The instance is created on first call and reused after that; init is not called here.
     */
    public static JSBMLayerAnimationManager sharedInstance() {
        if (sharedInstance == null ) {
            sharedInstance = new JSBMLayerAnimationManager();
        }

        return sharedInstance;
    }

    /**
     * super.init runs first. Then one two-step animation is registered: icon-size grows from 0.5
     * to 1.5 with 200 as the last argument, then settles from 1.5 to 1.0 with 100.
     */
    @Override
    public void init() {
        super.init();
        ArrayList<JSLayerAnimationStep> animation = new ArrayList<>();
        animation.add(new JSLayerAnimationStep("icon-size", 0.5f, 1.5f, 200));
        animation.add(new JSLayerAnimationStep("icon-size", 1.5f, 1.0f, 100));

        addAnimation(animation);
    }

    /**
     * resId and feature are passed to the base class unchanged; only the delegate is replaced by a
     * wrapper.
     */
    public void animate(int resId, final Feature feature, final JSBaseObjectLayer baseObjectLayer, final JSLayerAnimationDelegate animationDelegate) {
        super.animate(resId, feature, new JSLayerAnimationDelegate() {
            @Override
            public void onStepComplete(Feature updatedFeature, int windowIndex, int windowCount) {
                if(animationDelegate != null) {
                    animationDelegate.onStepComplete(updatedFeature, windowIndex, windowCount);
                }
            }

            @Override
            public void onAnimationUpdate(Feature updatedFeature, int animationTimestamp) {
                // Reloading sources on each update makes the layer redraw the feature with its
                // changed property.
                if(baseObjectLayer != null) {
                    baseObjectLayer.reloadSources();
                }
                if(animationDelegate != null) {
                    animationDelegate.onAnimationUpdate(updatedFeature, animationTimestamp);
                }
            }

            @Override
            public void onCanceled() {
                if(animationDelegate != null) {
                    animationDelegate.onCanceled();
                }
            }
        });
    }
}
