package eu.midetec.android.navigation.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * Helper class used to simulate location changes.
 */
public class MockLocationProvider {
    String providerName;
    Context ctx;

    /**
     * Registers a test provider under the given name and enables it, so pushLocation can feed
     * fixes through it.
     */
    public MockLocationProvider(String name, Context ctx) {
        this.providerName = name;
        this.ctx = ctx;

        final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // addTestProvider rejects a name that is already registered, so any leftover provider is
        // removed first. When none exists, the exception is only printed.
        try {
            lm.removeTestProvider(providerName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lm.addTestProvider(providerName,
                false,                                // boolean requiresNetwork,
                false,                                // boolean requiresSatellite,
                false,                                // boolean requiresCell,
                false,                                // boolean hasMonetaryCost,
                false,                                // boolean supportsAltitude,
                true,                                 // boolean supportsSpeed,
                true,                                 // boolean supportsBearing,
                0,                                    // int powerRequirement
                5);                                   // int accuracy
        lm.setTestProviderEnabled(providerName, true);
    }

    public void pushLocation(double lat, double lon) {
        final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAltitude(0);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setAccuracy(5);
        // setTestProviderLocation rejects a location that lacks time, accuracy or elapsed
        // realtime, so all three are set.
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.setTestProviderLocation(providerName, mockLocation);
    }
    /**
     * After this, the name is no longer registered, so pushLocation must not be called again.
     */
    public void shutdown() {
        final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        lm.removeTestProvider(providerName);
    }
}
