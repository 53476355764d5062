// Stand-in for the navigation SDK: how far a fix may travel off the route before off-route is reported.
package com.mapbox.services.android.navigation.v5.navigation;

public class MapboxNavigationOptions {
    private double offRouteMinimumDistanceMetersBeforeRightDirection = 50;
    private double offRouteMinimumDistanceMetersBeforeWrongDirection = 20;

    public static Builder builder() {
        return new Builder();
    }

    double offRouteMinimumDistanceMetersBeforeRightDirection() {
        return offRouteMinimumDistanceMetersBeforeRightDirection;
    }

    double offRouteMinimumDistanceMetersBeforeWrongDirection() {
        return offRouteMinimumDistanceMetersBeforeWrongDirection;
    }

    public static class Builder {
        private final MapboxNavigationOptions options = new MapboxNavigationOptions();

        public Builder offRouteMinimumDistanceMetersBeforeRightDirection(double meters) {
            options.offRouteMinimumDistanceMetersBeforeRightDirection = meters;
            return this;
        }

        public Builder offRouteMinimumDistanceMetersBeforeWrongDirection(double meters) {
            options.offRouteMinimumDistanceMetersBeforeWrongDirection = meters;
            return this;
        }

        public MapboxNavigationOptions build() {
            return options;
        }
    }
}
