/*
 * Supplies device location and compass heading to registered delegates, acting as a Mapbox
 * LocationEngine backed by the Google fused location client and as a broadcast receiver for
 * provider changes. The constructor builds the fused client, the compass engine and the engine
 * request, then checks permission. Once permission is granted, permissionResult starts updates
 * through this class's own LocationEngine methods, which wrap each Mapbox callback in a fused
 * listener. Each fix and heading is cached in lastLocation and lastBearing and forwarded to the
 * delegate lists, and a new delegate receives the cached value at once. onDestroy stops updates,
 * clears every delegate list and detaches the activity, after which most calls return early or
 * report false.
 */
package eu.midetec.engine.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.mapbox.mapboxsdk.location.CompassEngine;
import com.mapbox.mapboxsdk.location.CompassListener;
import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback;
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest;
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult;

import eu.midetec.engine.localization.JSLocalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Acts both as the location source handed to map components (through LocationEngine) and as a
 * BroadcastReceiver. Its onReceive only reacts while locationEngine is still set, that is, before
 * onDestroy.
 */
public class JSLocationManager
        extends BroadcastReceiver
        implements LocationEngine
{
    /**
     * Receives a one-shot yes/no answer from checkLocationAvailability. Delegates keep getting
     * later changes, but this callback is called once per check.
     */
    public interface JSLocationAvailableCallback
    {
        public void onResult(boolean result);
    }
    public interface OnGpsStateChangedDelegate
    {
        public void onGpsStateChanged(boolean isEnabled);
    }

    public interface OnLocationChangedDelegate {
        public void onLocationChanged(Location location);
    }
    public interface OnBearingChangedDelegate
    {
        public void onBearingChanged(float heading);
    }

    /**
     * Delegates are notified before lastLocation is overwritten, so a delegate that calls
     * getLastLocation during the notification still sees the previous fix. Null fixes are dropped
     * without notifying anyone.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(location == null){
                return;
            }

            Timber.e("Location changed NOT MAPBOX VARIANT: %f lon: %f", location.getLatitude(), location.getLongitude());

            notifyLocationChanged(location);

            lastLocation = location;
        }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onProviderDisabled(String provider) { }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {

        }
    };


    /**
     * Receives results from this class's own requestLocationUpdates, where each fused location is
     * wrapped with LocationEngineResult.create. As in locationListener, delegates are notified
     * before the cached lastLocation is replaced.
     */
    LocationEngineCallback<LocationEngineResult> locationEngineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            Location loc = result.getLastLocation();
            Location firstLocation = result.getLocations().get(0);
            float speed = firstLocation.getSpeed();

            if(loc == null){
                return;
            }

            notifyLocationChanged(loc);

            lastLocation = loc;
        }

        @Override
        public void onFailure(@NonNull Exception e)
        {

        }
    };
    /**
     * Stores each heading in lastBearing before notifying, so a bearing delegate added during a
     * notification is handed the newest value. Accuracy changes are ignored.
     */
    private CompassListener compassListener = new CompassListener()
    {
        @Override
        public void onCompassChanged(float userHeading)
        {
            lastBearing = userHeading;
            notifyBearingStateChanged(userHeading);
        }

        @Override
        public void onCompassAccuracyChange(int compassStatus)
        {

        }
    };

    private Activity activity;

    /**
     * Records the outcome of the most recent permissionResult call. It starts false until a grant
     * arrives.
     */
    private boolean lastPermissionsGranted;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationUpdateCallback;
    /**
     * Built only by enableLocation and used only by the fused-callback path of
     * startLocationUpdates, so that path needs enableLocation to have run first.
     */
    private LocationRequest locationUpdateRequest;
    private GoogleApiClient googleApiClient;
    /**
     * Copy-on-write lists give each notification loop a snapshot, so a delegate may remove itself
     * or others while being notified without breaking the iteration.
     */
    private CopyOnWriteArrayList<OnGpsStateChangedDelegate> onGpsStateChangedDelegates;
    private CopyOnWriteArrayList<OnLocationChangedDelegate> onLocationChangedDelegates;
    private CopyOnWriteArrayList<OnBearingChangedDelegate> onBearingChangedDelegates;

    /**
     * Set to this in the constructor, so map components and startLocationUpdates share the same
     * fused registrations. Null only after onDestroy, and several branches switch behaviour on
     * that.
     */
    private LocationEngine locationEngine;
    private LocationEngineRequest locationEngineRequest;
    private CompassEngine compassEngine;

    // Listener registered with the fused client for each engine callback, so it can be removed later
    private final Map<LocationEngineCallback<LocationEngineResult>, com.google.android.gms.location.LocationListener> engineListeners = new HashMap<>();

    /**
     * The cached fix may be null until a first fix or a last-known location arrives. Delegates
     * added before that receive null.
     */
    private Location lastLocation;
    /**
     * Stays 0 until the compass reports a first heading.
     */
    private float lastBearing;

    /**
     * Used both when asking for permissions and to recognise the matching answer in
     * onRequestPermissionsResult.
     */
    private int requestCode;

    public JSLocationManager(Activity activity, int requestCode)
    {
        this.activity = activity;
        this.requestCode = requestCode;

        lastPermissionsGranted = false;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        onGpsStateChangedDelegates = new CopyOnWriteArrayList<>();
        onLocationChangedDelegates = new CopyOnWriteArrayList<>();
        onBearingChangedDelegates = new CopyOnWriteArrayList<>();

        // The engine request asks for a fix every 3000 ms, accepts updates as often as every 1500
        // ms and sets no minimum distance. The priority set here is not read by
        // requestLocationUpdates, which always asks for high accuracy.
        locationEngine = this;
        locationEngineRequest = new LocationEngineRequest.Builder(3000)
                .setPriority(0)
                .setDisplacement(0.0F)
                .setFastestInterval(1500)
                .build();


        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        // Without either system service there is no compass, and every compass step later is
        // skipped because compassEngine stays null.
        if(windowManager != null && sensorManager != null){
            compassEngine = new JSCompassEngine(windowManager, sensorManager);
        }


        // Starts updates immediately only when both permissions are already held. Otherwise a
        // request or rationale dialog is shown and updates begin later through
        // onRequestPermissionsResult.
        if (checkLocationPermissionRequestIfNeeded()) {
            permissionResult(true);
        }
    }

    /**
     * Only reaches this object if the host activity passes its own permission result on. Answers
     * for any other request code are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Timber.e("main onRequestPermissionsResult()");
        if (requestCode == this.requestCode) {
            // grantResults[0] corresponds to fine location, the first permission in the requested
            // array. If that entry is granted but the fine permission check below fails, nothing
            // is notified.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We can now safely use the API we requested access to
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    permissionResult(true);
                }
            } else {
                // Permission was denied or request was cancelled
                permissionResult(false);
            }
        }
    }
    /**
     * Can be called by the host as well as internally. With a denial it still reports the current
     * availability (false without permission) and the cached location to delegates.
     */
    public void permissionResult(boolean granted)
    {
        Timber.e("PERMISSION RESULT: %b", granted);
        lastPermissionsGranted = granted;
        if (granted){
            startLocationUpdates();

            // The last known location arrives asynchronously and only updates the cache, so the
            // notifyLocationChanged call below usually passes the value cached before this fetch,
            // possibly null.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this.activity, location -> {
                        if (location != null) {
                            lastLocation = location;
                        }
                    });
        }

        checkLocationAvailability(new JSLocationAvailableCallback() {
                                      @Override
                                      public void onResult(boolean result) {
                                          notifyGpsStateChanged(result);
                                      }
                                  });

        notifyLocationChanged(lastLocation);
    }

    /**
     * Requires both fine and coarse permission. Holding only coarse location therefore counts as
     * no permission anywhere in this class.
     */
    public boolean checkLocationPermission()
    {
        if (activity == null)
            return false;

        return (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                &&
                (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
    public boolean shouldShowLocationPermissionRationale()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
    /**
     * Returns true only when permission is already held. Otherwise it starts a request and returns
     * false; the answer comes back later through onRequestPermissionsResult.
     */
    public boolean checkLocationPermissionRequestIfNeeded()
    {
        if (!checkLocationPermission()) {
            if (activity == null)
            {
                return false;
            }

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // The dialog has only a confirm button, so dismissing it by other means sends no
                // permission request until this method is called again.
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(JSLocalizer.L("currentlocation_titleDialog"))
                        .setMessage(JSLocalizer.L("currentlocation_messageDialog"))
                        .setPositiveButton(JSLocalizer.L("currentlocation_okDialog"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
                            }
                        })
                        .create();
                alertDialog.show();
            }
            else{
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            }

            return false;
        }

        return true;
    }

    /**
     * requestCheckSettings is the request code under which a settings-resolution dialog reports
     * back to the activity. Returns true once the settings check has been started, not once the
     * settings are satisfied.
     */
    public boolean enableLocation(int requestCheckSettings)
    {
        if (!checkLocationPermissionRequestIfNeeded())
            return false;

        // Interval values mirror the engine request (3000 ms, fastest 1500 ms). This request also
        // feeds the fused-callback path of startLocationUpdates.
        locationUpdateRequest = LocationRequest.create();
        locationUpdateRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationUpdateRequest.setInterval(3000);
        locationUpdateRequest.setFastestInterval(1500);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationUpdateRequest);
        // Asks the settings check to always show the resolution dialog when location settings are
        // not satisfied.
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only resolvable failures can prompt the user. Any other failure is ignored, and
                // no success listener is attached.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity,
                                requestCheckSettings);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });

        return true;
    }
    /**
     * Order matters: updates are removed while locationEngine is still set, so they are
     * unregistered through the engine path that registered them. Nulling it first would route
     * removal to the fused-callback branch instead.
     */
    public void onDestroy()
    {
        removeLocationUpdates();
        removeOnBearingChangedDelegates();
        removeOnGpsStateChangedDelegates();
        removeOnLocationUpdatedDelegates();

        this.compassEngine = null;
        this.locationEngine = null;

        // With activity null, checkLocationPermission returns false, so later permission and
        // availability checks report no permission.
        activity = null;
    }
    /**
     * Without permission the callback runs synchronously with false. With no activity it is never
     * called. Otherwise it gets true only if the availability task succeeds, returns a result and
     * that result says location is available.
     */
    public void checkLocationAvailability(final JSLocationAvailableCallback checkLocationAvailableCallback)
    {
        if (!checkLocationPermission()) {
            checkLocationAvailableCallback.onResult(false);
            return;
        }

        if(activity == null)
            return;

        fusedLocationClient.getLocationAvailability()
                .addOnCompleteListener(activity, task -> checkLocationAvailableCallback
                        .onResult(task.isSuccessful() && (task.getResult() != null)
                                && task.getResult().isLocationAvailable()));
    }
    /**
     * Reports whether the GPS provider is enabled straight from the system LocationManager,
     * instead of the fused availability used elsewhere.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (locationEngine != null) {

            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            notifyGpsStateChanged(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));

            checkLocationAvailability(new JSLocationAvailableCallback() {
                @Override
                public void onResult(boolean result) {
                }
            });
        }
    }
    /**
     * While locationEngine is set, updates go through this class's own requestLocationUpdates. The
     * fused-callback branch is reached only after onDestroy has cleared it.
     */
    public void startLocationUpdates()
    {
        // Start location and possibly compass updates
        if (checkLocationPermission()) {
            if(locationEngine != null){
                locationEngine.requestLocationUpdates(locationEngineRequest, locationEngineCallback, Looper.getMainLooper());
            }
            else {

                if (locationUpdateCallback == null) {
                    locationUpdateCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(@NonNull LocationResult locationResult) {
                            super.onLocationResult(locationResult);

                            // This branch hands each result straight to the delegates and does not
                            // update lastLocation, unlike the engine callback.
                            for (int i = 0; i < onLocationChangedDelegates.size(); i++) {
                                onLocationChangedDelegates.get(i).onLocationChanged(locationResult.getLastLocation());
                            }
                        }

                        @Override
                        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                            super.onLocationAvailability(locationAvailability);
                        }
                    };
                }

                fusedLocationClient.requestLocationUpdates(locationUpdateRequest, locationUpdateCallback, Looper.getMainLooper());
            }
        }

        // The compass listener is attached even when location permission is missing, so headings
        // can flow without location fixes.
        if(compassEngine != null){
            compassEngine.addCompassListener(compassListener);
        }

        Timber.e("COMPASS: %s", compassEngine);
    }
    /**
     * Mirrors the branch choice of startLocationUpdates, so it must run while locationEngine still
     * has the value it had when updates started.
     */
    public void removeLocationUpdates()
    {
        if(locationEngine == null){
            fusedLocationClient.removeLocationUpdates(locationUpdateCallback);
        }
        else{
            locationEngine.removeLocationUpdates(locationEngineCallback);
        }

        if(compassEngine != null){
            compassEngine.removeCompassListener(compassListener);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this.activity, location -> {
                    callback.onSuccess(LocationEngineResult.create(location));
                }).addOnFailureListener(this.activity, callback::onFailure);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull LocationEngineCallback<LocationEngineResult> callback, @Nullable Looper looper) throws SecurityException {
        // One listener is kept per engine callback. Repeated requests with the same callback reuse
        // that listener, so removeLocationUpdates can later find and unregister the exact object
        // that was registered.
        com.google.android.gms.location.LocationListener listener = engineListeners.get(callback);
        if (listener == null) {
            listener = location -> callback.onSuccess(LocationEngineResult.create(location));
            engineListeners.put(callback, listener);
        }
        // Maps the engine request onto a fused request: interval, displacement as minimum
        // distance, fastest interval as minimum interval and max wait time as maximum delay.
        // Priority is always high accuracy.
        fusedLocationClient.requestLocationUpdates(new com.google.android.gms.location.LocationRequest.Builder(request.getInterval())
                .setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMinUpdateDistanceMeters(request.getDisplacement())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setMaxUpdateDelayMillis(request.getMaxWaitTime())
                .build()
                , listener, looper);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull PendingIntent pendingIntent) throws SecurityException {
        // Same mapping as the callback variant, but updates are delivered to the pending intent
        // and no listener is stored.
        fusedLocationClient.requestLocationUpdates(new com.google.android.gms.location.LocationRequest.Builder(request.getInterval())
                .setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMinUpdateDistanceMeters(request.getDisplacement())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setMaxUpdateDelayMillis(request.getMaxWaitTime())
                .build()
                , pendingIntent);
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        // A callback that was never registered, or was already removed, finds no listener, and the
        // call then does nothing.
        com.google.android.gms.location.LocationListener listener = engineListeners.remove(callback);
        if (listener != null) {
            fusedLocationClient.removeLocationUpdates(listener);
        }
    }

    @Override
    public void removeLocationUpdates(@NonNull PendingIntent pendingIntent) {
        fusedLocationClient.removeLocationUpdates(pendingIntent);
    }




    /**
     * Runs on the caller's thread, one delegate after another, in the order they were added.
     */
    public void notifyGpsStateChanged(boolean enabled)
    {
        for (OnGpsStateChangedDelegate listener : onGpsStateChangedDelegates) {
            listener.onGpsStateChanged(enabled);
        }
    }

    /**
     * location may be null, for example when permissionResult runs before any fix is cached.
     */
    public void notifyLocationChanged(Location location)
    {
        for (OnLocationChangedDelegate listener : onLocationChangedDelegates) {
            listener.onLocationChanged(location);
        }
    }

    public void notifyBearingStateChanged(float heading)
    {
        for (OnBearingChangedDelegate listener : onBearingChangedDelegates) {
            listener.onBearingChanged(heading);
        }
    }

    public Location getLastLocation()
    {
        return lastLocation;
    }

    public float getLastBearing()
    {
        return lastBearing;
    }

    /**
     * The delegate is added only after the availability check answers, and it first gets that
     * answer. If the activity is gone the check never answers and the delegate is never added.
     */
    public void addOnGpsStateChangedDelegate(final OnGpsStateChangedDelegate listener)
    {
        if(listener == null)
            return;

        checkLocationAvailability(new JSLocationAvailableCallback() {
            @Override
            public void onResult(boolean result) {
                listener.onGpsStateChanged(result);
                onGpsStateChangedDelegates.add(listener);

            }
        });

    }
    public void removeOnGpsStateChangedDelegate(OnGpsStateChangedDelegate listener)
    {
        onGpsStateChangedDelegates.remove(listener);
    }
    public void removeOnGpsStateChangedDelegates()
    {
        onGpsStateChangedDelegates.clear();
    }
    /**
     * The delegate gets the cached location, possibly null, before it joins the list, so it never
     * waits for the next fix to learn the current one.
     */
    public void addOnLocationChangedDelegate(OnLocationChangedDelegate listener)
    {
        if(listener == null)
            return;

        listener.onLocationChanged(getLastLocation());
        onLocationChangedDelegates.add(listener);
    }
    public void removeOnLocationUpdatedDelegate(OnLocationChangedDelegate listener)
    {
        onLocationChangedDelegates.remove(listener);
    }
    public void removeOnLocationUpdatedDelegates()
    {
        onLocationChangedDelegates.clear();
    }

    /**
     * The delegate is handed the cached heading, 0 before any compass reading, and then added to
     * the list.
     */
    public void addOnBearingChangedDelegate(final OnBearingChangedDelegate listener)
    {
        if(listener == null)
            return;

        listener.onBearingChanged(getLastBearing());
        onBearingChangedDelegates.add(listener);
    }
    public void removeOnBearingChangedDelegate(OnBearingChangedDelegate listener)
    {
        onBearingChangedDelegates.remove(listener);
    }
    public void removeOnBearingChangedDelegates()
    {
        onBearingChangedDelegates.clear();
    }
}
