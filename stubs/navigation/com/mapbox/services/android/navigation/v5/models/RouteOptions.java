// Stand-in for the navigation SDK: the options a route was requested with, kept on the route as JSON.
package com.mapbox.services.android.navigation.v5.models;

import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has no getters, and build checks nothing; the SDK's builder throws when a required option such
 * as accessToken or profile is missing.
 */
public class RouteOptions {
    private List<List<Double>> coordinates;
    private String baseUrl;
    private String user;
    private String profile;
    private String accessToken;
    private String requestUuid;
    private Boolean voiceInstructions;
    private Boolean bannerInstructions;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final RouteOptions options = new RouteOptions();

        public Builder coordinates(List<Point> points) {
            options.coordinates = new ArrayList<>();
            for (Point point : points) {
                options.coordinates.add(Arrays.asList(point.longitude(), point.latitude()));
            }
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            options.baseUrl = baseUrl;
            return this;
        }

        public Builder user(String user) {
            options.user = user;
            return this;
        }

        public Builder profile(String profile) {
            options.profile = profile;
            return this;
        }

        public Builder accessToken(String accessToken) {
            options.accessToken = accessToken;
            return this;
        }

        public Builder requestUuid(String requestUuid) {
            options.requestUuid = requestUuid;
            return this;
        }

        public Builder voiceInstructions(Boolean voiceInstructions) {
            options.voiceInstructions = voiceInstructions;
            return this;
        }

        public Builder bannerInstructions(Boolean bannerInstructions) {
            options.bannerInstructions = bannerInstructions;
            return this;
        }

        public RouteOptions build() {
            return options;
        }
    }
}
