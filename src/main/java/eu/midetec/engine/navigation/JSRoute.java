package eu.midetec.engine.navigation;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Point;

import eu.midetec.engine.api.JSAPIConfigManager;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSAPIRoute;
import eu.midetec.engine.api.JSAPIRouteItem;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.location.JSLocationManager;
import eu.midetec.engine.utils.AppVariableKt;
import eu.midetec.engine.utils.JsonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * This class is a local representation of route.
 * The only things that matter here are JsonObject and methods to work with it.
 * All route edits are only in this class without directly communicating with server.
 */
@SuppressWarnings("SameParameterValue")
public class JSRoute extends JSJsonItem implements JSLocationManager.OnLocationChangedDelegate {
    /**
     * API item of each route which represents each route and it's legs.
     * Changes are announced to {@link OnRouteApiItemChangedDelegate} listeners.
     */
    public JSAPIRouteItem routeApiItem;

    /**
     * Additional route options.
     */
    private Map<String, String> routeOptions = new HashMap<>();
    /**
     * Points used by the last request.
     */
    private ArrayList<Point> points = new ArrayList<>();

    /**
     * Current route mode.
     */
    public String mode = AppVariableKt.getModeRoute();

    public JSRoute(JsonObject jsonObject) {
        super(jsonObject);
        setJsonObject(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);

        this.name = JsonUtils.getString(this.jsonObject, KEY_NAME);
        // Reset before buildWaypointsList so every loaded leg starts on path 0.
        this.selectedPath = 0;

        //Load waypoints from JSON object
        this.waypoints = JsonUtils.getJsonArray(this.jsonObject, KEY_WAYPOINTS);
        if (this.waypoints == null) {
            this.waypoints = new JsonArray();
        }
        this.waypointsList = buildWaypointsList();

        //Create an empty API object
        this.routeAPI = new JSAPIRoute();
        this.routeApiItem = null;

        //Reset API item request delays
        this.currentLocationRouteRequestLastTime = 0;
        this.currentLocationRouteRequestDelay = -1;

        //Create delegate lists
        this.onWaypointAddedDelegates = new CopyOnWriteArrayList<>();
        this.onWaypointReplacedDelegates = new CopyOnWriteArrayList<>();
        this.onWaypointRemovedDelegates = new CopyOnWriteArrayList<>();
        this.onWaypointSwappedDelegates = new CopyOnWriteArrayList<>();
        this.onRouteApiItemChangedDelegates = new CopyOnWriteArrayList<>();

        //Apply route API item to waypoint points and meter/minutes distances
        setRouteApiItem(new JSAPIRouteItem(JsonUtils.getJsonObject(this.jsonObject, KEY_ROUTE_API_ITEM)));
    }

    /**
     * Store route name.
     */
    public String name;

    /**
     * A JSON array with Leg objects.
     */
    public JsonArray waypoints;

    /**
     * Waypoints in a simple ArrayList.
     */
    private ArrayList<JSRoute.Leg> waypointsList;

    private ArrayList<Leg> buildWaypointsList() {
        ArrayList<Leg> waypointsListTemp = new ArrayList<>();
        for (int i = 0; i < this.waypoints.size(); i++) {
            Leg leg = new Leg(this.waypoints.get(i).getAsJsonObject());
            leg.selectedPath = selectedPath;
            waypointsListTemp.add(leg);
        }
        return waypointsListTemp;
    }

    /**
     * Route API client.
     */
    public JSAPIRoute routeAPI;

    /**
     * Default max waypoint count (including CURRENT_LOCATION).
     */
    public static final int DEFAULT_MAX_WAYPOINTS = 50;

    /**
     * Current max waypoint count (including CURRENT_LOCATION).
     */
    public static int maxWaypoints = DEFAULT_MAX_WAYPOINTS;

    /**
     * Source-only constants returned by addWaypoint and replaceWaypoint.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EC_AddWaypoint {
        int OK = 0;
        int FULL = 1;
        int DUPLICATE = 2;
    }

    /**
     * Current selected path.
     */
    public int selectedPath;

    public static final String KEY_NAME = "name";
    public static final String KEY_WAYPOINTS = "waypoints";
    public static final String KEY_ROUTE_API_ITEM = "route_api";
    public static final String KEY_LEGS = "legs";
    public static final String KEY_PATHS = "routes";
    public static final String WAYPOINT_CURRENT_LOCATION = "CURRENT_LOCATION";

    /**
     * Failure code: routing service request failed.
     */
    public static final int FAILURE_CODE_REQUEST_NOSERVICE = 0;

    /**
     * Failure code: a waypoint location is not available.
     */
    public static final int FAILURE_CODE_REQUEST_NOLOCATION = 1;

    /**
     * Mode: walking.
     */
    public static final String MODE_WALKING = "walking";

    /**
     * Mode: cycling.
     */
    public static final String MODE_CYCLING = "cycling";

