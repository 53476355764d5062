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
import org.robolectric.shadows.ShadowLocationManager;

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
        mapView.getMapAsync((JSMapboxMap m) -> map = m);
        idle();
        map.getStyleManager().extraLayers = new ArrayList<>();
        map.initDefaultLayers();
        map.getStyleManager().setCurrentStyle(JSMapViewTest.style(activity));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle();
    }

    boolean dotAt(double lat, double lon) {
        MapboxMap mapboxMap = map.getMapboxMap();
        return !mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(new LatLng(lat, lon))).isEmpty();
    }

    @Test
    public void fixMovesTheDotAndInFollowModeTheCamera() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        showMap();
        JSCameraManager camera = map.getCameraManager();
        LatLng start = map.getMapboxMap().getCameraPosition().target;

        fix(56.95, 24.1);
        assertTrue(dotAt(56.95, 24.1));
        assertEquals(start, map.getMapboxMap().getCameraPosition().target);

        camera.setCameraMode(JSCameraManager.CAMERA_FOLLOW);
        idle();
        assertEquals(56.95, map.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);

        fix(56.96, 24.12);
        assertTrue(dotAt(56.96, 24.12));
        assertFalse(dotAt(56.95, 24.1));
        LatLng target = map.getMapboxMap().getCameraPosition().target;
        assertEquals(56.96, target.getLatitude(), 1e-6);
        assertEquals(24.12, target.getLongitude(), 1e-6);
    }

    @Test
    public void gpsSwitchedOffReachesTheGpsDelegates() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        showMap();
        List<Boolean> states = new ArrayList<>();
        map.getLocationManager().addOnGpsStateChangedDelegate(states::add);
        map.getCameraManager().setCameraMode(JSCameraManager.CAMERA_GPS);
        idle();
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
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        map.getLocationManager().onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        fix(56.95, 24.1);
        assertTrue(fixes.isEmpty());
        assertFalse(dotAt(56.95, 24.1));

        // granted on a second ask, the updates start
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        map.getLocationManager().onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(56.96, 24.12);
        assertEquals(1, fixes.size());
        assertNotEquals(0, fixes.get(0).getLatitude());
    }
}
