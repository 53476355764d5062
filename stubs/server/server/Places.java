// Stand-in place search for the local test server: suggestions, geometry by hash and reverse geocoding over data/places.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Places {

    static final int MAX_PER_LAYER = 10;

    final List<JsonObject> places = new ArrayList<>();

    Places(JsonArray data) {
        for (JsonElement e : data) places.add(e.getAsJsonObject());
    }

    static String normalize(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static boolean isPoint(JsonObject place) {
        return place.has("lon");
    }

    static double[] center(JsonObject place) {
        if (isPoint(place)) return new double[]{place.get("lon").getAsDouble(), place.get("lat").getAsDouble()};
        List<double[]> points = coordinates(place.getAsJsonObject("geometry"));
        double lon = 0, lat = 0;
        for (double[] p : points) {
            lon += p[0];
            lat += p[1];
        }
        return new double[]{lon / points.size(), lat / points.size()};
    }

    /** Every position of a LineString or of a Polygon's outer ring. */
    static List<double[]> coordinates(JsonObject geometry) {
        JsonArray c = geometry.getAsJsonArray("coordinates");
        if (geometry.get("type").getAsString().equals("Polygon")) c = c.get(0).getAsJsonArray();
        List<double[]> points = new ArrayList<>();
        for (JsonElement p : c) points.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
        return points;
    }

    /** 0 when every word of the query starts a word of the name (1 when it only occurs inside), -1 otherwise. */
    static int match(String query, String name) {
        String n = normalize(name);
        int score = 0;
        List<String> words = Arrays.asList(n.split("[\\s,.-]+"));
        for (String q : normalize(query).split("[\\s,]+")) {
            if (q.isEmpty()) continue;
            boolean starts = false;
            for (String w : words) starts |= w.startsWith(q);
            if (!starts && !n.contains(q)) return -1;
            if (!starts) score = 1;
        }
        return score;
    }

    /**
     * Suggestions: one GeoJSON FeatureCollection per layer that has hits, in the order of the
     * requested layers (all layers when none is given), filtered by the ISO country codes given.
     * Points carry their Point geometry and x/y; lines and areas come without geometry, which is
     * fetched by hash.
     */
    JsonObject search(String query, List<String> layers, List<String> countries) {
        Map<String, List<JsonObject>> hits = new LinkedHashMap<>();
        for (String layer : layers) hits.put(layer, new ArrayList<>());
        for (int pass = 0; pass < 2; pass++) {
            for (JsonObject place : places) {
                String layer = place.get("layer").getAsString();
                if (!layers.isEmpty() && !layers.contains(layer)) continue;
                if (!countries.isEmpty() && !countries.contains(place.get("iso_code").getAsString())) continue;
                if (match(query, place.get("name").getAsString()) != pass) continue;
                List<JsonObject> list = hits.computeIfAbsent(layer, k -> new ArrayList<>());
                if (list.size() < MAX_PER_LAYER) list.add(place);
            }
        }
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> entry : hits.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            JsonArray features = new JsonArray();
            for (JsonObject place : entry.getValue()) features.add(feature(place));
            JsonObject fc = new JsonObject();
            fc.addProperty("type", "FeatureCollection");
            fc.add("features", features);
            answer.add(entry.getKey(), fc);
        }
        return answer;
    }

    private static JsonObject feature(JsonObject place) {
        JsonObject properties = new JsonObject();
        properties.addProperty("hash", place.get("hash").getAsString());
        properties.addProperty("name", place.get("name").getAsString());
        if (place.has("pop_place")) properties.addProperty("pop_place", place.get("pop_place").getAsString());
        properties.addProperty("iso_code", place.get("iso_code").getAsString());
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        if (isPoint(place)) {
            properties.addProperty("x", place.get("lon").getAsDouble());
            properties.addProperty("y", place.get("lat").getAsDouble());
            feature.add("geometry", geometry(place));
        } else {
            feature.add("geometry", null);
        }
        feature.add("properties", properties);
        return feature;
    }

    static JsonObject geometry(JsonObject place) {
        if (!isPoint(place)) return place.getAsJsonObject("geometry").deepCopy();
        JsonObject point = new JsonObject();
        point.addProperty("type", "Point");
        point.add("coordinates", Router.lonLat(center(place)));
        return point;
    }

    /** The geometry of the place with that hash in that layer (the app's kijs_* layer names accepted), or null. */
    JsonObject geometry(String layer, String hash) {
        String plain = layer.replace("kijs_", "").replace("purvi", "swamp").replace("salas", "island").replace("parki_mezi", "park_forest");
        for (JsonObject place : places) {
            if (place.get("hash").getAsString().equals(hash) && place.get("layer").getAsString().equals(plain)) return geometry(place);
        }
        return null;
    }

    /** Nearest address to the point, with its distance in metres; null when there is none. */
    JsonObject reverseAddress(double lat, double lon) {
        JsonObject nearest = nearest("adrese", new double[]{lon, lat});
        if (nearest == null) return null;
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"valsts", "admin_vien", "terit_vien", "apdz_vieta", "iela", "maja", "index", "korpuss", "vzd_id"}) {
            answer.addProperty(key, nearest.get(key).getAsString());
        }
        double[] c = center(nearest);
        answer.addProperty("distance", Math.round(Router.distance(new double[]{lon, lat}, c)));
        answer.addProperty("adrese", nearest.get("name").getAsString());
        answer.addProperty("x", String.valueOf(c[0]));
        answer.addProperty("y", String.valueOf(c[1]));
        answer.addProperty("lon", c[0]);
        answer.addProperty("lat", c[1]);
        return answer;
    }

    /** The cadastral parcel holding the point (distance 0), else the nearest one; null when there is none. */
    JsonObject reverseCadastral(double lat, double lon) {
        double[] p = new double[]{lon, lat};
        JsonObject parcel = null;
        for (JsonObject place : places) {
            if (place.get("layer").getAsString().equals("cadastral") && inside(p, coordinates(place.getAsJsonObject("geometry")))) parcel = place;
        }
        if (parcel == null) parcel = nearest("cadastral", p);
        if (parcel == null) return null;
        JsonObject answer = new JsonObject();
        answer.addProperty("code", parcel.get("code").getAsString());
        answer.addProperty("ownership_status", parcel.get("ownership_status").getAsString());
        answer.addProperty("area", parcel.get("area").getAsDouble());
        answer.addProperty("distance", inside(p, coordinates(parcel.getAsJsonObject("geometry"))) ? 0 : Math.round(Router.distance(p, center(parcel))));
        answer.add("geometry", parcel.get("geometry").deepCopy());
        return answer;
    }

    private JsonObject nearest(String layer, double[] p) {
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonObject place : places) {
            if (!place.get("layer").getAsString().equals(layer)) continue;
            double d = Router.distance(p, center(place));
            if (d < bestD) {
                bestD = d;
                best = place;
            }
        }
        return best;
    }

    static boolean inside(double[] p, List<double[]> ring) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i), b = ring.get(j);
            if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }
}
