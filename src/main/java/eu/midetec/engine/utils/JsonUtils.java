/*
 * Reads typed values out of Gson trees and Mapbox GeoJSON features, turning missing or mistyped
 * data into defaults instead of exceptions. Each getter looks up one key, checks the element's
 * JSON kind, and falls back either to a fixed value (null, "", 0, -1 or false) or to a
 * caller-supplied default. stringToJsonObject turns text into the JsonObject that the object
 * getters then read. The feature getters read a feature's properties map the same way. The methods
 * hold no state and can be called in any order.
 */
package eu.midetec.engine.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;

public class JsonUtils {
    public static JsonObject stringToJsonObject(String jsonString) {
        JsonObject obj = null;
        // Any parse failure, including malformed text, is caught below and reported as null. Valid
        // JSON that is an array or a primitive also gives null, so callers only need to test for
        // null.
        try {
            JsonParser parser = new JsonParser();
            JsonElement e = parser.parse(jsonString);
            if (e.isJsonObject())
                obj = (JsonObject) e;
            else
                return null;
        }
        catch (Exception e) {
            return null;
        }
        return obj;
    }


    // -------------------
    //      FEATURE
    // -------------------
    public static Boolean isFeaturePoint(Feature feature) {
        if (feature == null)
            return false;
        Geometry geometry = feature.geometry();
        if (geometry == null)
            return false;

        // A null feature, a null geometry or a null type string all count as not a point. Only the
        // exact, case-sensitive type "Point" gives true.
        String type = geometry.type();
        if (type == null)
            return false;
        return type.equals("Point");
    }

    public static String getFeatureString(Feature feature, String id) {
        if (feature == null)
            return null;
        JsonElement el = feature.properties().get(id);
        // A JSON null, object or array under the key gives null rather than its text. Numbers and
        // booleans come back as strings, e.g. 2.5 as "2.5".
        if ((el == null) || (!el.isJsonPrimitive()))
            return null;
        return el.getAsString();
    }

    public static double getFeatureDouble(Feature feature, String id) {
        if (feature == null)
            return 0;
        JsonElement el = feature.properties().get(id);
        if ((el == null) || (!el.isJsonPrimitive()))
            return 0;
        // Zero is returned for a null feature, a missing key, a non-primitive and a string that
        // does not parse, so a stored 0 cannot be told apart from failure.
        try {
            return el.getAsDouble();
        } catch (NumberFormatException e) {
            return 0;
        }
    }



    // -------------------
    //    JSON ELEMENT
    // -------------------
    public static String getString(JsonObject obj, String element) {
        if (obj == null)
            return "";
        JsonElement el = obj.get(element);
        // A missing key, a JSON null or a non-primitive value gives an empty string, never null.
        if ((el == null) || (!el.isJsonPrimitive()))
            return "";
        return el.getAsString();
    }

    public static int getInt(JsonObject obj, String element, int _default) {
        if (obj == null)
            return _default;
        JsonElement el = obj.get(element);
        if ((el == null) || (!el.isJsonPrimitive()))
            return _default;
        // Unlike getLong and getDouble, a numeric string is accepted: "42" yields 42. A string
        // such as "abc" throws NumberFormatException here and falls back to _default.
        try {
            return el.getAsInt();
        } catch (NumberFormatException e) {
            return _default;
        }
    }

    public static int getInt(JsonObject obj, String element) {
        return getInt(obj, element, -1);
    }

    public static long getLong(JsonObject obj, String element) {
        if (obj == null)
            return -1;
        JsonElement el = obj.get(element);
        if ((el == null) || (!el.isJsonPrimitive()))
            return -1;
        // Only JSON numbers pass this check, so a string such as "5" returns -1. Because of this,
        // -1 both marks failure and can be a genuine stored value.
        if (!el.getAsJsonPrimitive().isNumber())
            return -1;
        return el.getAsLong();
    }

    public static double getDouble(JsonObject obj, String element) {
        if (obj == null)
            return -1;
        JsonElement el = obj.get(element);
        if ((el == null) || (!el.isJsonPrimitive()))
            return -1;
        if (!el.getAsJsonPrimitive().isNumber())
            return -1;
        return el.getAsDouble();
    }

    public static boolean getBoolean(JsonObject obj, String element) {
        return getBoolean(obj, element, false);
    }

    public static boolean getBoolean(JsonObject obj, String element, boolean _default) {
        if (obj == null)
            return _default;
        JsonElement el = obj.get(element);
        if ((el == null) || (!el.isJsonPrimitive()))
            return _default;
        // Only a real JSON boolean counts: the string "true" or the number 1 gives _default.
        if (!el.getAsJsonPrimitive().isBoolean())
            return _default;
        return el.getAsBoolean();
    }

    public static JsonArray getJsonArray(JsonObject obj, String element) {
        if (obj == null)
            return null;
        JsonElement el = obj.get(element);
        // Null is returned for a missing key or for any non-array element, including JSON null.
        if ((el == null) || (!el.isJsonArray()))
            return null;
        return el.getAsJsonArray();
    }

    public static JsonObject getJsonObject(JsonObject obj, String element) {
        if (obj == null)
            return null;
        JsonElement el = obj.get(element);
        if ((el == null) || (!el.isJsonObject()))
            return null;
        return el.getAsJsonObject();
    }
}
