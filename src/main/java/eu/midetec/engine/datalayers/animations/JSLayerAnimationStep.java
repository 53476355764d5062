/*
 * Holds one animation step: the feature property to animate, its start and end values, and the
 * animator duration in milliseconds.
 */
package eu.midetec.engine.datalayers.animations;

public class JSLayerAnimationStep {
    String property;
    Float startValue;
    Float endValue;
    int duration;

    public JSLayerAnimationStep(String property, Float startValue, Float endValue, int duration) {
        this.property = property;
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;
    }
}
