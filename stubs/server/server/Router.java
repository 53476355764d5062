// Stand-in routing for the local test server: shortest paths over a small road graph of Latvia (data/roads.json), in OSRM shape.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

class Router {

    /** A road between two towns; coordinates are [lon, lat]. */
    static class Edge {
        String ref;
        int from, to;
        boolean unpaved;
        double maxWeight; // tonnes, 0 = no limit
        double length;
    }

    final List<String> nodeNames = new ArrayList<>();
    final List<double[]> nodes = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();

    Router(JsonArray roads, Map<String, double[]> towns) {
        for (JsonElement e : roads) {
            JsonArray r = e.getAsJsonArray();
            Edge edge = new Edge();
            edge.ref = r.get(0).getAsString();
            edge.from = node(r.get(1).getAsString(), towns);
            edge.to = node(r.get(2).getAsString(), towns);
            edge.unpaved = r.size() > 3 && r.get(3).getAsString().equals("unpaved");
            edge.maxWeight = r.size() > 4 ? r.get(4).getAsDouble() : 0;
            edge.length = distance(nodes.get(edge.from), nodes.get(edge.to));
            edges.add(edge);
        }
    }

    private int node(String name, Map<String, double[]> towns) {
        int i = nodeNames.indexOf(name);
        if (i >= 0) return i;
        double[] c = towns.get(name);
        if (c == null) throw new IllegalArgumentException("road to unknown town " + name);
        nodeNames.add(name);
        nodes.add(c);
        return nodes.size() - 1;
    }

    //
    // Geometry

