package eu.midetec.engine.api;

import android.content.Context;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.preferences.JSBMSettings;
import eu.midetec.engine.cache.JSCacheManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import server.LocalServer;

/**
 * Points the app at the local stand-in server the way a run does: the server's settings file is
 * put where the app reads its downloaded settings, and its serviceConfigs are registered.
 */
public class LocalServices {

    public static LocalServer start() throws IOException {
        return new LocalServer(new File("."), 0).start();
    }

    public static void useServer(LocalServer server) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        JSCacheManager.sharedInstance().init(context.getAssets(), context.getFilesDir());
        server.writeSettings(new File(context.getFilesDir(), JSBMResourceManager.SETTINGS_FILE_NAME));
        new JSBMSettings(JSBMResourceManager.SETTINGS_FILE_NAME).getServiceConfigs().forEach(JSAPIConfigManager::addConfig);
    }

    /** A delegate that keeps the answer (null on failure) and lets the test wait for it. */
    public static class Answer implements JSAPIDelegate {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile JSJsonItem item;
        public volatile boolean failed;

        @Override
        public void onResponse(JSJsonItem item) {
            this.item = item;
            done.countDown();
        }

        @Override
        public void onFailure() {
            failed = true;
            done.countDown();
        }

        @SuppressWarnings("unchecked")
        public <T extends JSJsonItem> T await() throws InterruptedException {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("no answer");
            return (T) item;
        }
    }
}
