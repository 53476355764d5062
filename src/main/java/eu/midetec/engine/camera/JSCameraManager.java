/*
 * Drives the map camera from location fixes and user gestures according to a tracking mode: none,
 * follow position, or follow position and heading. Each location fix becomes separate value
 * animators for position, bearing and zoom. Their frames move the map camera one property at a
 * time and forward the new camera position to registered listeners. Animation length comes from
 * the time between fixes, so the camera keeps moving until the next fix arrives. Move, rotate,
 * shove and scale gestures cancel the matching animators and may drop tracking, and mode changes
 * are broadcast to mode delegates; style changes reset the zoom used when tracking starts.
 */
package eu.midetec.engine.camera;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.os.SystemClock;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.ShoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import eu.midetec.engine.camera.animators.JSBearingAnimator;
import eu.midetec.engine.camera.animators.JSLatLngAnimator;
import eu.midetec.engine.camera.animators.JSTiltAnimator;
import eu.midetec.engine.camera.animators.JSZoomAnimator;
import eu.midetec.engine.location.JSLocationManager;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.styles.JSStyleManager;
import eu.midetec.engine.utils.ContextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class JSCameraManager implements JSLocationManager.OnGpsStateChangedDelegate,
JSLocationManager.OnLocationChangedDelegate, JSStyleManager.OnStyleChangedDelegate {

    /**
     * Values stored in cameraMode; CAMERA_FOLLOW and CAMERA_GPS both count as location tracking,
     * and only CAMERA_GPS also follows the location bearing.
     */
    public static final int CAMERA_NONE = 0;
    public static final int CAMERA_FOLLOW = 1;
    public static final int CAMERA_GPS = 2;

    private MapboxMap mapboxMap;
    private MoveGestureDetector moveGestureDetector;
    /**
     * Last fix received, kept even when not tracking so that switching into a tracking mode can
     * move the camera there at once.
     */
    private Location previousLocation;
    /**
     * Copy-on-write lists iterate over a snapshot, so a delegate may add or remove delegates from
     * inside its callback without breaking the notification loop.
     */
    public CopyOnWriteArrayList<OnCameraChangedDelegate> onCameraChangedDelegates;
    private CopyOnWriteArrayList<JSCameraModeDelegate> cameraModeDelegates;
    /**
     * Pixel values converted from 25 dp and 125 dp in the constructor: the first delays move
     * gestures while tracking, the second is applied to multi-finger moves while tracking.
     */
    private int initialMoveThreshold;
    private int trackingMultiFingerMoveThreshold;
    private JSLatLngAnimator cameraLatLngAnimator;
    private JSBearingAnimator cameraBearingAnimator;
    private JSTiltAnimator cameraTiltAnimator;
    private JSZoomAnimator cameraZoomAnimator;
    /**
     * Zoom applied when tracking starts; 12 until a style sets it from its zoom range.
     */
    private double defaultTrackingZoom;
    /**
     * Starts at 0, which is CAMERA_NONE.
     */
    private int cameraMode;
    /**
     * Whether the mode before the latest change was tracking; animateLocation uses it to zoom only
     * on the first animation after tracking starts.
     */
    private boolean wasTracking;
    /**
     * Elapsed-realtime milliseconds of the last duration measurement, -1 before the first fix.
     */
    private long locationUpdateTimestamp = -1;

    public JSCameraManager(Context context, final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // Forwards every camera move the map reports, including gesture moves, to the
        // camera-changed delegates.
        mapboxMap.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                notifyOnCameraChangedDelegates(mapboxMap.getCameraPosition());
            }
        });
        moveGestureDetector = mapboxMap.getGesturesManager().getMoveGestureDetector();
        this.mapboxMap.addOnMoveListener(onMoveListener);
        this.mapboxMap.addOnRotateListener(onRotateListener);
        this.mapboxMap.addOnShoveListener(onTiltListener);
        this.mapboxMap.addOnScaleListener(onScaleListener);
        // Raises the rotation threshold during pinches, so a zoom gesture is less likely to start
        // a rotation that would end bearing tracking.
        this.mapboxMap.getUiSettings().setIncreaseRotateThresholdWhenScaling(true);

        onCameraChangedDelegates = new CopyOnWriteArrayList<>();
        cameraModeDelegates = new CopyOnWriteArrayList<>();

        initialMoveThreshold = ContextUtils.calculatePixelsForDP(context, 25);
        trackingMultiFingerMoveThreshold = ContextUtils.calculatePixelsForDP(context, 125);
        //assume default zoom tracking level as 12
        defaultTrackingZoom = 12;
    }

    /**
     * Binds another map instance with the same listeners as the constructor; delegate lists,
     * thresholds and the current mode are kept as they are.
     */
    public void setMapLibreMap(final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                notifyOnCameraChangedDelegates(mapboxMap.getCameraPosition());
            }
        });
        moveGestureDetector = mapboxMap.getGesturesManager().getMoveGestureDetector();
        this.mapboxMap.addOnMoveListener(onMoveListener);
        this.mapboxMap.addOnRotateListener(onRotateListener);
        this.mapboxMap.addOnShoveListener(onTiltListener);
        this.mapboxMap.addOnScaleListener(onScaleListener);
        this.mapboxMap.getUiSettings().setIncreaseRotateThresholdWhenScaling(true);
    }

    @Override
    public void onStyleChanged(JSStyle style, String region) {
        if (style==null)
            return;
        // Tracking zoom is 79% of the style's max zoom but never below its min zoom: max 18, min 0
        // gives 14.22; max 10, min 9 gives 7.9, raised to 9.
        double minZoom = style.getMinzoom();
        double maxZoom = style.getMaxzoom()*0.79;
        //default zoom for tracking is 79% of the maximum zoom level or the minimum zoom level
        maxZoom = maxZoom > minZoom ? maxZoom : minZoom;
        //set default tracking zoom to manager
        setDefaultTrackingZoom(maxZoom);
    }

    @Override
    public void onGpsStateChanged(boolean enabled) {
        // Losing GPS ends tracking; setCameraMode then clears the focal point and tells delegates
        // the camera was dismissed.
        if (!enabled && isLocationTracking()) {
            setCameraMode(CAMERA_NONE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        if (mapboxMap == null) {
            return;
        }
        // On the first fix the timestamp is set to now, so the getAnimationDuration call that
        // follows measures an interval near zero and the camera moves almost directly to it.
        if (previousLocation == null) {
            previousLocation = location;
            locationUpdateTimestamp = SystemClock.elapsedRealtime();
        }

        if (isLocationTracking()) {
            animateLocation(location,false);
        }
        // Stored after animating so setCameraMode can replay the latest fix.
        previousLocation = location;
    }

    /**
     * Update camera to provided location. In case GPS mode will change camera bearing to location bearing.
     * @param location location to target
     */
    public void animateLocation(Location location, boolean wasGpsChanged) {
        //animate location change
        final LatLng latLng = new LatLng(location);
        float bearing = location.getBearing();
        // Call once per fix, because this also records the time the next duration is measured
        // from.
        final int duration = getAnimationDuration();
        //perform camera position changes
        animateCameraLatLng(latLng, duration);
        // Bearing follows only in CAMERA_GPS; in CAMERA_FOLLOW the user's rotation is kept.
        if (isBearingTracking())
            animateCameraBearing(bearing, duration);
        // wasTracking is false here only during the replay that setCameraMode triggers on entering
        // tracking. So the zoom to defaultTrackingZoom happens once per tracking session and later
        // fixes keep the user's zoom; with no stored fix at that moment, no zoom happens.
        if (!wasTracking && isLocationTracking()) {
            animateCameraZoom(defaultTrackingZoom, (int) (duration*1.0f));
        }
    }

    /**
     * Animates from the current camera target; nothing plays if either end is null.
     */
    public void animateCameraLatLng(LatLng latLng, int duration) {
        if (mapboxMap==null)
            return;
        //update camera animators
        if (updateCameraLatLngAnimators(mapboxMap.getCameraPosition().target, latLng))
            playAnimator(cameraLatLngAnimator, duration);
    }

    public void animateCameraBearing(double bearing, int duration) {
        if (mapboxMap==null)
            return;
        //update camera animators
        updateCameraGpsBearingAnimators((float) mapboxMap.getCameraPosition().bearing, (float) bearing);
        playAnimator(cameraBearingAnimator, duration);
    }

    public void animateCameraTilt(double tilt, int duration) {
        if (mapboxMap==null)
            return;
        //update camera animators
        updateCameraTiltAnimators((float) mapboxMap.getCameraPosition().tilt, (float) tilt);
        playAnimator(cameraTiltAnimator, duration);
    }

    public void animateCameraZoom(double zoom, int duration) {
        if (mapboxMap==null)
            return;
        //update camera animators
        updateCameraZoomAnimators((float) mapboxMap.getCameraPosition().zoom, (float) zoom);
        playAnimator(cameraZoomAnimator, duration);
    }

    private void updateCameraAnimators(LatLng latLng, float bearing, float tilt, float zoom, LatLng toLatLng, float toBearing, float toTilt, float toZoom) {
        updateCameraLatLngAnimators(latLng,toLatLng);
        updateCameraGpsBearingAnimators(bearing, toBearing);
        updateCameraTiltAnimators(tilt, toTilt);
        updateCameraZoomAnimators(zoom, toZoom);
    }

    /**
     * Cancels the running position animator and builds a new one from the given start; when it
     * finishes, the focal point is re-pinned to its target. Returns false without touching the
     * running animator when either point is null.
     */
    private boolean updateCameraLatLngAnimators(LatLng latLng, LatLng toLatLng) {
        if (latLng != null && toLatLng != null) {
            cancelCameraLatLngAnimators();
            cameraLatLngAnimator = new JSLatLngAnimator(latLng, toLatLng);
            cameraLatLngAnimator.addUpdateListener(cameraLatLngUpdateListener);
            cameraLatLngAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    adjustFocalPoint();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            return true;
        }
        return false;
    }

    private void updateCameraGpsBearingAnimators(float bearing, float toBearing) {
        cancelCameraBearingAnimators();
        // Shifts the target by 360 when needed: from 350 to 10 the target becomes 370, a 20-degree
        // turn instead of 340.
        float rotation = shortestRotation(toBearing,bearing);
        cameraBearingAnimator = new JSBearingAnimator(bearing, rotation);
        cameraBearingAnimator.addUpdateListener(cameraGpsBearingUpdateListener);
    }

    private void updateCameraTiltAnimators(float tilt, float toTilt) {
        cancelCameraTiltAnimators();
        cameraTiltAnimator = new JSTiltAnimator(tilt, toTilt);
        cameraTiltAnimator.addUpdateListener(cameraTiltUpdateListener);
    }

    private void updateCameraZoomAnimators(float zoom, float toZoom) {
        cancelCameraZoomAnimators();
        cameraZoomAnimator = new JSZoomAnimator(zoom, toZoom);
        cameraZoomAnimator.addUpdateListener(cameraZoomUpdateListener);
    }

    /**
     * Cancels all four animators; each cancel is skipped while its animator has not been created
     * yet.
     */
    public void stopCameraAnimations() {
        cancelCameraLatLngAnimators();
        cancelCameraBearingAnimators();
        cancelCameraTiltAnimators();
        cancelCameraZoomAnimators();
    }

    private void cancelCameraLatLngAnimators() {
        if (cameraLatLngAnimator!=null)
        cameraLatLngAnimator.cancel();
    }

    private void cancelCameraBearingAnimators() {
        if (cameraBearingAnimator!=null)
        cameraBearingAnimator.cancel();
    }

    private void cancelCameraTiltAnimators() {
        if (cameraTiltAnimator!=null)
        cameraTiltAnimator.cancel();
    }

    private void cancelCameraZoomAnimators() {
        if (cameraZoomAnimator!=null)
        cameraZoomAnimator.cancel();
    }

    /**
     * Duration is 1.1 times the milliseconds since the previous call, capped at 2000: fixes 1000
     * ms apart give 1100 ms, fixes 3000 ms apart give 2000 ms. The extra 10% keeps the camera
     * moving slightly past the expected next fix, whose animation then cancels this one and starts
     * from the current camera.
     */
    private int getAnimationDuration() {
        long previousTimestamp = locationUpdateTimestamp;
        // Also records this call's time as the start of the next interval.
        long currentTimestamp = locationUpdateTimestamp = SystemClock.elapsedRealtime();
        int duration = previousTimestamp == 0 ? 0 : (int) ((currentTimestamp - previousTimestamp) * 1.1f);
        int animationDuration = Math.min(duration, 2000);
        Timber.e("ANIMATION DURATION: %d CUD BE | %d", animationDuration,
                (long) ((currentTimestamp - previousTimestamp) * 1.1f));
        return animationDuration;
    }

    private void playAnimator(ValueAnimator animator, int duration) {
        // Eases in and out; a duration of 0 puts the animator at its end value at once.
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.setDuration(duration);
        animator.start();
    }


    /**
     * Order matters: wasTracking must capture the old mode before cameraMode changes, because the
     * replay of the last fix uses it to decide on the zoom. It is refreshed at the end so later
     * fixes do not zoom again.
     */
    public void setCameraMode(int cameraMode) {
        wasTracking = isLocationTracking();
        this.cameraMode = cameraMode;
        // Stops any camera transition the map itself is running so it does not compete with the
        // animators.
        if (mapboxMap!=null)
            mapboxMap.cancelTransitions();

        adjustGesturesThresholds();
        if (previousLocation!=null && !wasTracking && isLocationTracking()) {
            // Entering tracking with a stored fix moves the camera to it at once instead of
            // waiting for the next fix.
            onLocationChanged(previousLocation);
        }
        Timber.e("CAMERA MODE: %d", cameraMode);
        notifyCameraMode(wasTracking);
        wasTracking = isLocationTracking();
    }

    private void notifyCameraMode(boolean wasTracking) {
        // Leaving tracking releases the focal point so gestures no longer pivot on the tracked
        // location.
        if (wasTracking && !isLocationTracking() && mapboxMap!=null) {
            mapboxMap.getUiSettings().setFocalPoint(null);
        }
        // Each delegate gets the new mode, then onCameraDismissed only when tracking has just
        // ended.
        for (JSCameraModeDelegate delegate : cameraModeDelegates) {
            delegate.onCameraMode(cameraMode);

            if (wasTracking && !isLocationTracking()) {
                delegate.onCameraDismissed();
            }
        }
    }

    public int getCameraMode() {
        return cameraMode;
    }

//region Gestures
    private void adjustGesturesThresholds() {
        if (moveGestureDetector == null) {
            return;
        }
        if (isLocationTracking()) {
            moveGestureDetector.setMoveThreshold(initialMoveThreshold);
        } else {
            moveGestureDetector.setMoveThreshold(0);
        }
    }

//endregion

    private void adjustFocalPoint() {
        // Only reached from the position animator's listeners, so cameraLatLngAnimator is set. Its
        // target's screen position becomes the point gestures zoom and rotate around.
        if (isLocationTracking()) {
            LatLng latLng = cameraLatLngAnimator.getTarget();
            PointF focalPoint = mapboxMap.getProjection().toScreenLocation(latLng);
            mapboxMap.getUiSettings().setFocalPoint(focalPoint);
        } else {
            mapboxMap.getUiSettings().setFocalPoint(null);
        }
    }

//region Getters/Setters

    public boolean isLocationTracking() {
        return cameraMode == CAMERA_FOLLOW || cameraMode == CAMERA_GPS;
    }

    public boolean isBearingTracking() {
        return cameraMode == CAMERA_GPS;
    }

    public void addCameraModeDelegate(JSCameraModeDelegate delegate) {
        if (delegate == null) {
            return;
        }
        // A new delegate receives the current mode right away, before it is added to the list.
        delegate.onCameraMode(cameraMode);
        this.cameraModeDelegates.add(delegate);
    }

    public void removeCameraModeDelegate(JSCameraModeDelegate delegate) {
        this.cameraModeDelegates.remove(delegate);
    }

    public void setDefaultTrackingZoom(double defaultTrackingZoom) {
        this.defaultTrackingZoom = defaultTrackingZoom;
    }

    public double getDefaultTrackingZoom() {
        return this.defaultTrackingZoom;
    }

    public void addOnCameraChangedDelegate(OnCameraChangedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        // Pushes the current camera position to a new delegate when a map is bound.
        if (mapboxMap!=null) {
            delegate.onCameraChanged(mapboxMap.getCameraPosition());
        }
        onCameraChangedDelegates.add(delegate);
    }

    public void removeOnCameraChangedDelegate(OnCameraChangedDelegate delegate) {
        onCameraChangedDelegates.remove(delegate);
    }

    public void removeOnCameraChangedDelegates() {
        onCameraChangedDelegates.clear();
    }

    private void notifyOnCameraChangedDelegates(CameraPosition cameraPosition) {
        for (OnCameraChangedDelegate delegate : onCameraChangedDelegates) {
            delegate.onCameraChanged(cameraPosition);
        }
    }

//endregion

//region Classes

    private MapboxMap.OnMoveListener onMoveListener = new MapboxMap.OnMoveListener() {

        // Set when a multi-finger move starts while tracking, so the rest of that gesture is
        // interrupted instead of panning.
        private boolean interrupt;

        @Override
        public void onMoveBegin(MoveGestureDetector detector) {
            // While tracking, a first multi-finger move raises the threshold to 125 dp and
            // interrupts the gesture, so a two-finger pinch or rotate is not treated as a pan that
            // would end tracking. The threshold check stops this from repeating once the raised
            // value is set.
            if (detector.getPointersCount() > 1
                    && detector.getMoveThreshold() != trackingMultiFingerMoveThreshold
                    && isLocationTracking()) {
                detector.setMoveThreshold(trackingMultiFingerMoveThreshold);
                interrupt = true;
            }
        }

        @Override
        public void onMove(MoveGestureDetector detector) {
            if (interrupt) {
                detector.interrupt();
                return;
            }
            // Once a pan passes the threshold while tracking, every animator except tilt is
            // cancelled and tracking ends.
            if (isLocationTracking()) {
                cancelCameraLatLngAnimators();
                cancelCameraBearingAnimators();
                cancelCameraZoomAnimators();
                setCameraMode(CAMERA_NONE);
            }
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            // Restores the 25 dp threshold when tracking is still on and this gesture was not
            // interrupted; the flag is then reset for the next gesture.
            if (!interrupt && isLocationTracking()) {
                moveGestureDetector.setMoveThreshold(initialMoveThreshold);
            }
            interrupt = false;
        }
    };
    private MapboxMap.OnRotateListener onRotateListener = new MapboxMap.OnRotateListener() {
        @Override
        public void onRotateBegin(RotateGestureDetector detector) {
            // Rotation ends only CAMERA_GPS, where it would compete with the bearing animator;
            // CAMERA_FOLLOW keeps tracking while the user rotates.
            if (isBearingTracking()) {
                cancelCameraLatLngAnimators();
                cancelCameraBearingAnimators();
                cancelCameraZoomAnimators();
                setCameraMode(CAMERA_NONE);
            }
        }

        @Override
        public void onRotate(RotateGestureDetector detector) {
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    };
    private MapboxMap.OnShoveListener onTiltListener = new MapboxMap.OnShoveListener() {
        @Override
        public void onShoveBegin(ShoveGestureDetector detector) {
            Timber.e("ON TILT");
            // Tilt gestures stop only the tilt animator and never change the mode.
            cancelCameraTiltAnimators();
        }

        @Override
        public void onShove(ShoveGestureDetector detector) {
        }

        @Override
        public void onShoveEnd(ShoveGestureDetector detector) {
        }
    };
    private MapboxMap.OnScaleListener onScaleListener = new MapboxMap.OnScaleListener() {
        @Override
        public void onScaleBegin(StandardScaleGestureDetector detector) {
            // Pinching while tracking cancels the zoom animator so it does not override the user's
            // zoom, but tracking continues.
            if (isLocationTracking()) {
                cancelCameraZoomAnimators();
            }
        }

        @Override
        public void onScale(StandardScaleGestureDetector detector) {
        }

        @Override
        public void onScaleEnd(StandardScaleGestureDetector detector) {

        }
    };
    /**
     * Receives camera positions from map moves, from every animation frame and once on
     * registration.
     */
    public interface OnCameraChangedDelegate {
        void onCameraChanged(CameraPosition cameraPosition);
    }
    private final ValueAnimator.AnimatorUpdateListener cameraLatLngUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            //adjust focal point
            adjustFocalPoint();
            // The focal point is re-pinned before each frame, using the screen position of the
            // animation's end point.
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng((LatLng) animation.getAnimatedValue()));
            notifyOnCameraChangedDelegates(mapboxMap.getCameraPosition());
        }
    };
    private final ValueAnimator.AnimatorUpdateListener cameraGpsBearingUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame sets one camera property and notifies delegates; the other properties are
            // animated independently.
            mapboxMap.moveCamera(CameraUpdateFactory.bearingTo((Float) animation.getAnimatedValue()));
            notifyOnCameraChangedDelegates(mapboxMap.getCameraPosition());
        }
    };
    private final ValueAnimator.AnimatorUpdateListener cameraTiltUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mapboxMap.moveCamera(CameraUpdateFactory.tiltTo((Float) animation.getAnimatedValue()));
            notifyOnCameraChangedDelegates(mapboxMap.getCameraPosition());
        }
    };
    private final ValueAnimator.AnimatorUpdateListener cameraZoomUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mapboxMap.moveCamera(CameraUpdateFactory.zoomTo((Float) animation.getAnimatedValue()));
            notifyOnCameraChangedDelegates(mapboxMap.getCameraPosition());
        }
    };
//endregion


    //////////        ROUTINE        ///////
    public static float shortestRotation(float a1, float a2) {
        if (a2 - a1 > 180) {
            a1 += 360;
        } else if (a2 - a1 < -180) {
            a1 -= 360;
        }
        return a1;
    }

}
