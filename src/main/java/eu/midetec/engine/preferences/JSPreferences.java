/*
 * Wraps a Gson JsonObject as a typed key/value store, with chainable put methods and typed getters
 * that take a default. When a key is missing or holds JSON null, a getter writes the default into
 * the object and calls push, so the default becomes stored. Here pull and push do nothing;
 * subclasses override them to load and save the object. Strings can be turned from iOS-style
 * format specifiers into Java ones before use.
 */
package eu.midetec.engine.preferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;

public class JSPreferences extends JSJsonItem {
    /**
     * Maps iOS format specifiers to Java Formatter ones: %@ becomes %s, and %li and %i become %d.
     * For example, "%@ has %li items" turns into "%s has %d items". A null input gives null.
     */
    public static String parsediOStoAndroidString(String iOSString) {
        if (iOSString == null) {
            return null;
        }
        return iOSString
                .replaceAll("%@", "%s")
                .replaceAll("%li", "%d")
                .replaceAll("%i", "%d");
    }

    public JSPreferences(JsonObject jsonObject) {
        super(jsonObject);
    }

    public void pull() {}

    public void push() {}

    public JSPreferences put(String key, boolean value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JSPreferences put(String key, double value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JSPreferences put(String key, int value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JSPreferences put(String key, long value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JSPreferences put(String key, String value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JSPreferences put(String key, JsonElement value) {
        jsonObject.add(key, value);
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        JsonElement element = jsonObject.get(key);
        // A missing key and an explicit JSON null are treated alike: the default is stored, push
        // is called and the default is returned. A present value of another type is left to Gson's
        // conversion.
        if (element == null || element.isJsonNull()) {
            put(key, defaultValue);
            push();
            return defaultValue;
        }
        return element.getAsBoolean();
    }

    public double getDouble(String key, double defaultValue) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            put(key, defaultValue);
            push();
            return defaultValue;
        }
        return element.getAsDouble();
    }

    public int getInt(String key, int defaultValue) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            put(key, defaultValue);
            push();
            return defaultValue;
        }
        return element.getAsInt();
    }

    public long getLong(String key, long defaultValue) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            put(key, defaultValue);
            push();
            return defaultValue;
        }
        return element.getAsLong();
    }

    public String getString(String key, String defaultValue) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            put(key, defaultValue);
            push();
            return defaultValue;
        }
        return element.getAsString();
    }

    public JsonObject getJsonObject(String key) {
        // Unlike the typed getters, this stores no default; Gson's getAsJsonObject gives null for
        // a missing key.
        return jsonObject.getAsJsonObject(key);
    }

    public JsonArray getJsonArray(String key) {
        return jsonObject.getAsJsonArray(key);
    }

    public boolean remove(String key) {
        return jsonObject.remove(key) != null;
    }

    /**
     * Reads with the same default-storing rule as getString and then converts the format
     * specifiers. The stored value stays in iOS form.
     */
    public String getParsedString(String key, String defaultValue) {
        return parsediOStoAndroidString(getString(key, defaultValue));
    }
}
