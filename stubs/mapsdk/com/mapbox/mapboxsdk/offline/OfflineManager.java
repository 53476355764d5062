// Stand-in for the map SDK's OfflineManager: the stand-in renderer keeps no tile database to reset.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

public class OfflineManager {
    public static final Companion Companion = new Companion();

    private static OfflineManager instance;

    private OfflineManager() {
    }

    /** Empties the tile database; there is none here, so it succeeds at once. */
    public void resetDatabase(FileSourceCallback callback) {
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
            if (instance == null) {
                instance = new OfflineManager();
            }
            return instance;
        }
    }
}
