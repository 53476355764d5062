// Stand-in for Play services' LocationRequest: the minimum interval and distance of updates (the GPS provider's; priority and delay are not kept).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long minUpdateIntervalMillis = 600000;
    private float minUpdateDistanceMeters;

    @Deprecated
    public static LocationRequest create() {
        return new LocationRequest();
    }

    @Deprecated
    public LocationRequest setPriority(int priority) {
        return this;
    }

    @Deprecated
    public LocationRequest setInterval(long millis) {
        // The interval is dropped, unlike Play services, which keeps it as the desired rate; only
        // setFastestInterval reaches the provider, and priority is ignored because GPS is always
        // used.
        return this;
    }

    @Deprecated
    public LocationRequest setFastestInterval(long millis) {
        this.minUpdateIntervalMillis = millis;
        return this;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(long intervalMillis) {
            request.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            request.minUpdateDistanceMeters = meters;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            request.minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            LocationRequest copy = new LocationRequest();
            copy.minUpdateIntervalMillis = request.minUpdateIntervalMillis;
            copy.minUpdateDistanceMeters = request.minUpdateDistanceMeters;
            return copy;
        }
    }
}
