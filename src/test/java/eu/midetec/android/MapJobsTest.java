package eu.midetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.android.views.JSDropdownBar;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.datalayers.JSLayerItem;
import eu.midetec.engine.datalayers.callouts.JSSpeedcamerasCalloutView;
import eu.midetec.engine.datalayers.callouts.JSTrafficCalloutView;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import server.LocalServer;

/**
 * The map's jobs from the main screen, against the stand-in server whose settings the app reads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapJobsTest {
    private LocalServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
        server.stop();
    }

    @Test
    public void premiumUserSeesSpeedCamerasAndOpensOne() throws Exception {
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"" + JSBMUserTypeManager.SUBSCRIPTION_PREMIUM
                + "\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}", ""));
        start();
        JSMapboxMap map = JSBMResourceManager.sharedInstance().getJSMapboxMap();
        JSBaseObjectLayer cameras = map.getLayerManager().getBaseLayer("datalayers_speedcameras");
        System.out.println("premium " + JSBMUserTypeManager.sharedInstance().isPremium() + " shown " + cameras.isShown());
        waitFor(() -> !map.getMapboxMap().queryRenderedFeatures(new PointF(0, 0)).isEmpty() || features(cameras) > 0);
        System.out.println("features " + features(cameras));
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(56.963, 24.149)).zoom(14).build()));
        idle();
        PointF p = map.getMapboxMap().getProjection().toScreenLocation(new LatLng(56.963, 24.149));
        tap(p.x, p.y - 10);
        dump(activity.getWindow().getDecorView(), "");
    }

    private int features(JSBaseObjectLayer layer) {
        try {
            java.lang.reflect.Field f = JSBaseObjectLayer.class.getDeclaredField("featureHashMap");
            f.setAccessible(true);
            return ((java.util.Map<?, ?>) f.get(layer)).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void dump(View v, String indent) {
        String id = v.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + " " + (v.isShown() ? "shown" : "") + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private void start() throws Exception {
        server = new LocalServer(new File(System.getProperty("user.dir")), 0).start();
        File filesDir = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("eu.midetec.android-dataDir").toFile(), "files");
        server.writeSettings(new File(filesDir, JSBMResourceManager.SETTINGS_FILE_NAME));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
