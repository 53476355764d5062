// Stand-in for the map SDK's CameraUpdateFactory: updates that change one or all camera values.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.Arrays;
import java.util.Collections;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        // Values left unset in the position (null target, negative numbers) keep the current ones.
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(position.target != null ? position.target : current.target,
                    position.zoom >= 0 ? position.zoom : current.zoom,
                    position.tilt >= 0 ? position.tilt : current.tilt,
                    position.bearing >= 0 ? position.bearing : current.bearing);
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
        };
    }

    public static CameraUpdate bearingTo(final double bearing) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(c.target, c.zoom, c.tilt, bearing);
        };
    }

    public static CameraUpdate tiltTo(final double tilt) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(c.target, c.zoom, tilt, c.bearing);
        };
    }

    public static CameraUpdate zoomTo(final double zoom) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
        };
    }

    /** The camera that shows the bounds with the padding (in pixels) on every side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return map -> {
            CameraPosition c = map.getCameraPosition();
            Polygon box = Polygon.fromLngLats(Collections.singletonList(Arrays.asList(
                    Point.fromLngLat(bounds.getLonWest(), bounds.getLatSouth()),
                    Point.fromLngLat(bounds.getLonEast(), bounds.getLatNorth()))));
            CameraPosition fit = map.getCameraForGeometry(box, new int[]{padding, padding, padding, padding}, c.bearing, c.tilt);
            return fit != null ? fit : c;
        };
    }

    /** The stand-in does not offset the map's centre, so padding leaves the camera as it is. */
    public static CameraUpdate paddingTo(double left, double top, double right, double bottom) {
        return MapboxMap::getCameraPosition;
    }
}
