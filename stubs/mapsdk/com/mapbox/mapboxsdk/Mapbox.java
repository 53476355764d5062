// Stand-in for the map SDK's entry point: only keeps the connected flag the app sets (no renderer here).
package com.mapbox.mapboxsdk;

public final class Mapbox {
    private static Boolean connected = true;

    private Mapbox() {
    }

    public static synchronized void setConnected(Boolean connected) {
        Mapbox.connected = connected;
    }

    public static synchronized Boolean isConnected() {
        return connected;
    }
}
