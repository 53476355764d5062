// Stand-in for Play services' fused location client: serves fixes from Android's own LocationManager (GPS provider).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<Object, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            // Only the GPS provider's last fix is read, where the fused provider picks from every
            // source, so this is null until GPS has a fix.
            source.setResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<LocationAvailability> getLocationAvailability() {
        return Tasks.forResult(new LocationAvailability(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        return register(request, listener, listener::onLocationChanged, looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Each GPS fix arrives alone in its own LocationResult, and onLocationAvailability is
        // never called; the fused provider may batch fixes and reports changes in availability.
        return register(request, callback,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))), looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), pendingIntent);
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        return unregister(listener);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return unregister(callback);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
        return Tasks.forResult(null);
    }

    private synchronized Task<Void> register(LocationRequest request, Object key, LocationListener target, Looper looper) {
        // A second request with the same listener replaces the first, as with the fused provider.
        unregister(key);
        android.location.LocationListener listener = target::onLocationChanged;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        listeners.put(key, listener);
        return Tasks.forResult(null);
    }

    private synchronized Task<Void> unregister(Object key) {
        android.location.LocationListener listener = key == null ? null : listeners.remove(key);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
