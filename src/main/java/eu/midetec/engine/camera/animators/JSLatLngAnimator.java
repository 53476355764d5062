/*
 * Animates a map coordinate between two LatLng values by interpolating latitude and longitude
 * linearly and separately, and keeps the target position readable through getTarget.
 */
package eu.midetec.engine.camera.animators;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Latlng animator that change the center coordinate for a specified value.
 * <p>
 */
public class JSLatLngAnimator extends ValueAnimator {

    private LatLng target;

    public JSLatLngAnimator(LatLng currentPosition, LatLng targetPosition) {
        super();
        setObjectValues(currentPosition, targetPosition);
        setEvaluator(new LatLngEvaluator());
        this.target = targetPosition;
    }

    public LatLng getTarget() {
        return target;
    }

    private static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        /**
         * One LatLng is reused for every frame, so each evaluate call overwrites and returns the
         * same object, and a caller that keeps a value must copy it. Example: fraction 0.25 from
         * latitude 10 to 30 gives 15.
         */
        private final LatLng latLng = new LatLng();

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            latLng.setLatitude(startValue.getLatitude()
                    + ((endValue.getLatitude() - startValue.getLatitude()) * fraction));
            latLng.setLongitude(startValue.getLongitude()
                    + ((endValue.getLongitude() - startValue.getLongitude()) * fraction));
            return latLng;
        }
    }
}
