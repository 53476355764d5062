/*
 * Wraps a cadastral reverse-geocode response, copying its code, ownership status and area into
 * public fields whenever the JSON object is set.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonObject;

import eu.midetec.engine.utils.JsonUtils;

public class JSAPIReverseGeocodeCadastralItem extends JSJsonItem {

    //
    // Constants - FIELDS

    public static final String KEY_CODE                = "code";
    public static final String KEY_OWNERSHIP_STATUS    = "ownership_status";
    public static final String KEY_AREA                = "area";

    //
    // Objects

    public String code;
    public String ownership_status;
    public double area;

    //
    // Initialization

    public JSAPIReverseGeocodeCadastralItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    //
    // Setters

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        // All three fields are re-read on every call, so setting a new object refreshes them
        // together.
        super.setJsonObject(jsonObject);

        this.code               = JsonUtils.getString(jsonObject, KEY_CODE);
        this.ownership_status   = JsonUtils.getString(jsonObject, KEY_OWNERSHIP_STATUS);
        this.area               = JsonUtils.getDouble(jsonObject, KEY_AREA);
    }
}
