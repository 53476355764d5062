// Stand-in for the map SDK's Projection: Web Mercator between the camera's screen pixels and LatLng.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.ProjectedMeters;

/**
 * Projects with plain Web Mercator math from the camera's target, zoom and bearing and the view's
 * size and density, instead of through the SDK's native map.
 */
public class Projection {
    static final double EARTH_RADIUS = 6378137.0;
    static final double MAX_LATITUDE = 85.051128779806604;
    /** Size of one map tile in density-independent pixels. */
    static final double TILE_SIZE = 512.0;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    /** World size in screen pixels at a zoom level. */
    double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom) * density();
    }

    static double[] worldPoint(LatLng latLng, double worldSize) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude()));
        double x = (latLng.getLongitude() + 180.0) / 360.0 * worldSize;
        double y = (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / Math.PI) / 2 * worldSize;
        return new double[]{x, y};
    }

    static LatLng fromWorldPoint(double x, double y, double worldSize) {
        double lon = x / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * y / worldSize);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat)), lon);
    }

    /**
     * Camera tilt is ignored here and in fromScreenLocation, unlike the SDK, whose projection
     * accounts for the camera's pitch.
     */
    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double[] center = worldPoint(camera.target, size);
        double[] point = worldPoint(location, size);
        double dx = point[0] - center[0];
        double dy = point[1] - center[1];
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new PointF((float) (mapView.getWidth() / 2.0 + x), (float) (mapView.getHeight() / 2.0 + y));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize(camera.zoom);
        double[] center = worldPoint(camera.target, size);
        double x = point.x - mapView.getWidth() / 2.0;
        double y = point.y - mapView.getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(angle) - y * Math.sin(angle);
        double dy = x * Math.sin(angle) + y * Math.cos(angle);
        return fromWorldPoint(center[0] + dx, center[1] + dy, size);
    }

    /** Metres per density-independent pixel at a latitude, at the camera's zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EARTH_RADIUS
                / (TILE_SIZE * Math.pow(2, mapboxMap.getCameraPosition().zoom));
    }

    public ProjectedMeters getProjectedMetersForLatLng(LatLng latLng) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude()));
        double northing = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        double easting = EARTH_RADIUS * Math.toRadians(latLng.getLongitude());
        return new ProjectedMeters(northing, easting);
    }

    public LatLng getLatLngForProjectedMeters(ProjectedMeters projectedMeters) {
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(projectedMeters.getNorthing() / EARTH_RADIUS)) - Math.PI / 2);
        double lon = Math.toDegrees(projectedMeters.getEasting() / EARTH_RADIUS);
        return new LatLng(lat, lon);
    }
}