    /**
     * Mode: driving.
     */
    public static final String MODE_DRIVING = "driving";

    /**
     * Mode: cargo.
     */
    public static final String MODE_CARGO = "cargo";

    /**
     * Sets new route name.
     *
     * @param name name to set to the route
     */
    public void setName(String name) {
        this.name = name;
        // Written to the JSON as well, so the name survives a reload of the JSON object.
        this.jsonObject.addProperty(KEY_NAME, this.name);
    }

    /**
     * Sets new selected path and applies it to all legs.
     *
     * @param selectedPath selected path
     */
    public void setSelectedPath(int selectedPath) {
        // Writes the path into every leg's JSON as well as the route field.
        this.selectedPath = selectedPath;
        for (int i = 0; i < this.waypointsList.size(); i++) {
            this.waypointsList.get(i).setSelectedPath(selectedPath);
        }
    }

    /**
     * @param leg route to add in waypoints.
     *
     * @return AddWaypoint error code according to constants in this class, such as {@link EC_AddWaypoint#OK}
     */
    @EC_AddWaypoint
    public int addWaypoint(Leg leg) {
        // The limit counts all waypoints, including not-included ones and the current location.
        // maxWaypoints is static, so changing it affects every route.
        if (this.waypointsList.size() >= maxWaypoints) {
            return EC_AddWaypoint.FULL;
        }
        // Only the last waypoint is compared. Leg.equals matches on coordinates alone, so the same
        // point under another name is still DUPLICATE.
        if (this.waypointsList.size() > 0) {
            Leg prevLeg = this.waypointsList.get(this.waypointsList.size() - 1);
            if (prevLeg != null && prevLeg.equals(leg)) {
                return EC_AddWaypoint.DUPLICATE;
            }
        }

        //Apply data to waypoints array
        this.waypoints.add(leg.getJsonObject());
        this.jsonObject.add(KEY_WAYPOINTS, waypoints);
        this.waypointsList.add(leg);

        //Apply data to API item
        setRouteApiItem(null);

        //Announce callbacks
        for (OnWaypointAddedDelegate delegate : onWaypointAddedDelegates) {
            delegate.onWaypointAdded(this, leg);
        }
        return EC_AddWaypoint.OK;
    }

    /**
     * Replaces old waypoint in given position with a new leg.
     *
     * @param position position to place new waypoint to
     * @param leg      new route to place a new waypoint of
     *
     * @return AddWaypoint error code according to constants in this class, such as {@link EC_AddWaypoint#OK}
     */
    @EC_AddWaypoint
    public int replaceWaypoint(int position, Leg leg) {
        //Check waypoint leg at position - 1
        if (position > 0) {
            Leg prevLeg = this.waypointsList.get(position - 1);
            if (prevLeg != null && prevLeg.equals(leg)) {
                return EC_AddWaypoint.DUPLICATE;
            }
        }

        //Check waypoint leg at position + 1
        if (position < this.waypointsList.size() - 1) {
            Leg nextLeg = this.waypointsList.get(position + 1);
            if (nextLeg != null && nextLeg.equals(leg)) {
                return EC_AddWaypoint.DUPLICATE;
            }
        }

        //Apply data to waypoints array
        this.waypoints.set(position, leg.getJsonObject());
        this.jsonObject.add(KEY_WAYPOINTS, waypoints);
        this.waypointsList.set(position, leg);

        //Apply data to API item
        setRouteApiItem(null);

        //Announce callbacks
        for (OnWaypointReplacedDelegate delegate : onWaypointReplacedDelegates) {
            delegate.onWaypointReplaced(this, position, leg);
        }
        return EC_AddWaypoint.OK;
    }

    /**
     * Removes waypoint from given position.
     *
     * @param position Postion to remove leg from.
     * @param soft     If set to true, clears the route API item
     */
    public void removeWaypoint(int position, boolean soft) {
        // The current-location waypoint is never removed by this method. The position must be in
        // range, because getWaypoint returns null outside it.
        if (getWaypoint(position).isCurrentLocation()) {
            return;
        }

        //Apply data to waypoints array
        this.waypoints.remove(position);
        this.jsonObject.add(KEY_WAYPOINTS, waypoints);
        this.waypointsList.remove(position);

        //Apply data to API item
        if (soft) {
            setRouteApiItem(null);
        }

        //Announce callbacks
        for (OnWaypointRemovedDelegate delegate : onWaypointRemovedDelegates) {
            delegate.onWaypointRemoved(this, position);
        }
    }

    /**
     * Removes waypoint from given position.
     *
     * @param position Postion to remove leg from.
     */
    public void removeWaypoint(int position) {
        removeWaypoint(position, true);
    }

