// Stand-in for the map SDK's OfflineManager: the offline database is the file mbgl-offline.db in the app's files folder.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

import java.io.File;

public class OfflineManager {
    public static final Companion Companion = new Companion();

    private static OfflineManager instance;

    private final File database;

    private OfflineManager(Context context) {
        database = new File(context.getFilesDir(), "mbgl-offline.db");
    }

    /** Empties the offline database: its file and the journal beside it are removed. */
    public void resetDatabase(FileSourceCallback callback) {
        new File(database.getPath() + "-journal").delete();
        if (database.exists() && !database.delete()) {
            if (callback != null) {
                callback.onError("Cannot delete " + database);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(String message);
    }

    public static final class Companion {
        private Companion() {
        }

        public synchronized OfflineManager getInstance(Context context) {
            if (instance == null || !instance.database.getParentFile().equals(context.getFilesDir())) {
                instance = new OfflineManager(context.getApplicationContext());
            }
            return instance;
        }
    }
}
