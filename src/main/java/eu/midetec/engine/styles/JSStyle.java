/*
 * Describes a base map style read from JSON: its name, three URL variants, attribution, zoom
 * limits, optional geographic bounds and paid and DPD flags. The constructor only hands the object
 * to the superclass. Every field is filled in the overridden setJsonObject, which also keeps the
 * raw object and turns the bounds array into a LatLngBounds. Callers read zoom limits through
 * getMinzoom and getMaxzoom, which replace the value -1 with the map-wide limits 1 and 19.
 */
package eu.midetec.engine.styles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

public class JSStyle extends JSJsonItem {

    public final static String KEY_NAME = "name";
    public final static String KEY_URL = "url";
    public final static String KEY_URL_WITH_POI = "urlWithPoi";
    public final static String KEY_URL_WITH_OVERLAYS = "urlWithOverlays";
    public final static String KEY_ATTRIBUTION = "attribution";
    public final static String KEY_MINZOOM = "minzoom";
    public final static String KEY_MAXZOOM = "maxzoom";
    public final static String KEY_BOUNDS = "bounds";
    public static final String KEY_PAID_VERSION = "paidVersion";
    public static final String KEY_DPD_VERSION = "dpdVersion";

    public static final double MAP_MINZOOM = 1;
    public static final double MAP_MAXZOOM = 19;

    public JsonObject jsonObject;

    public String name;
    public String url;
    public String urlWithPoi;
    public String urlWithOverlays;
    public String attribution;
    public double minzoom;
    public double maxzoom;
    public JsonArray bounds;
    private boolean paidVersion;
    private boolean dpdVersion;
    private LatLngBounds latLngBounds;


    public JSStyle(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);
        // The raw object is also kept in this class's own public field.
        this.jsonObject = jsonObject;
        name = JsonUtils.getString(jsonObject, KEY_NAME);
        url = JsonUtils.getString(jsonObject, KEY_URL);
        urlWithPoi = JsonUtils.getString(jsonObject, KEY_URL_WITH_POI);
        urlWithOverlays = JsonUtils.getString(jsonObject, KEY_URL_WITH_OVERLAYS);
        attribution = JsonUtils.getString(jsonObject, KEY_ATTRIBUTION);
        minzoom = JsonUtils.getDouble(jsonObject, KEY_MINZOOM);
        maxzoom = JsonUtils.getDouble(jsonObject, KEY_MAXZOOM);
        bounds = JsonUtils.getJsonArray(jsonObject, KEY_BOUNDS);
        paidVersion = JsonUtils.getBoolean(jsonObject, KEY_PAID_VERSION);
        dpdVersion = JsonUtils.getBoolean(jsonObject, KEY_DPD_VERSION);
        // A missing bounds array is replaced by an empty one so buildLatLngBounds can check its
        // size, which then yields null.
        if (bounds == null) {
            bounds = new JsonArray();
        }
        latLngBounds = buildLatLngBounds(bounds);
    }

    private static LatLngBounds buildLatLngBounds(JsonArray jsonArray) {
        // Only exactly four numbers form bounds, passed in array order to LatLngBounds.from; three
        // or five elements give null, meaning no bounds.
        if (jsonArray.size()==4) {
            return LatLngBounds.from(jsonArray.get(0).getAsDouble(),
                    jsonArray.get(1).getAsDouble(),
                    jsonArray.get(2).getAsDouble(),
                    jsonArray.get(3).getAsDouble());
        } else {
            return null;
        }
    }

    public double getMinzoom() {
        // -1 marks an unset limit: a stored -1 returns 1, while a stored 5 returns 5 unchanged.
        return this.minzoom == -1 ? MAP_MINZOOM : this.minzoom;
    }

    public double getMaxzoom() {
        // The same rule applies to the upper limit: a stored -1 returns 19.
        return this.maxzoom == -1 ? MAP_MAXZOOM : this.maxzoom;
    }

    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }

    /**
     * Checks if the style is Paid Version
     * @return <code>true</code> if is paid, otherwise <code>false</code>
     */
    public boolean isPaidVersion() {
        return paidVersion;
    }

    /**
     * Checks if the style is DPD version
     * @return <code>true</code> if is DPD, otherwise <code>false</code>
     */
    public boolean isDpdVersion() {
        return dpdVersion;
    }
}