    static double distance(double[] a, double[] b) {
        double r = 6371008.8, la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
        double dla = la2 - la1, dlo = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    static double bearing(double[] a, double[] b) {
        double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]), dlo = Math.toRadians(b[0] - a[0]);
        double y = Math.sin(dlo) * Math.cos(la2), x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dlo);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String encodePolyline(List<double[]> points, int precision) {
        StringBuilder sb = new StringBuilder();
        double factor = Math.pow(10, precision);
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[1] * factor), lon = Math.round(p[0] * factor);
            encodeValue(lat - lastLat, sb);
            encodeValue(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> decodePolyline(String s, int precision) {
        List<double[]> out = new ArrayList<>();
        double factor = Math.pow(10, precision);
        int i = 0;
        long lat = 0, lon = 0;
        while (i < s.length()) {
            long[] r = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0, b;
                do {
                    b = s.charAt(i++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                r[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += r[0];
            lon += r[1];
            out.add(new double[]{lon / factor, lat / factor});
        }
        return out;
    }

    //
    // Routing

    /** Speed in m/s for a mode on an edge; options may cap it (top_speed, km/h). */
    static double speed(String mode, Edge e, Map<String, String> options) {
        double kmh;
        if (mode.equals("walking")) kmh = 5;
        else if (mode.equals("cycling")) kmh = 15;
        else kmh = e.unpaved ? 50 : (e.ref.startsWith("P") ? 80 : 90);
        if (mode.equals("cargo")) kmh = Math.min(kmh, 80);
        double top = number(options.get("top_speed"));
        if (top > 0) kmh = Math.min(kmh, top);
        return kmh / 3.6;
    }

    static double number(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean usable(Edge e, String mode, Map<String, String> options) {
        if (e.unpaved && "true".equals(options.get("exclude_unpaved"))) return false;
        double weight = number(options.get("weight"));
        return !(mode.equals("cargo") && e.maxWeight > 0 && weight > e.maxWeight);
    }

    int nearestNode(double[] p) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < nodes.size(); i++) {
            double d = distance(p, nodes.get(i));
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Edges (as signed indexes: -1-i for reversed) of the fastest path, or null when none. */
    List<Integer> path(int from, int to, String mode, Map<String, String> options) {
        double[] time = new double[nodes.size()];
        int[] via = new int[nodes.size()];
        java.util.Arrays.fill(time, Double.MAX_VALUE);
        time[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        queue.add(new double[]{0, from});
        while (!queue.isEmpty()) {
            double[] q = queue.poll();
            int n = (int) q[1];
            if (q[0] > time[n]) continue;
            if (n == to) break;
            for (int i = 0; i < edges.size(); i++) {
                Edge e = edges.get(i);
                if (!usable(e, mode, options) || (e.from != n && e.to != n)) continue;
                int other = e.from == n ? e.to : e.from;
                double t = time[n] + e.length / speed(mode, e, options);
                if (t < time[other]) {
                    time[other] = t;
                    via[other] = e.from == n ? i : -1 - i;
                    queue.add(new double[]{t, other});
                }
            }
        }
        if (time[to] == Double.MAX_VALUE) return null;
        List<Integer> path = new ArrayList<>();
        for (int n = to; n != from; ) {
            int v = via[n];
            path.add(0, v);
            Edge e = edges.get(v >= 0 ? v : -1 - v);
            n = v >= 0 ? e.from : e.to;
        }
        return path;
    }

    /** One piece of a leg: a straight stretch with its road name and time. */
    static class Piece {
        double[] a, b;
        String name;
        double length, duration;
        int limit; // km/h
    }

    /** The pieces from point a to point b through the graph, or null when no path exists. */
    List<Piece> leg(double[] a, double[] b, String mode, Map<String, String> options) {
        List<Piece> pieces = new ArrayList<>();
        // Ends are snapped to the nearest town node, not to the nearest road as OSRM does, and are
        // joined to it by an unnamed straight piece at a fixed access speed.
        int na = nearestNode(a), nb = nearestNode(b);
        double access = mode.equals("walking") ? 5 / 3.6 : 30 / 3.6;
        if (na == nb || distance(a, b) < distance(a, nodes.get(na))) {
            pieces.add(piece(a, b, "", access));
            return pieces;
        }
        List<Integer> path = path(na, nb, mode, options);
        if (path == null) return null;
        pieces.add(piece(a, nodes.get(na), "", access));
        for (int v : path) {
            Edge e = edges.get(v >= 0 ? v : -1 - v);
            double[] from = nodes.get(v >= 0 ? e.from : e.to), to = nodes.get(v >= 0 ? e.to : e.from);
            pieces.add(piece(from, to, e.ref, speed(mode, e, options)));
            pieces.get(pieces.size() - 1).limit = (int) Math.round(speed("driving", e, new HashMap<>()) * 3.6);
        }
        pieces.add(piece(nodes.get(nb), b, "", access));
        pieces.removeIf(p -> p.length < 1 && pieces.size() > 1);
        return pieces;
    }

    private static Piece piece(double[] a, double[] b, String name, double speed) {
        Piece p = new Piece();
        p.a = a;
        p.b = b;
        p.name = name;
        p.length = distance(a, b);
        p.duration = p.length / speed;
        p.limit = 50;
        return p;
    }

    /**
     * An OSRM-like answer for the given points: one route (no alternatives) with legs, steps,
     * geometry (GeoJSON or polyline of the given precision), waypoints. With navigation true the
     * steps carry the banner and voice instructions the navigation SDK reads.
     */
    JsonObject route(List<double[]> points, String mode, Map<String, String> options, String geometries, boolean navigation, String lang) {
        JsonObject answer = new JsonObject();
        JsonArray legs = new JsonArray();
        List<double[]> line = new ArrayList<>();
        double distance = 0, duration = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            List<Piece> pieces = leg(points.get(i), points.get(i + 1), mode, options);
            if (pieces == null) {
                answer.addProperty("code", "NoRoute");
                answer.addProperty("message", "No route found between the points");
                answer.add("routes", new JsonArray());
                return answer;
            }
            JsonObject leg = buildLeg(pieces, mode, geometries, navigation, lang);
            legs.add(leg);
            distance += leg.get("distance").getAsDouble();
            duration += leg.get("duration").getAsDouble();
            for (Piece p : pieces) {
                if (line.isEmpty() || line.get(line.size() - 1) != p.a) line.add(p.a);
                line.add(p.b);
            }
        }
        JsonObject route = new JsonObject();
        route.addProperty("distance", round(distance));
        route.addProperty("duration", round(duration));
        // The weight is always the duration here. In OSRM the weight follows the profile's
        // weight_name and can differ from the duration.
        route.addProperty("weight", round(duration));
        route.addProperty("weight_name", "routability");
        route.add("geometry", geometry(line, geometries));
        route.add("legs", legs);
        if (navigation) route.addProperty("voiceLocale", lang.equals("lv") ? "lv-LV" : "en-US");
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer.addProperty("code", "Ok");
        answer.add("routes", routes);
        answer.add("waypoints", waypoints(points));
        return answer;
    }

    JsonArray waypoints(List<double[]> points) {
        JsonArray waypoints = new JsonArray();
        for (double[] p : points) {
            JsonObject w = new JsonObject();
            int n = nearestNode(p);
            w.addProperty("name", n >= 0 && distance(p, nodes.get(n)) < 3000 ? nodeNames.get(n) : "");
            w.add("location", lonLat(p));
            // The location is the input point unchanged and the distance is always 0. OSRM gives
            // the point snapped onto the road network and its distance in metres from the input.
            w.addProperty("distance", 0);
            waypoints.add(w);
        }
        return waypoints;
    }

    private JsonObject buildLeg(List<Piece> pieces, String mode, String geometries, boolean navigation, String lang) {
        // Consecutive pieces on the same road make one step; the arrival is a step of its own.
        List<List<Piece>> runs = new ArrayList<>();
        for (Piece p : pieces) {
            if (runs.isEmpty() || !runs.get(runs.size() - 1).get(0).name.equals(p.name)) runs.add(new ArrayList<>());
            runs.get(runs.size() - 1).add(p);
        }
        List<String[]> maneuvers = new ArrayList<>(); // type, modifier, name, instruction, announcement
        for (int i = 0; i <= runs.size(); i++) {
            String type = i == 0 ? "depart" : (i == runs.size() ? "arrive" : "turn");
            String modifier = "";
            if (i > 0 && i < runs.size()) {
                List<Piece> before = runs.get(i - 1);
                Piece in = before.get(before.size() - 1), out = runs.get(i).get(0);
                modifier = modifier(bearing(in.a, in.b), bearing(out.a, out.b));
                if (modifier.equals("straight")) type = "continue";
            }
            String name = i < runs.size() ? runs.get(i).get(0).name : "";
            String instruction = instruction(type, modifier, name, lang);
            maneuvers.add(new String[]{type, modifier, name, instruction, lang.equals("lv") ? clip(type, modifier) : instruction});
        }
        JsonArray steps = new JsonArray();
        JsonArray annDistance = new JsonArray(), annDuration = new JsonArray(), annMaxspeed = new JsonArray();
        double distance = 0, duration = 0;
        StringBuilder summary = new StringBuilder();
        double bearingBefore = 0;
        for (int i = 0; i <= runs.size(); i++) {
            List<double[]> line = new ArrayList<>();
            double length = 0, time = 0;
            if (i < runs.size()) {
                for (Piece p : runs.get(i)) {
                    if (line.isEmpty()) line.add(p.a);
                    line.add(p.b);
                    length += p.length;
                    time += p.duration;
                    annDistance.add(round(p.length));
                    annDuration.add(round(p.duration));
                    JsonObject maxspeed = new JsonObject();
                    maxspeed.addProperty("speed", p.limit);
                    maxspeed.addProperty("unit", "km/h");
                    annMaxspeed.add(maxspeed);
                }
            } else {
                double[] end = pieces.get(pieces.size() - 1).b;
                line.add(end);
                line.add(end);
            }
            String[] m = maneuvers.get(i), next = maneuvers.get(Math.min(i + 1, runs.size()));
            steps.add(step(line, length, time, m, next, mode, geometries, navigation, bearingBefore));
            bearingBefore = bearing(line.get(line.size() - 2), line.get(line.size() - 1));
            distance += length;
            duration += time;
            if (!m[2].isEmpty() && summary.indexOf(m[2]) < 0) summary.append(summary.length() > 0 ? ", " : "").append(m[2]);
        }
        JsonObject leg = new JsonObject();
        leg.addProperty("distance", round(distance));
        leg.addProperty("duration", round(duration));
        leg.addProperty("weight", round(duration));
        leg.addProperty("summary", summary.toString());
        leg.add("steps", steps);
        JsonObject annotation = new JsonObject();
        annotation.add("distance", annDistance);
        annotation.add("duration", annDuration);
        if (navigation) annotation.add("maxspeed", annMaxspeed);
        leg.add("annotation", annotation);
        return leg;
    }

    static String modifier(double before, double after) {
        double turn = ((after - before) + 540) % 360 - 180;
        if (Math.abs(turn) < 20) return "straight";
        if (Math.abs(turn) > 160) return "uturn";
        String side = turn > 0 ? "right" : "left";
        return Math.abs(turn) < 60 ? "slight " + side : (Math.abs(turn) > 120 ? "sharp " + side : side);
    }

    /**
     * One step; m and next are {type, modifier, name, instruction} of this step's maneuver and
     * the next one, which the banner shows and the second voice announcement speaks.
     */
    private JsonObject step(List<double[]> line, double length, double duration, String[] m, String[] next,
                            String mode, String geometries, boolean navigation, double bearingBefore) {
        double[] a = line.get(0);
        JsonObject step = new JsonObject();
        step.addProperty("distance", round(length));
        step.addProperty("duration", round(duration));
        step.addProperty("weight", round(duration));
        step.addProperty("name", m[2]);
        // Every mode other than walking is reported as driving here, including cycling, whereas
        // OSRM reports the travel mode of the profile used, such as cycling.
        step.addProperty("mode", mode.equals("walking") ? "walking" : "driving");
        step.addProperty("driving_side", "right");
        step.add("geometry", geometry(line, geometries));
        JsonObject maneuver = new JsonObject();
        maneuver.addProperty("type", m[0]);
        if (!m[1].isEmpty()) maneuver.addProperty("modifier", m[1]);
        maneuver.add("location", lonLat(a));
        maneuver.addProperty("bearing_before", Math.round(bearingBefore));
        maneuver.addProperty("bearing_after", m[0].equals("arrive") ? 0 : Math.round(bearing(a, line.get(1))));
        maneuver.addProperty("instruction", m[3]);
        step.add("maneuver", maneuver);
        // Only one intersection is given, at the start of the step, with a single bearing and
        // entry true and no in or out index. OSRM lists every intersection the step passes, with
        // all of their bearings.
        JsonArray intersections = new JsonArray();
        JsonObject intersection = new JsonObject();
        intersection.add("location", lonLat(a));
        JsonArray bearings = new JsonArray(), entry = new JsonArray();
        bearings.add(Math.round(bearing(a, line.get(1))));
        entry.add(true);
        intersection.add("bearings", bearings);
        intersection.add("entry", entry);
        intersections.add(intersection);
        step.add("intersections", intersections);
        if (navigation) {
            JsonArray voice = new JsonArray();
            voice.add(voice(length, m[4]));
            // Latvian announcements are lists of recorded clips; the one 200 m ahead says so
            String ahead = length > 200 && next[4].endsWith(".wav") ? DISTANCE_CLIP + ";" : "";
            if (!m[0].equals("arrive")) voice.add(voice(Math.min(length, 200), ahead + next[4]));
            step.add("voiceInstructions", voice);
            JsonObject banner = new JsonObject();
            banner.addProperty("distanceAlongGeometry", round(length));
            JsonObject primary = new JsonObject();
            String text = next[2].isEmpty() ? next[3] : next[2];
            primary.addProperty("text", text);
            primary.addProperty("type", next[0]);
            if (!next[1].isEmpty()) primary.addProperty("modifier", next[1]);
            JsonArray components = new JsonArray();
            JsonObject component = new JsonObject();
            component.addProperty("text", text);
            component.addProperty("type", "text");
            components.add(component);
            primary.add("components", components);
            banner.add("primary", primary);
            JsonArray banners = new JsonArray();
            banners.add(banner);
            step.add("bannerInstructions", banners);
        }
        return step;
    }

    private static JsonObject voice(double distanceAlongGeometry, String text) {
        JsonObject v = new JsonObject();
        v.addProperty("distanceAlongGeometry", round(distanceAlongGeometry));
        v.addProperty("announcement", text);
        v.addProperty("ssmlAnnouncement", "<speak>" + text + "</speak>");
        return v;
    }

    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        // depart, turn, continue, arrive, "on"
        WORDS.put("en", new String[]{"Head out", "Turn %s", "Continue", "You have arrived at your destination", "onto"});
        WORDS.put("lv", new String[]{"Dodieties ceļā", "Grieziet %s", "Turpiniet", "Jūs esat sasniedzis galamērķi", "uz"});
    }

    static final String DISTANCE_CLIP = "2distance/pec-200-metriem.wav";

    /** The recorded clip (the app's soundLV assets) of a maneuver. */
    static String clip(String type, String modifier) {
        switch (type) {
            case "depart": return "1depart/dodieties-cela.wav";
            case "continue": return "8continue/turpiniet-taisni.wav";
            case "arrive": return "9arrive/galamerkis-sasniegts.wav";
            default:
                String side = modifier.endsWith("left") ? "pa-kreisi" : "pa-labi";
                if (modifier.equals("uturn")) return "3turn/apgriezieties.wav";
                if (modifier.startsWith("slight")) return "3turn/nedaudz-" + side + ".wav";
                if (modifier.startsWith("sharp")) return "3turn/strauji-" + side + ".wav";
                return "3turn/pagriezieties-" + side + ".wav";
        }
    }

    static String instruction(String type, String modifier, String name, String lang) {
        String[] w = WORDS.getOrDefault(lang, WORDS.get("en"));
        String text;
        switch (type) {
            case "depart": text = w[0]; break;
            case "arrive": return w[3];
            case "continue": text = w[2]; break;
            default: text = String.format(w[1], modifier);
        }
        return name.isEmpty() ? text : text + " " + w[4] + " " + name;
    }

    static JsonElement geometry(List<double[]> line, String geometries) {
        if (geometries.startsWith("polyline")) {
            return new com.google.gson.JsonPrimitive(encodePolyline(line, geometries.equals("polyline6") ? 6 : 5));
        }
        JsonObject g = new JsonObject();
        g.addProperty("type", "LineString");
        JsonArray coordinates = new JsonArray();
        for (double[] p : line) coordinates.add(lonLat(p));
        g.add("coordinates", coordinates);
        return g;
    }

    static JsonArray lonLat(double[] p) {
        JsonArray a = new JsonArray();
        a.add(p[0]);
        a.add(p[1]);
        return a;
    }

    static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** Parses "lng,lat;lng,lat" or "polyline(...)" (precision 5) into points. */
    static List<double[]> parsePoints(String s) {
        if (s.startsWith("polyline(") && s.endsWith(")")) {
            return decodePolyline(s.substring(9, s.length() - 1), 5);
        }
        List<double[]> points = new ArrayList<>();
        for (String pair : s.split(";")) {
            String[] c = pair.split(",");
            points.add(new double[]{Double.parseDouble(c[0]), Double.parseDouble(c[1])});
        }
        return points;
    }

}