    /**
     * Swaps 2 waypoints around.
     *
     * @param position1 waypoint position
     * @param position2 waypoint position
     */
    public void swapWaypoints(int position1, int position2) {
        // getWaypoints returns the internal list, so the swap happens in place. setWaypoints then
        // rebuilds the JSON and clears the API item.
        ArrayList<Leg> legs = this.getWaypoints();
        Collections.swap(legs, position1, position2);
        this.setWaypoints(legs);

        //Announce callbacks
        for (OnWaypointSwappedDelegate delegate : onWaypointSwappedDelegates) {
            delegate.onWaypointSwapped(this, position1, position2);
        }
    }

    /**
     * Sets all waypoints at once.
     *
     * @param waypoints waypoints
     */
    public void setWaypoints(ArrayList<JSRoute.Leg> waypoints) {
        setWaypoints(waypoints, true);
    }

    /**
     * Sets all waypoints at once.
     *
     * @param waypoints waypoints
     * @param soft      if true, clears the route API item
     */
    private void setWaypoints(ArrayList<JSRoute.Leg> waypoints, boolean soft) {
        this.waypoints = new JsonArray();
        if (waypoints != null) {
            for (Leg leg : waypoints) {
                this.waypoints.add(leg.getJsonObject());
            }
        }
        this.jsonObject.add(KEY_WAYPOINTS, this.waypoints);
        this.waypointsList = waypoints;

        //Apply data to API item
        if (soft) {
            setRouteApiItem(null);
        }
    }

    /**
     * Gets waypoint leg at given position.
     *
     * @param position leg position
     *
     * @return Waypoint at given position, null if not found.
     */
    public Leg getWaypoint(int position) {
        Leg wp;
        try {
            wp = this.waypointsList.get(position);
        } catch (IndexOutOfBoundsException e) {
            //Do nothing, waypoint implicitly is null
            wp = null;
        }
        return wp;
    }

    /**
     * @return All waypoints
     */
    public ArrayList<Leg> getWaypoints() {
        return this.waypointsList;
    }

    /**
     * Returns an array of included waypoints.
     *
     * @return waypoints
     */
    public ArrayList<Leg> getIncludedWaypoints() {
        ArrayList<Leg> arrayList = new ArrayList<>();
        for (Leg leg : this.waypointsList) {
            if (!leg.isNotIncluded) {
                arrayList.add(leg);
            }
        }
        return arrayList;
    }

    /**
     * Gets an amount of waypoints that are included.
     *
     * @param nCurrentLocationCount if true, current location waypoints are not counted
     *
     * @return included waypoint count
     */
    public int getIncludedWaypointsCount(boolean nCurrentLocationCount) {
        ArrayList<Leg> arrayList = getIncludedWaypoints();
        if (nCurrentLocationCount) {
            int i = 0;
            for (Leg leg : arrayList) {
                if (!leg.isCurrentLocation()) {
                    i++;
                }
            }
            return i;
        }
        return arrayList.size();
    }

