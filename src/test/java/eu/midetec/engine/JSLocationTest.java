/*
 * Drives the engine's location handling on a real JSMapView, feeding GPS fixes through the shadow
 * LocationManager and compass readings through the shadow SensorManager. setUp builds the
 * activity, inits the cache manager and enables the GPS provider. Each test grants or withholds
 * location permission before showMap, because the map's location manager acts on that state when
 * it starts. fix and idle run the main looper so queued callbacks reach the map, its camera
 * manager and the test's delegates, and dotAt reads the outcome back from what the map renders.
 */
package eu.midetec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.camera.JSCameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSLocationTest {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    Activity activity;
    ShadowLocationManager gps;
    JSMapboxMap map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSCacheManager.sharedInstance().init(activity.getAssets(), activity.getFilesDir());
        gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    void showMap() throws Exception {
        JSMapView mapView = new JSMapView(activity);
        activity.setContentView(mapView);
        // The map arrives asynchronously; the idle that follows runs the callback so that map is
        // set before it is used.
        mapView.getMapAsync((JSMapboxMap m) -> map = m);
        idle();
        // This list is assigned before initDefaultLayers and the style, so both of those steps run
        // with an empty extra layer list.
        map.getStyleManager().extraLayers = new ArrayList<>();
        map.initDefaultLayers();
        map.getStyleManager().setCurrentStyle(JSMapViewTest.style(activity));
        idle();
    }

    static void idle() {
        // idleFor advances the looper clock by three seconds and runs every task that falls due in
        // that time, so delayed posts finish as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    void fix(double lat, double lon) {
        fix(lat, lon, 0);
    }

    void fix(double lat, double lon, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setBearing(bearing);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are set to now; the elapsed realtime follows the simulated clock that
        // idle advances.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle();
    }

    boolean dotAt(double lat, double lon) {
        MapboxMap mapboxMap = map.getMapboxMap();
        // Returns true when any rendered feature lies under the point's screen position; the tests
        // treat this as the location dot being there.
        return !mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(new LatLng(lat, lon))).isEmpty();
    }

    @Test
    public void fixMovesTheDotAndInFollowModeTheCamera() throws Exception {
        // Permission is granted before the map exists, so updates start as soon as the map is
        // shown.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        showMap();
        JSCameraManager camera = map.getCameraManager();
        LatLng start = map.getMapboxMap().getCameraPosition().target;

        fix(56.95, 24.1);
        assertTrue(dotAt(56.95, 24.1));
        // With no camera mode set, the first fix moves only the dot, and the camera stays at its
        // start target.
        assertEquals(start, map.getMapboxMap().getCameraPosition().target);

        camera.setCameraMode(JSCameraManager.CAMERA_FOLLOW);
        idle();
        // Switching to follow mode centres the camera on the last fix without waiting for a new
        // one.
        assertEquals(56.95, map.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);

        fix(56.96, 24.12, 45);
        assertTrue(dotAt(56.96, 24.12));
        assertFalse(dotAt(56.95, 24.1));
        LatLng target = map.getMapboxMap().getCameraPosition().target;
        assertEquals(56.96, target.getLatitude(), 1e-6);
        assertEquals(24.12, target.getLongitude(), 1e-6);
        // Follow mode tracks the position but keeps the map north up, ignoring the fix's 45°
        // bearing.
        assertEquals(0, map.getMapboxMap().getCameraPosition().bearing, 1e-6);

        // following with bearing also turns the map to the direction of travel
        camera.setCameraMode(JSCameraManager.CAMERA_GPS);
        fix(56.97, 24.13, 45);
        assertEquals(56.97, map.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(45, map.getMapboxMap().getCameraPosition().bearing, 1e-3);
    }

    @Test
    public void gpsSwitchedOffReachesTheGpsDelegates() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        showMap();
        List<Boolean> states = new ArrayList<>();
        map.getLocationManager().addOnGpsStateChangedDelegate(states::add);
        map.getCameraManager().setCameraMode(JSCameraManager.CAMERA_GPS);
        idle();
        // Exactly one true is expected, so the delegate is told once and not again on each idle.
        assertEquals(List.of(true), states);

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(List.of(true, false), states);
        // tracking a GPS that is off ends
        assertEquals(JSCameraManager.CAMERA_NONE, map.getCameraManager().getCameraMode());
    }

    @Test
    public void deniedPermissionStartsNoUpdates() throws Exception {
        showMap();
        List<Location> fixes = new ArrayList<>();
        map.getLocationManager().addOnLocationChangedDelegate(location -> {
            if (location != null) fixes.add(location);
        });
        // Showing the map without permission makes the location manager ask for it with request
        // code 0, the code answered below.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With both permissions denied, the next fix must reach neither the delegates nor the map.
        map.getLocationManager().onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        fix(56.95, 24.1);
        assertTrue(fixes.isEmpty());
        assertFalse(dotAt(56.95, 24.1));

        // granted on a second ask, the updates start
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // The shadow grant comes first, so the real permission state matches the granted results
        // passed here.
        map.getLocationManager().onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(56.96, 24.12);
        // Exactly one fix must arrive: the fix sent while permission was denied was not kept and
        // delivered late.
        assertEquals(1, fixes.size());
        assertNotEquals(0, fixes.get(0).getLatitude());
    }

    @Test
    public void compassHeadingReachesTheBearingDelegates() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation vector sensor is added before showMap, so it is already there when the
        // location manager starts listening.
        sensors.addSensor(rotation);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        showMap();
        List<Float> headings = new ArrayList<>();
        map.getLocationManager().addOnBearingChangedDelegate(headings::add);

        // the device turned about its vertical axis so that its top points east
        float half = (float) Math.sin(Math.toRadians(-45));
        // A rotation vector is sin(θ/2) times the axis, followed by cos(θ/2); here θ/2 = -45°
        // about z, the vertical, so θ = -90°, which turns the top from north to east and gives
        // heading 90°.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, half, (float) Math.cos(Math.toRadians(-45))}).build());
        assertEquals(90f, headings.get(headings.size() - 1), 0.01f);
        // The same heading is also stored as the last bearing, not only passed to the delegates.
        assertEquals(90f, map.getLocationManager().getLastBearing(), 0.01f);
    }
}
