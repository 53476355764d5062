// Stand-in for the map SDK's entry point: only keeps the connected flag the app sets (no renderer here).
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Boolean connected = true;
    private static Mapbox instance;

    private Mapbox() {
    }

    /**
     * The SDK is set up once per process, before the first map view; here there is nothing to set up.
     */
    public static synchronized Mapbox getInstance(Context context) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }

    public static synchronized void setConnected(Boolean connected) {
        Mapbox.connected = connected;
    }

    public static synchronized Boolean isConnected() {
        return connected;
    }
}
