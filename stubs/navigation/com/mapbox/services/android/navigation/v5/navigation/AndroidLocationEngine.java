// Stand-in for the navigation SDK (own helper): the default location engine, fed by Android's GPS provider.
package com.mapbox.services.android.navigation.v5.navigation;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback;
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest;
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Every request goes to the GPS provider with zero displacement, ignoring the request's priority
 * and displacement; the SDK's Android engine picks its provider from the priority and passes the
 * displacement on.
 */
@SuppressLint("MissingPermission")
class AndroidLocationEngine implements LocationEngine {
    private final LocationManager locationManager;
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new HashMap<>();

    AndroidLocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            callback.onSuccess(LocationEngineResult.create(last));
        } else {
            callback.onFailure(new Exception("No last location"));
        }
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback,
                                       Looper looper) throws SecurityException {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onSuccess(LocationEngineResult.create(location));
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent) throws SecurityException {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, pendingIntent);
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
    }
}
