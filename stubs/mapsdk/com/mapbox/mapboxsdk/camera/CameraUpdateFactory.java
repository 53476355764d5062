// Stand-in for the map SDK's CameraUpdateFactory: updates that change one or all camera values.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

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
}
