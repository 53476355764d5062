// Stand-in for the navigation SDK: follows a route with the location engine's fixes; reports progress, due instructions, off-route.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback;
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest;
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.models.BannerInstructions;
import com.mapbox.services.android.navigation.v5.models.BannerText;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.models.VoiceInstructions;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.snap.Snap;
import com.mapbox.services.android.navigation.v5.snap.SnapToRoute;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Computes progress on the main thread with no foreground service or notification; the SDK's
 * navigation runs in a bound service that computes progress on a worker thread.
 */
public class MapboxNavigation {
    /** A fix farther than this from the route (or than its accuracy, when larger) is off the route. */
    private static final double OFF_ROUTE_RADIUS = 50;

    private final MapboxNavigationOptions options;
    private final List<ProgressChangeListener> progressChangeListeners = new CopyOnWriteArrayList<>();
    private final List<MilestoneEventListener> milestoneEventListeners = new CopyOnWriteArrayList<>();
    private final List<OffRouteListener> offRouteListeners = new CopyOnWriteArrayList<>();
    private final List<NavigationEventListener> navigationEventListeners = new CopyOnWriteArrayList<>();
    private final Set<String> firedMilestones = new HashSet<>();
    private final LocationEngineCallback<LocationEngineResult> locationCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) {
                onLocation(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };
    private final LocationEngine locationEngine;
    /**
     * Null until set, so NavigationCamera gets no zoom or tilt; the SDK starts with a
     * SimpleCamera.
     */
    private Camera cameraEngine;
    private Snap snapEngine = new SnapToRoute();
    private DirectionsRoute route;
    private RouteGeometry geometry;
    private int legIndex;
    private String currentStepKey;
    private boolean running;
    private Location offRouteStart;
    private double lastOffRouteDistance;
    private boolean offRouteReported;

    public MapboxNavigation(Context context, MapboxNavigationOptions options) {
        this.options = options;
        // Always the GPS-based engine, with no setter; the SDK picks the best engine available and
        // lets callers replace it with setLocationEngine.
        this.locationEngine = new AndroidLocationEngine(context.getApplicationContext());
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    public Camera getCameraEngine() {
        return cameraEngine;
    }

    public void setCameraEngine(Camera cameraEngine) {
        this.cameraEngine = cameraEngine;
    }

    public Snap getSnapEngine() {
        return snapEngine;
    }

    public void setSnapEngine(Snap snapEngine) {
        this.snapEngine = snapEngine;
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.add(listener);
    }

    public void removeProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.remove(listener);
    }

    public void addMilestoneEventListener(MilestoneEventListener listener) {
        milestoneEventListeners.add(listener);
    }

    public void removeMilestoneEventListener(MilestoneEventListener listener) {
        milestoneEventListeners.remove(listener);
    }

    public void addOffRouteListener(OffRouteListener listener) {
        offRouteListeners.add(listener);
    }

    public void removeOffRouteListener(OffRouteListener listener) {
        offRouteListeners.remove(listener);
    }

    public void addNavigationEventListener(NavigationEventListener listener) {
        navigationEventListeners.add(listener);
    }

    /** Follows the given route from its start; a running navigation switches to it in place. */
    public void startNavigation(DirectionsRoute route) {
        this.route = route;
        geometry = new RouteGeometry(route);
        legIndex = 0;
        currentStepKey = null;
        firedMilestones.clear();
        offRouteStart = null;
        offRouteReported = false;
        if (!running) {
            running = true;
            requestUpdates();
            for (NavigationEventListener listener : navigationEventListeners) {
                listener.onRunning(true);
            }
        }
    }

    public void stopNavigation() {
        route = null;
        geometry = null;
        if (running) {
            running = false;
            locationEngine.removeLocationUpdates(locationCallback);
            for (NavigationEventListener listener : navigationEventListeners) {
                listener.onRunning(false);
            }
        }
    }

    public void onDestroy() {
        stopNavigation();
        progressChangeListeners.clear();
        milestoneEventListeners.clear();
        offRouteListeners.clear();
        navigationEventListeners.clear();
    }

    @SuppressWarnings("MissingPermission")
    private void requestUpdates() {
        locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(1000).build(), locationCallback, Looper.getMainLooper());
    }

    private void onLocation(Location location) {
        if (route == null || geometry.legCount() == 0) {
            return;
        }
        RouteGeometry.Position position = geometry.nearest(location.getLatitude(), location.getLongitude(), legIndex);
        if (position == null) {
            return;
        }
        legIndex = position.leg;
        RouteProgress progress = new RouteProgress(route, geometry, position);
        boolean offRoute = checkOffRoute(location, position.distance);
        Location snapped = offRoute ? location : snapEngine.getSnappedLocation(location, progress);
        for (ProgressChangeListener listener : progressChangeListeners) {
            listener.onProgressChange(snapped, progress);
        }
        if (!offRoute && route != null) {
            checkMilestones(progress);
        }
    }

    /**
     * Off the route once a fix lies beyond the radius and the user has since moved the options' distance,
     * the shorter one when moving away from the route. Reported once until back on the route.
     */
    private boolean checkOffRoute(Location location, double distance) {
        if (distance <= Math.max(OFF_ROUTE_RADIUS, location.getAccuracy())) {
            offRouteStart = null;
            offRouteReported = false;
            return false;
        }
        if (offRouteStart == null) {
            offRouteStart = location;
            lastOffRouteDistance = distance;
            return true;
        }
        double needed = distance > lastOffRouteDistance
                ? options.offRouteMinimumDistanceMetersBeforeWrongDirection()
                : options.offRouteMinimumDistanceMetersBeforeRightDirection();
        lastOffRouteDistance = distance;
        if (!offRouteReported && location.distanceTo(offRouteStart) >= needed) {
            offRouteReported = true;
            for (OffRouteListener listener : offRouteListeners) {
                listener.userOffRoute(location);
            }
        }
        return true;
    }

    /**
     * Fires the step's voice and banner instructions whose distance before the step end has been reached,
     * the nearest one when several were passed at once. A step without banners gets one on entry, naming
     * the next step.
     */
    private void checkMilestones(RouteProgress progress) {
        LegStep step = progress.currentLegProgress().currentStep();
        if (step == null) {
            return;
        }
        String stepKey = progress.legIndex() + ":" + progress.currentLegProgress().stepIndex();
        double remaining = progress.currentLegProgress().currentStepProgress().distanceRemaining();
        boolean entered = !stepKey.equals(currentStepKey);
        currentStepKey = stepKey;

        VoiceInstructions voice = null;
        if (step.voiceInstructions() != null) {
            for (int i = 0; i < step.voiceInstructions().size(); i++) {
                VoiceInstructions candidate = step.voiceInstructions().get(i);
                if (due(candidate.distanceAlongGeometry(), remaining, stepKey + ":v" + i)
                        && (voice == null || candidate.distanceAlongGeometry() < voice.distanceAlongGeometry())) {
                    voice = candidate;
                }
            }
        }
        BannerInstructions banner = null;
        if (step.bannerInstructions() != null && !step.bannerInstructions().isEmpty()) {
            for (int i = 0; i < step.bannerInstructions().size(); i++) {
                BannerInstructions candidate = step.bannerInstructions().get(i);
                if (due(candidate.distanceAlongGeometry(), remaining, stepKey + ":b" + i)
                        && (banner == null || candidate.distanceAlongGeometry() < banner.distanceAlongGeometry())) {
                    banner = candidate;
                }
            }
        } else if (entered) {
            // Made up here from the next step's maneuver or name; the SDK fires no banner
            // milestone for a step without banner instructions.
            banner = new BannerInstructions(remaining, new BannerText(nextStepText(progress)));
        }
        if (banner != null) {
            fire(progress, banner.primary() != null ? banner.primary().text() : null, new BannerInstructionMilestone(banner));
        }
        if (voice != null) {
            fire(progress, voice.announcement(), new VoiceInstructionMilestone(voice.announcement()));
        }
    }

    private boolean due(Double distanceAlongGeometry, double remaining, String key) {
        return distanceAlongGeometry != null && remaining <= distanceAlongGeometry && firedMilestones.add(key);
    }

    private static String nextStepText(RouteProgress progress) {
        LegStep next = progress.currentLegProgress().upComingStep();
        if (next == null) {
            return "";
        }
        if (next.maneuver() != null && next.maneuver().instruction() != null) {
            return next.maneuver().instruction();
        }
        if (next.name() != null && !next.name().trim().isEmpty()) {
            return next.name();
        }
        return next.maneuver() != null ? (next.maneuver().type() + " " + next.maneuver().modifier()).replace(" null", "") : "";
    }

    private void fire(RouteProgress progress, String instruction, Milestone milestone) {
        for (MilestoneEventListener listener : milestoneEventListeners) {
            listener.onMilestoneEvent(progress, instruction, milestone);
        }
    }
}
