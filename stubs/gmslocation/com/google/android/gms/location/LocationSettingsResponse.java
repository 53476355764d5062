// Stand-in for Play services' LocationSettingsResponse: the answer of a satisfied settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    private final boolean gpsUsable;

    LocationSettingsResponse(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }
}
