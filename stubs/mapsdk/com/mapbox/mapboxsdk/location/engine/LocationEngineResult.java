// Stand-in for the map SDK's LocationEngineResult: the fixes of one location update.
package com.mapbox.mapboxsdk.location.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationEngineResult {
    private final List<Location> locations;

    private LocationEngineResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    public static LocationEngineResult create(Location location) {
        List<Location> locations = new ArrayList<>();
        if (location != null) {
            locations.add(location);
        }
        return new LocationEngineResult(locations);
    }

    public static LocationEngineResult create(List<Location> locations) {
        List<Location> list = new ArrayList<>();
        if (locations != null) {
            for (Location location : locations) {
                if (location != null) list.add(location);
            }
        }
        return new LocationEngineResult(list);
    }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        // The stub returns the list's last element, whereas the SDK's class returns its first, so
        // results holding several fixes answer differently.
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
