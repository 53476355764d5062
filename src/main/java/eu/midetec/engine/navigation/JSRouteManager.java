/*
 * Holds a list of saved routes and one current route, and passes location fixes from the location
 * manager on to them and to registered listeners. Each fix goes first to the current route, then
 * to every saved route, then to the location delegates with both the previous and the new fix. A
 * GPS state change only forgets the stored fix. When no route is given, a placeholder route with
 * one leg named CURRENT_LOCATION is used, so currentRoute is never null after construction.
 */
package eu.midetec.engine.navigation;

import android.location.Location;

import eu.midetec.engine.location.JSLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSRouteManager implements JSLocationManager.OnGpsStateChangedDelegate, JSLocationManager.OnLocationChangedDelegate {
    public interface OnCurrentRouteChangedDelegate {
        void onCurrentRouteChanged(JSRoute newRoute);
    }

    public interface OnLocationChangedDelegate {
        void onLocationChanged(Location oldLocation, Location newLocation);
    }

    private ArrayList<JSRoute> routes = new ArrayList<>();
    private JSRoute currentRoute;
    /**
     * Copy-on-write lists iterate over a snapshot, so a delegate may add or remove delegates
     * inside its callback without breaking the loops below.
     */
    private CopyOnWriteArrayList<OnCurrentRouteChangedDelegate> onCurrentRouteChangedDelegates = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<OnLocationChangedDelegate> onLocationChangedDelegates = new CopyOnWriteArrayList<>();
    /**
     * Last fix received; it is null before the first fix and after any GPS state change, and it is
     * passed on as is, null included.
     */
    private Location currentLocation;

    public JSRouteManager() {
        JSRoute route = new JSRoute(null);
        JSRoute.Leg leg = new JSRoute.Leg(null);
        leg.setName("CURRENT_LOCATION");
        route.addWaypoint(leg);
        setCurrentRoute(route);
    }

    public void addRoute(JSRoute route) {
        // Stores a new JSRoute built from the argument's JSON rather than the argument instance
        // itself.
        routes.add(new JSRoute(route.getJsonObject()));
    }

    public void removeRoute(JSRoute route) {
        routes.remove(route);
    }

    public void setCurrentRoute(JSRoute route) {
        if (route == null) {
            route = new JSRoute(null);
            JSRoute.Leg leg = new JSRoute.Leg(null);
            leg.setName("CURRENT_LOCATION");
            route.addWaypoint(leg);
        }
        currentRoute = route;
        // The new route gets the last known fix at once, which may be null, rather than waiting
        // for the next update.
        currentRoute.onLocationChanged(currentLocation);
        for (OnCurrentRouteChangedDelegate delegate : onCurrentRouteChangedDelegates) {
            delegate.onCurrentRouteChanged(currentRoute);
        }
    }

    public void swapRoutes(int firstPosition, int secondPosition) {
        Collections.swap(routes, firstPosition, secondPosition);
    }

    public ArrayList<JSRoute> getRoutes() {
        return routes;
    }

    public void addOnCurrentRouteChangedDelegate(OnCurrentRouteChangedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        // A new listener is given the current route before it is added, so it needs no separate
        // getCurrentRoute call.
        delegate.onCurrentRouteChanged(currentRoute);
        onCurrentRouteChangedDelegates.add(delegate);
    }

    public void removeOnCurrentRouteChangedDelegate(OnCurrentRouteChangedDelegate delegate) {
        onCurrentRouteChangedDelegates.remove(delegate);
    }

    public void removeOnCurrentRouteChangedDelegates() {
        onCurrentRouteChangedDelegates.clear();
    }

    public void addOnLocationChangedDelegate(OnLocationChangedDelegate delegate) {
        if (delegate == null) {
            return;
        }
        onLocationChangedDelegates.add(delegate);
    }

    public void removeOnLocationChangedDelegate(OnLocationChangedDelegate delegate) {
        onLocationChangedDelegates.remove(delegate);
    }

    public void removeOnLocationChangedDelegates() {
        onLocationChangedDelegates.clear();
    }

    public JSRoute getCurrentRoute() {
        return currentRoute;
    }

    @Override
    public void onGpsStateChanged(boolean isEnabled) {
        // This runs for both enabling and disabling, so the next fix reaches delegates with a null
        // old location.
        currentLocation = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The previous fix is kept so that delegates receive the old and new locations in one
        // call.
        Location currentLocationCopy = currentLocation;
        currentLocation = location;
        currentRoute.onLocationChanged(currentLocation);
        for (JSRoute route : routes) {
            route.onLocationChanged(currentLocation);
        }
        for (OnLocationChangedDelegate delegate : onLocationChangedDelegates) {
            delegate.onLocationChanged(currentLocationCopy, currentLocation);
        }
    }
}
