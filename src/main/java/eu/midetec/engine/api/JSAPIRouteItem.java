/*
 * Turns a routing JSON reply into route points, Path objects with geometry lines and Leg objects,
 * and formats a path's distance and time as localized text. The "waypoints" array yields the route
 * points, each "routes" element yields a Path, and that Path's "legs" elements yield Legs. Each
 * setJsonObject override runs first from the JSJsonItem constructor and then again where this
 * class, a Path or a Leg is created, so every parse rebuilds its results. A null from JsonUtils
 * for "routes" or "waypoints" becomes an empty array, while elements of the wrong JSON type throw.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Locale;

public class JSAPIRouteItem extends JSJsonItem {

    public JsonArray paths;
    public ArrayList<Path> pathsList;
    /**
     * Holds only waypoints whose location has exactly two numbers, so its indexes can differ from
     * those of the waypoints array.
     */
    private ArrayList<Point> routePointsList;

    public JsonArray waypoints;
    public static final String KEY_COORDINATES = "coordinates";
    public static final String KEY_CROSSING_TIME = "crossing_time";
    public static final String KEY_GEOMETRY = "geometry";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_ROUTES = "routes";
    public static final String KEY_WAYPOINTS = "waypoints";

    public JSAPIRouteItem(JsonObject jsonObject) {
        super(jsonObject);

        // Parses the same object a second time; the JSJsonItem constructor has already run this
        // override.
        this.setJsonObject(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        // The superclass keeps a deep copy, but the arrays below are read from the argument
        // itself.
        super.setJsonObject(jsonObject);

        // Parsing json objects into more accessible and comfortable JSON arrays.
        this.paths       = JsonUtils.getJsonArray(jsonObject, KEY_ROUTES);
        this.waypoints   = JsonUtils.getJsonArray(jsonObject, KEY_WAYPOINTS);

        if (waypoints == null) {
            this.waypoints = new JsonArray();
        }
        routePointsList = buildRoutePointsList(this.waypoints);

        if (paths == null) {
            this.paths = new JsonArray();
        }
        this.pathsList = buildPathsList(this.paths);
    }

    private static ArrayList<Point> buildRoutePointsList(JsonArray jsonWaypoints) {
        ArrayList<Point> waypointsList = new ArrayList<>();

        for (int i = 0; i < jsonWaypoints.size(); i++) {
            final JsonObject routePointObj = jsonWaypoints.get(i).getAsJsonObject();
            // location is [longitude, latitude], so [13.4, 52.5] gives Point(13.4, 52.5). Entries
            // that lack it or have another length are skipped, while a location that is not an
            // array throws.
            if (routePointObj.has(KEY_LOCATION)
                    && routePointObj.get(KEY_LOCATION).getAsJsonArray().size() == 2
            ) {
                waypointsList.add(Point.fromLngLat(
                        routePointObj.get(KEY_LOCATION).getAsJsonArray().get(0).getAsDouble(),
                        routePointObj.get(KEY_LOCATION).getAsJsonArray().get(1).getAsDouble()
                ));
            }
        }

        return waypointsList;
    }

    private static ArrayList<Path> buildPathsList(JsonArray jsonPaths) {
        ArrayList<Path> paths = new ArrayList<>();

        for (int i = 0; i < jsonPaths.size(); i++) {
            // The constructor has already parsed this object. The extra call parses it again,
            // which setLegsList and setLine allow by clearing their lists first.
            Path path = new Path(jsonPaths.get(i).getAsJsonObject());
            path.setJsonObject(jsonPaths.get(i).getAsJsonObject());
            paths.add(path);
        }

        return paths;
    }

    public ArrayList<Path> getPaths() {
        return pathsList;
    }

    /**
     * Any out-of-range index, negative ones included, yields null instead of an exception.
     */
    public Point getRoutePoint(int index) {
        try {
            return routePointsList.get(index);
        } catch (IndexOutOfBoundsException ex){
            return null;
        }
    }

    public ArrayList<Point> getRoutePoints() {
        return routePointsList;
    }

    public ArrayList<Point> getRouteLine(int mode) {
        // mode is an index into pathsList, not a travel mode. An index at or past the size gives a
        // new empty list, a negative one throws, and a valid one returns the Path's own line list.
        return pathsList != null && (pathsList.size() > mode) ?  pathsList.get(mode).line : new ArrayList<Point>();
    }

    /**
     * This class holds values for information about the path.
     */
    public static class Path extends JSJsonItem {

        private int distance;
        /**
         * Whole minutes from the reply's seconds by integer division, so 119 s gives 1 and 59 s
         * gives 0, whereas Leg rounds.
         */
        private int duration;
        private ArrayList<Leg> legs;
        private ArrayList<Point> line;

        public static final String KEY_DURATION = "duration";
        public static final String KEY_DISTANCE = "distance";
        public static final String KEY_LEGS = "legs";

        public Path(JsonObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);

            this.distance = JsonUtils.getInt(jsonObject, KEY_DISTANCE);

            // Duration is stored in minutes.
            this.duration = JsonUtils.getInt(jsonObject, KEY_DURATION) / 60;

            setLegsList(JsonUtils.getJsonArray(jsonObject, KEY_LEGS));
            // Each route needs a "geometry" object whose "coordinates" array holds [longitude,
            // latitude] pairs; a missing geometry throws a NullPointerException.
            setLine(jsonObject.get("geometry").getAsJsonObject());
        }

        private void setLegsList(JsonArray jsonArray) {
            // Clearing instead of appending keeps a repeated setJsonObject call from duplicating
            // legs.
            if (legs != null) {
                legs.clear();
            } else {
                legs = new ArrayList<>();
            }

            for (int i = 0; i < jsonArray.size(); i++) {
                Leg leg = new Leg(jsonArray.get(i).getAsJsonObject());
                leg.setJsonObject(jsonArray.get(i).getAsJsonObject());

                legs.add(leg);
            }
        }

        private void setLine(JsonObject jsonObject){
            if(line != null){
                line.clear();
            }else{
                line = new ArrayList<>();
            }

            JsonArray linePoints = JsonUtils.getJsonArray(jsonObject, "coordinates");

            // Only the first two numbers of each pair are read; any further value is ignored.
            for (int i = 0; i < linePoints.size(); i++) {
                line.add(Point.fromLngLat(
                        linePoints.get(i).getAsJsonArray().get(0).getAsDouble(),
                        linePoints.get(i).getAsJsonArray().get(1).getAsDouble()
                ));
            }
        }

        /**
         * Provides distance in meters.
         */
        public int getMeters() {
            return distance;
        }

        public int getMinutes() {
            return duration;
        }

        public ArrayList<Leg> getLegs() {
            return legs;
        }
    }

    /**
     * Leg exists in a path. This class holds values for information about the leg.
     */
    public static class Leg extends JSJsonItem {

        /**
         * Kept as the reply's strings and converted on every getter call.
         */
        private String distance;
        private String duration;

        public static final String KEY_DURATION = "duration";
        public static final String KEY_DISTANCE = "distance";

        public Leg(JsonObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);

            this.distance = JsonUtils.getString(jsonObject, KEY_DISTANCE);
            this.duration = JsonUtils.getString(jsonObject, KEY_DURATION);
        }

        /**
         * Provides distance in meters, or -1 if unknown.
         */
        public int getMeters() {
            // An empty string means unknown; otherwise the value is rounded, so "1234.6" gives
            // 1235, and text that is not a number throws NumberFormatException.
            if (distance.isEmpty()) {
                return -1;
            }

            double meters = Double.valueOf(distance);
            meters = Math.round(meters);

            return (int)meters;
        }

        public int getMinutes() {

            if (duration.isEmpty()) {
                return -1;
            }

            // Seconds become rounded minutes: "90" gives 1.5 and then 2, while "89" gives about
            // 1.48 and then 1.
            double minutes = Double.valueOf(duration) / 60;
            minutes = Math.round(minutes);

            return (int)minutes;
        }
    }

    /**
     * Distance uses kilometers from 1000 m up, so 1500 m passes 1.5 to "route_distance_km", and
     * meters below that, so 850 m passes 850. For time, 125 min gives 2 and 5 for
     * "route_time_h&min", 120 min gives 2 for "route_time_h", and 45 min gives 45 for
     * "route_time_min". The last pattern takes time before length and is formatted with the
     * default locale.
     */
    public static String formatPathText(JSAPIRouteItem.Path jsapiRoutePath){

        String pathText = "";

        String length;
        String time;

        double kmP = getInKilometers(jsapiRoutePath.getMeters());

        if (kmP >= 1){
            length = JSLocalizer.formatDecimal(JSLocalizer.L("route_distance_km"), kmP);
        } else {
            int metersPart = jsapiRoutePath.getMeters();
            length = String.format(Locale.US, JSLocalizer.L("route_distance_m"), metersPart);
        }

        int hoursPart          = getHoursPart(jsapiRoutePath.getMinutes());
        int minutesPart        = getMinutesPart(jsapiRoutePath.getMinutes());

        if (hoursPart > 0){
            if (minutesPart > 0){
                time = String.format(Locale.US, JSLocalizer.L("route_time_h&min"),
                        hoursPart, minutesPart);
            }else{
                time = String.format(Locale.US, JSLocalizer.L("route_time_h"),
                        hoursPart);
            }
        } else {
            time = String.format(Locale.US, JSLocalizer.L("route_time_min"),
                    minutesPart);
        }

        pathText = String.format(JSLocalizer.L("route_distance_time"), time, length);

        return pathText;
    }

    /**
     * Whole kilometers by integer division, so 2500 m gives 2 and getMetersPart leaves 500.
     */
    public static int getKilometersPart(int meters) {
        return (int)(meters / 1000);
    }

    public static int getMetersPart(int meters) {
        return meters - getKilometersPart(meters) * 1000;
    }

    /**
     * Whole hours, so 125 min gives 2 and getMinutesPart leaves 5; negative input truncates toward
     * zero, so -90 gives -1 and -30.
     */
    public static int getHoursPart(int minutes) {
        return (int)(minutes / 60);
    }

    public static int getMinutesPart(int minutes) {
        return minutes - getHoursPart(minutes) * 60;
    }

    /**
     * Float division, so 90 min gives 1.5 hours, and in getInKilometers 1500 m gives 1.5 km.
     */
    public static double getInHours(int minutes) {
        return minutes / 60.0f;
    }

    public static double getInKilometers(int meters) {
        return meters / 1000.0f;
    }

}
