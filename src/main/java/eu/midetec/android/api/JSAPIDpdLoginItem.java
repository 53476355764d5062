/*
 * Access reply model holding the access_granted flag from the JSON and the HTTP status code given
 * by the caller.
 */
package eu.midetec.android.api;

import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

public class JSAPIDpdLoginItem extends JSJsonItem {
    public static final String KEY_ACCESS_GRANTED = "access_granted";

    public boolean access_granted;
    /**
     * HTTP status code of the reply, set by the constructor and not read from the JSON.
     */
    public int response_code;

    public JSAPIDpdLoginItem(JsonObject jsonObject, int response_code) {
        super(jsonObject);
        this.response_code = response_code;
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);

        this.access_granted = JsonUtils.getBoolean(this.jsonObject, KEY_ACCESS_GRANTED);
    }
}
