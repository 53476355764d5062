package eu.midetec.android;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;

import eu.midetec.android.navigation.data.Destination;
import eu.midetec.android.offlinemaps.JSOfflineRegion;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: holds the navigation state that outlives the screens and sets the map and the
 * app resources going before the first activity starts.
 */
public class BMApplication extends Application implements Configuration.Provider {

    /**
     * Routes of the last navigation response; the first one is the one navigated.
     */
    public static ArrayList<DirectionsRoute> listDirectionRouteResponse = new ArrayList<>();

    /**
     * Destination of the navigated route, or null when there is none.
     */
    public static Destination destinationPoint = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // A downloaded region waits in offline-install.db until the next start, when it becomes
        // the map's offline database.
        File installDb = new File(getFilesDir(), JSOfflineRegion.FILENAME_TO_INSTALL);
        if (installDb.exists()) {
            installDb.renameTo(new File(getFilesDir(), JSOfflineRegion.FILENAME_MAIN));
        }

        Mapbox.getInstance(this);
        JSBMResourceManager.sharedInstance().init(this);
    }

    /**
     * WorkManager, which downloads offline regions, starts on first use with the default setup.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
