package eu.midetec.engine.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.MainActivity;
import eu.midetec.android.usertypes.JSBMUserTypeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.LocalServer;

/**
 * The steps the app's tests share: the stand-in server with its settings where the app reads them,
 * the main screen, waiting for answers that come on other threads, a tap and a test purchase.
 */
public class AppSteps {

    /** The app's files folder; it exists before the app starts. */
    public static File appFilesDir() {
        return new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("eu.midetec.android-dataDir").toFile(), "files");
    }

    /** Starts the server and gives the app, before it starts, a settings file that names it, as the start command does. */
    public static LocalServer startAppServer() throws IOException {
        LocalServer server = LocalServices.start();
        server.writeSettings(new File(appFilesDir(), JSBMResourceManager.SETTINGS_FILE_NAME));
        return server;
    }

    public static ActivityController<MainActivity> launchMainActivity() {
        return launchMainActivity(null);
    }

    public static ActivityController<MainActivity> launchMainActivity(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline && !condition.getAsBoolean()) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The first view of the type in the tree, depth first, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The premium subscription, as the store would list it after a purchase. */
    public static void buyPremium() {
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"" + JSBMUserTypeManager.SUBSCRIPTION_PREMIUM
                + "\",\"purchaseToken\":\"token\",\"purchaseTime\":1,\"acknowledged\":true}", ""));
    }
}