    /**
     * Requests server for current route.
     * If the current location is required but not yet known, the request is retried later.
     */
    public void request() {
        //If current location is required, but is not provided, retry after a short delay
        if (this.currentLocationPoint == null && this.isCurrentLocationIncluded()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    request();
                }
            }, 300);
        } else {
            //Current location is not required or is available, execute route request
            request(false);
        }
    }

    public ArrayList<Point> getCurrentPoints() {
        return points;
    }

    /**
     * Request current route and apply the received API item.
     *
     * @param isPeriodicLocationUpdate true if this request is called from onLocationChanged event
     */
    private void request(boolean isPeriodicLocationUpdate) {
        //Clear points
        points.clear();
        // The size check counts every waypoint, included or not. Points are already cleared at
        // this point, so getCurrentPoints is empty after an early return.
        if (waypointsList.size() < 2) {
            //Route must have at least 2 points in order to request
            return;
        }
        // Iterates over an array copy, so listeners that change the list during the loop do not
        // affect this pass.
        for (Leg leg : waypointsList.toArray(new Leg[0])) {
            if (leg.isNotIncluded) {
                continue;
            }
            // A current-location leg uses the last device location, while other legs use their
            // stored coordinates. One missing point aborts the whole request with
            // FAILURE_CODE_REQUEST_NOLOCATION.
            Point point = leg.isCurrentLocation() ? this.currentLocationPoint : leg.getPoint();
            Timber.e("WAYPOINT IS: " + point + " | " + leg.name);
            if (point == null) {
                //Failed to retrieve route points, clean API item
                setRouteApiItem(null);
                for (OnRouteApiItemChangedDelegate delegate : onRouteApiItemChangedDelegates) {
                    delegate.onFailure(this, isPeriodicLocationUpdate, JSRoute.FAILURE_CODE_REQUEST_NOLOCATION);
                }
                return;
            }
            points.add(point);
        }
        //Update last request time
        this.currentLocationRouteRequestLastTime = System.currentTimeMillis();
        routeAPI.tryToSetConfigItem(JSAPIConfigManager.getConfig("routesWithModes"));
        // Cycling is sent to the service as walking. The routeOptions field is sent in every mode;
        // only getRouteOptions hides it outside cargo.
        routeAPI.request(
                mode.equals(JSRoute.MODE_CYCLING) ? JSRoute.MODE_WALKING : mode,
                points,
                this.routeOptions,
                new JSAPIDelegate() {
                    @Override
                    public void onResponse(JSJsonItem jsonItem) {
                        // Runs when the response arrives. If waypoints changed in the meantime,
                        // the request was cancelled through setRouteApiItem(null).
                        setRouteApiItem(new JSAPIRouteItem(jsonItem.getJsonObject()), isPeriodicLocationUpdate);
                    }

                    @Override
                    public void onFailure() {
                        setRouteApiItem(null);
                        for (OnRouteApiItemChangedDelegate delegate : onRouteApiItemChangedDelegates) {
                            delegate.onFailure(JSRoute.this, isPeriodicLocationUpdate, JSRoute.FAILURE_CODE_REQUEST_NOSERVICE);
                        }
                    }
                });
    }

    /**
     * Set routePoints without calling routeApi.
     */
    public void requestWithoutBuildRoute() {
        //Clear current route points
        this.points.clear();
        if (this.waypointsList.size() < 2) {
            //Route must have at least 2 points in order to request
            return;
        }
        for (Leg leg : this.waypointsList) {
            if (leg.isNotIncluded) {
                continue;
            }
            Point point = leg.isCurrentLocation() ? this.currentLocationPoint : leg.getPoint();
            Timber.e("WAYPOINT IS: (WithoutBuildRoute) " + point + " | " + leg.name);
            if (point == null) {
                //Failed to retrieve route points, clean API item
                setRouteApiItem(null);
                for (OnRouteApiItemChangedDelegate delegate : this.onRouteApiItemChangedDelegates) {
                    delegate.onFailure(this, false, JSRoute.FAILURE_CODE_REQUEST_NOLOCATION);
                }
                return;
            }
            this.points.add(point);
        }
    }

    /**
     * Sets transient API item.
     *
     * @param apiItem API item to set, null cancels the current request and clears the item
     */
    public void setRouteApiItem(JSAPIRouteItem apiItem) {
        setRouteApiItem(apiItem, false);
    }

    /**
     * @return true if included waypoints have current location included
     */
    public boolean isCurrentLocationIncluded() {
        for (Leg leg : getIncludedWaypoints()) {
            if (leg.isCurrentLocation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets transient API item.
     *
     * @param apiItem                  API item to set, null cancels the current request
     * @param isPeriodicLocationUpdate true if this request is called from onLocationChanged event
     */
    private void setRouteApiItem(JSAPIRouteItem apiItem, boolean isPeriodicLocationUpdate) {
        if (apiItem == null) {
            //Cancel current task if cleaning encountered
            this.routeAPI.cancel();
        }
        //Apply new API item
        this.routeApiItem = apiItem;
        this.applyRouteApiItem();

        for (OnRouteApiItemChangedDelegate delegate : onRouteApiItemChangedDelegates) {
            delegate.onRouteApiItemChanged(this, isPeriodicLocationUpdate);
        }
    }

    /**
     * Applies route API item data to waypoints and legs, merging all paths together.
     */
    private void applyRouteApiItem() {
        if (this.routeApiItem == null || this.routeApiItem.getPaths().size() == 0) {
            //No paths available, clean all values
            int includedSequence = 0;
            for (int i = 0; i < this.waypointsList.size(); i++) {
                JSRoute.Leg leg = this.waypointsList.get(i);
                if (leg.isNotIncluded) {
                    //Not included legs have no included sequence
                    leg.setIncludedSequence(-1);
                } else {
                    leg.setIncludedSequence(includedSequence);
                    includedSequence++;
                }
                Timber.e("SET TO: " + leg.name + " INCLUDE SEQ: " + leg.includedSequence);
                leg.setWaypointApiItem(null);
                leg.setSequence(i);
                leg.setTotalMeters(new int[0]);
                leg.setTotalMinutes(new int[0]);
                leg.setMeters(new int[0]);
                leg.setMinutes(new int[0]);
            }
            // soft=false is required here. With soft=true, setWaypoints would call
            // setRouteApiItem(null), which calls back into this method and never ends.
            this.setWaypoints(this.waypointsList, false);
            return;
        }
        //Prepare meters and minutes arrays
        int[] totalMeters = new int[this.routeApiItem.pathsList.size()];
        int[] totalMinutes = new int[this.routeApiItem.pathsList.size()];
        int[] meters = new int[this.routeApiItem.pathsList.size()];
        int[] minutes = new int[this.routeApiItem.pathsList.size()];

        //Add meters and minutes
        int sequence = 0;
        int includedSequence = 0;
        for (int i = 0; i < this.waypointsList.size(); i++) {
            //Process indexes
            if (this.waypointsList.get(i).isNotIncluded) {
                this.waypointsList.get(i).setIncludedSequence(-1);
                // Skipped legs keep their previous sequence, meters and minutes; only the included
                // sequence is reset.
                continue;
            }

            // Path leg k-1 is the leg arriving at included waypoint k. Each path must therefore
            // hold at least one leg fewer than the included waypoints, or get(sequence - 1)
            // throws. Example with path legs of 1200 m and 800 m: waypoint 0 gets 0/0, waypoint 1
            // gets 1200/1200, waypoint 2 gets 800/2000 (meters/total).
            for (int index = 0; index < this.routeApiItem.pathsList.size(); index++) {
                //Initially set only sequence 0 metres to 0
                if (sequence == 0) {
                    totalMeters[index] = 0;
                    totalMinutes[index] = 0;
                }

                //Update meters and minutes
                meters[index] = (sequence == 0) ? 0 : ((JSAPIRouteItem.Leg) this.routeApiItem.pathsList.get(index).getLegs().get(sequence - 1)).getMeters();
                minutes[index] = (sequence == 0) ? 0 : ((JSAPIRouteItem.Leg) this.routeApiItem.pathsList.get(index).getLegs().get(sequence - 1)).getMinutes();
                totalMeters[index] += meters[index];
                totalMinutes[index] += minutes[index];
            }
            //Assign meters and minutes values to the leg (copies, as the arrays keep accumulating)
            this.waypointsList.get(i).setSequence(sequence);
            this.waypointsList.get(i).setIncludedSequence(includedSequence);
            // Clones are required because the same four arrays keep accumulating for the following
            // waypoints. Sharing them would leave every leg with the last totals.
            this.waypointsList.get(i).setTotalMeters(totalMeters.clone());
            this.waypointsList.get(i).setTotalMinutes(totalMinutes.clone());
            this.waypointsList.get(i).setMeters(meters.clone());
            this.waypointsList.get(i).setMinutes(minutes.clone());
            this.waypointsList.get(i).setSelectedPath(selectedPath);

            //Update sequences
            sequence++;
            includedSequence++;
        }
        // Serializes the updated legs back into the JSON waypoints array without clearing the item
        // just applied.
        this.setWaypoints(this.waypointsList, false);
    }

    /**
     * Routes match on name and on each leg's name, coordinates and included sequence, in order.
     * Mode, options and selected path are ignored. The name must not be null.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        //Check if the passed object is the same as this
        if (!(obj instanceof JSRoute)) {
            //Nope
            return super.equals(obj);
        }

        JSRoute route = (JSRoute) obj;

        //Check names
        if (!route.name.equals(this.name)) {
            //Names are not the same, return false
            return false;
        }

        //Check if the passed object has waypoints as this
        ArrayList<Leg> waypointsListCheck = route.waypointsList;
        if (waypointsListCheck.size() != this.waypointsList.size()) {
            //Count is not the same, return false
            return false;
        }
        //Check each waypoint if they are the same
        for (int i = 0; i < waypointsListCheck.size(); i++) {
            Leg leg = waypointsListCheck.get(i);
            Leg legThis = this.waypointsList.get(i);
            if (!leg.name.equals(legThis.name) || !leg.getPoint().equals(legThis.getPoint()) || leg.includedSequence != legThis.includedSequence) {
                return false;
            }
        }

        //Everything seems fine, confirm routes are alike
        return true;
    }

    /**
     * Stores delegates listening for waypoint added event.
     */
    private CopyOnWriteArrayList<OnWaypointAddedDelegate> onWaypointAddedDelegates;

    /**
     * Stores delegates listening for waypoint replaced event.
     */
    private CopyOnWriteArrayList<OnWaypointReplacedDelegate> onWaypointReplacedDelegates;

    /**
     * Stores delegates listening for waypoint removed event.
     */
    private CopyOnWriteArrayList<OnWaypointRemovedDelegate> onWaypointRemovedDelegates;

    /**
     * Stores delegates listening for waypoint swapped event.
     */
    private CopyOnWriteArrayList<OnWaypointSwappedDelegate> onWaypointSwappedDelegates;

    @FunctionalInterface
    public interface OnWaypointAddedDelegate {
        void onWaypointAdded(JSRoute route, Leg leg);
    }

    public void addOnWaypointAddedDelegate(@Nullable OnWaypointAddedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        this.onWaypointAddedDelegates.add(delegate);
    }

    @FunctionalInterface
    public interface OnWaypointReplacedDelegate {
        void onWaypointReplaced(JSRoute route, int position, Leg leg);
    }

    public void addOnWaypointReplacedDelegate(@Nullable OnWaypointReplacedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        this.onWaypointReplacedDelegates.add(delegate);
    }

    public void removeOnWaypointAddedDelegate(@Nullable OnWaypointAddedDelegate delegate) {
        this.onWaypointAddedDelegates.remove(delegate);
    }

    public void removeOnWaypointAddedDelegates() {
        this.onWaypointAddedDelegates.clear();
    }

    @FunctionalInterface
    public interface OnWaypointRemovedDelegate {
        void onWaypointRemoved(JSRoute route, int position);
    }

    public void addOnWaypointRemovedDelegate(@Nullable OnWaypointRemovedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        this.onWaypointRemovedDelegates.add(delegate);
    }

    public void removeOnWaypointRemovedDelegate(@Nullable OnWaypointRemovedDelegate delegate) {
        this.onWaypointRemovedDelegates.remove(delegate);
    }

    public void removeOnWaypointRemovedDelegates() {
        this.onWaypointRemovedDelegates.clear();
    }

    @FunctionalInterface
    public interface OnWaypointSwappedDelegate {
        void onWaypointSwapped(JSRoute route, int position1, int position2);
    }

    public void addOnWaypointSwappedDelegate(@Nullable OnWaypointSwappedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        this.onWaypointSwappedDelegates.add(delegate);
    }

    public void removeOnWaypointSwappedDelegate(@Nullable OnWaypointSwappedDelegate delegate) {
        this.onWaypointSwappedDelegates.remove(delegate);
    }

    public void removeOnWaypointSwappedDelegates() {
        this.onWaypointSwappedDelegates.clear();
    }

    /**
     * Stores delegates listening for route API item changed event.
     */
    private CopyOnWriteArrayList<OnRouteApiItemChangedDelegate> onRouteApiItemChangedDelegates;

    public interface OnRouteApiItemChangedDelegate {
        /**
         * Fired when the route API item is changed.
         */
        void onRouteApiItemChanged(JSRoute route, boolean isPeriodicLocationUpdate);

        /**
         * Fired when a route request fails; failureCode is one of the FAILURE_CODE_* constants.
         */
        void onFailure(JSRoute route, boolean isPeriodicLocationUpdate, int failureCode);
    }

    /**
     * A new listener is called once with the current state before it is added, so it does not wait
     * for the next change.
     */
    public void addOnRouteApiItemChangedDelegate(@Nullable OnRouteApiItemChangedDelegate delegate) {
        if (delegate != null) {
            delegate.onRouteApiItemChanged(this, false);
            this.onRouteApiItemChangedDelegates.add(delegate);
        }
    }

    public void removeOnRouteApiItemChangedDelegate(@Nullable OnRouteApiItemChangedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        this.onRouteApiItemChangedDelegates.remove(delegate);
    }

    public void removeOnRouteApiItemChangedDelegates() {
        this.onRouteApiItemChangedDelegates.clear();
    }

    /**
     * Time, when was the last time route was requested.
     */
    public long currentLocationRouteRequestLastTime;

    /**
     * -1 means disabled
     * 0 means always
     * X means every X milliseconds
     */
    public int currentLocationRouteRequestDelay;

    /**
     * Current location point.
     */
    public Point currentLocationPoint;

    /**
     * On location changed listener.
     * Route is requested again every currentLocationRouteRequestDelay milliseconds while device location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        // A null location keeps the previous point but still runs the periodic check.
        if (location != null) {
            this.currentLocationPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        }
        // Periodic re-requests need all of the following. Delay is not -1. At least one request
        // has already been made. Strictly more than the delay has passed. More than 2 waypoints
        // are included. One of them is the current location. Example: delay 5000 with the last
        // request at t fires at t+5001 but not at t+5000.
        if (this.currentLocationRouteRequestDelay != -1
                && this.currentLocationRouteRequestLastTime != 0 //Requirement of delay after first request
                && System.currentTimeMillis() - this.currentLocationRouteRequestLastTime > this.currentLocationRouteRequestDelay
                && this.getIncludedWaypointsCount(false) > 2
                && this.isCurrentLocationIncluded()) {
            this.request(true);
        }
    }

    /**
     * Route Leg.
     * A single waypoint of the route.
     */
    public static class Leg extends JSJsonItem {
        public String name;
        public JsonArray point;
        private Point pointObj;
        public JsonObject waypointApiItem;
        public boolean isNotIncluded;
        public int sequence;
        public int includedSequence;
        public int[] totalMeters;
        public int[] totalMinutes;
        public int[] meters;
        public int[] minutes;
        public int selectedPath;

        /**
         * Constants.
         */
        public static final String KEY_NAME = "name";
        public static final String KEY_ROUTE_API_WAYPOINT_ITEM = "waypoint_api";
        public static final String KEY_POINT = "point";
        public static final String KEY_IS_NOT_INCLUDED = "is_not_included";
        public static final String KEY_SEQUENCE = "sequence";
        public static final String KEY_INCLUDED_SEQUENCE = "included_sequence";
        public static final String KEY_SELECTED_PATH = "selected_path";
        public static final String KEY_TOTAL_METERS = "total_meters";
        public static final String KEY_TOTAL_MINUTES = "total_minutes";
        public static final String KEY_METERS = "meters";
        public static final String KEY_MINUTES = "minutes";

        public Leg(JsonObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Builds a point object based on point JSON array from JSON object.
         *
         * @return point
         */
        private static Point buildPointObject(JsonArray point) {
            if (point.size() < 2) {
                return Point.fromLngLat(0.0, 0.0);
            }
            return Point.fromLngLat(point.get(0).getAsDouble(), point.get(1).getAsDouble());
        }

        /**
         * Loads data from given JSON object.
         *
         * @param jsonObject JSON object to load from
         */
        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);

            this.name = JsonUtils.getString(jsonObject, KEY_NAME);
            this.point = JsonUtils.getJsonArray(jsonObject, KEY_POINT);
            this.isNotIncluded = JsonUtils.getBoolean(jsonObject, KEY_IS_NOT_INCLUDED);
            this.waypointApiItem = JsonUtils.getJsonObject(jsonObject, KEY_ROUTE_API_WAYPOINT_ITEM);
            this.sequence = JsonUtils.getInt(jsonObject, KEY_SEQUENCE);
            this.includedSequence = JsonUtils.getInt(jsonObject, KEY_INCLUDED_SEQUENCE);
            this.selectedPath = JsonUtils.getInt(jsonObject, KEY_SELECTED_PATH);

            // Both arrays must be present or neither field is loaded; a fresh Leg then keeps null.
            // The minutes array must be at least as long as the meters array, whose length is used
            // for both.
            JsonArray totalMeters = JsonUtils.getJsonArray(jsonObject, KEY_TOTAL_METERS);
            JsonArray totalMinutes = JsonUtils.getJsonArray(jsonObject, KEY_TOTAL_MINUTES);
            if (totalMeters != null && totalMinutes != null) {
                this.totalMeters = new int[totalMeters.size()];
                this.totalMinutes = new int[totalMeters.size()];
                for (int i = 0; i < totalMeters.size(); i++) {
                    this.totalMeters[i] = totalMeters.get(i).getAsInt();
                    this.totalMinutes[i] = totalMinutes.get(i).getAsInt();
                }
            }

            JsonArray meters = JsonUtils.getJsonArray(jsonObject, KEY_METERS);
            JsonArray minutes = JsonUtils.getJsonArray(jsonObject, KEY_MINUTES);
            if (meters != null && minutes != null) {
                this.meters = new int[meters.size()];
                this.minutes = new int[meters.size()];
                for (int i = 0; i < meters.size(); i++) {
                    this.meters[i] = meters.get(i).getAsInt();
                    this.minutes[i] = minutes.get(i).getAsInt();
                }
            }

            if (this.point == null) {
                this.point = new JsonArray();
            }
            this.pointObj = buildPointObject(this.point);
        }

        /**
         * Sets new route name.
         *
         * @param name to set to the waypoint
         */
        public void setName(String name) {
            this.name = name;
            this.jsonObject.addProperty(KEY_NAME, this.name);
        }

        /**
         * @param point route to add in waypoints
         */
        public void setPoint(@Nullable Point point) {
            // A null point is stored as 0,0, so getPoint never returns null after this call.
            if (point == null) {
                point = Point.fromLngLat(0, 0);
            }
            this.point = new JsonArray();
            this.point.add(point.longitude());
            this.point.add(point.latitude());
            this.jsonObject.add(KEY_POINT, this.point);
            this.pointObj = point;
        }

        /**
         * Gets route point data.
         *
         * @return point
         */
        public Point getPoint() {
            return this.pointObj;
        }

        /**
         * Sets isNotIncluded.
         *
         * @param isNotIncluded isNotIncluded
         */
        public void setNotIncluded(boolean isNotIncluded) {
            this.isNotIncluded = isNotIncluded;
            this.jsonObject.addProperty(KEY_IS_NOT_INCLUDED, this.isNotIncluded);
        }

        /**
         * Sets waypoint API item data.
         *
         * @param leg route leg data
         */
        public void setWaypointApiItem(@Nullable Leg leg) {
            if (leg != null) {
                this.waypointApiItem = leg.getJsonObject();
            } else {
                this.waypointApiItem = null;
            }
            this.jsonObject.add(KEY_ROUTE_API_WAYPOINT_ITEM, this.waypointApiItem);
        }

        /**
         * Gets waypoint API item data.
         *
         * @return waypoint data
         */
        public Leg getWaypointApiItem() {
            // Builds a new Leg on every call, so changes to the result are not kept in this leg's
            // field.
            return new Leg(this.waypointApiItem);
        }

        /**
         * Sets all route sequence.
         *
         * @param sequence sequence
         */
        public void setSequence(int sequence) {
            this.sequence = sequence;
            this.jsonObject.addProperty(KEY_SEQUENCE, this.sequence);
        }

        /**
         * Sets included route sequence.
         *
         * @param includedSequence sequence
         */
        public void setIncludedSequence(int includedSequence) {
            this.includedSequence = includedSequence;
            this.jsonObject.addProperty(KEY_INCLUDED_SEQUENCE, this.includedSequence);
        }

        /**
         * Sets selective path.
         *
         * @param selectedPath selected path
         */
        public void setSelectedPath(int selectedPath) {
            this.selectedPath = selectedPath;
            this.jsonObject.addProperty(KEY_SELECTED_PATH, this.selectedPath);
        }

        /**
         * Sets total meters up to this leg, per path.
         *
         * @param totalMeters total meters
         */
        public void setTotalMeters(int[] totalMeters) {
            this.totalMeters = totalMeters;
            JsonArray array = new JsonArray();
            for (int i = 0; i < totalMeters.length; i++) {
                array.add(new JsonPrimitive(totalMeters[i]));
            }
            this.jsonObject.add(KEY_TOTAL_METERS, array);
        }

        /**
         * Sets total minutes up to this leg, per path.
         *
         * @param totalMinutes total minutes
         */
        public void setTotalMinutes(int[] totalMinutes) {
            this.totalMinutes = totalMinutes;
            JsonArray array = new JsonArray();
            for (int i = 0; i < totalMinutes.length; i++) {
                array.add(new JsonPrimitive(totalMinutes[i]));
            }
            this.jsonObject.add(KEY_TOTAL_MINUTES, array);
        }

        /**
         * Sets meters of this leg, per path.
         *
         * @param meters meters
         */
        public void setMeters(int[] meters) {
            this.meters = meters;
            JsonArray array = new JsonArray();
            for (int i = 0; i < meters.length; i++) {
                array.add(new JsonPrimitive(meters[i]));
            }
            this.jsonObject.add(KEY_METERS, array);
        }

        /**
         * Sets minutes of this leg, per path.
         *
         * @param minutes minutes
         */
        public void setMinutes(int[] minutes) {
            this.minutes = minutes;
            JsonArray array = new JsonArray();
            for (int i = 0; i < minutes.length; i++) {
                array.add(new JsonPrimitive(minutes[i]));
            }
            this.jsonObject.add(KEY_MINUTES, array);
        }

        /**
         * Matching is by name only, so the name must not be null.
         */
        public boolean isCurrentLocation() {
            if (this.name.equals(JSRoute.WAYPOINT_CURRENT_LOCATION)) {
                return true;
            }
            return false;
        }

        /**
         * Legs with equal coordinates are equal whatever their names. Legs without a point all sit
         * at 0,0 and so match each other.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof Leg && ((Leg) obj).pointObj.equals(this.pointObj)) {
                return true;
            }
            return super.equals(obj);
        }
    }

    /**
     * Set cargo route options.
     *
     * @param key   one of the {@link RouteOption} keys
     * @param value any string
     */
    public void setRouteOption(String key, String value) {
        // The map can be replaced only here; the field starts non-null.
        if (this.routeOptions == null) {
            this.routeOptions = new HashMap<>();
        }
        this.routeOptions.put(key, value);
    }

    /**
     * Get cargo route options.
     *
     * @return key value hash map, null if mode is not cargo
     */
    public Map<String, String> getRouteOptions() {
        if (!Objects.equals(this.mode, MODE_CARGO)) {
            return null;
        }
        return this.routeOptions;
    }

    /**
     * Clear current route options.
     */
    public void clearRouteOptions() {
        if (this.routeOptions != null) {
            this.routeOptions.clear();
        }
    }

    public static class RouteOption {
        public static String WEIGHT = "weight";
        public static String HEIGHT = "height";
        public static String LENGTH = "length";
        public static String WIDTH = "width";
        public static String AXLE_WEIGHT = "axle_weight";
        public static String HAZMAT = "hazmat";
        public static String EXCLUDE_UNPAVED = "exclude_unpaved";
        public static String TOP_SPEED = "top_speed";
        public static String IGNORE_ACCESS = "ignore_access";

        /**
         * Outside cargo mode no key is valid.
         */
        public static boolean isValidKey(String mode, String key) {
            if (!Objects.equals(mode, MODE_CARGO)) {
                return false;
            }
            Set<String> validKeys = Set.of(
                    WEIGHT,
                    HEIGHT,
                    LENGTH,
                    WIDTH,
                    AXLE_WEIGHT,
                    HAZMAT,
                    EXCLUDE_UNPAVED,
                    TOP_SPEED,
                    IGNORE_ACCESS
            );
            return validKeys.contains(key);
        }
    }
}
