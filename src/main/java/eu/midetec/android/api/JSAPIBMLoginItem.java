/*
 * Login reply model that adds a subscription expiry time and an API key to the response code read
 * by JSAPIBMResponseCodeItem.
 */
package eu.midetec.android.api;

import com.google.gson.JsonObject;

import eu.midetec.engine.utils.JsonUtils;

public class JSAPIBMLoginItem extends JSAPIBMResponseCodeItem {
    public static final String KEY_SUBSCRIPTION_EXPIRES_DATE = "subscription_expires_date";
    public static final String KEY_API_KEY = "api_key";

    public long subscriptionExpiresDate;
    public String apiKey;

    public JSAPIBMLoginItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);

        // Converts seconds to milliseconds: a value of 86400 becomes 86400000, which can be passed
        // straight to java.util.Date.
        subscriptionExpiresDate = JsonUtils.getLong(this.jsonObject, KEY_SUBSCRIPTION_EXPIRES_DATE) * 1000;

        this.apiKey = JsonUtils.getString(this.jsonObject, KEY_API_KEY);
    }
}
