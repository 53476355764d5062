/*
 * Base reply model for the BM endpoints: it reads the integer response_code from the JSON and
 * treats 0 as success; the login reply extends it.
 */
package eu.midetec.android.api;

import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

public class JSAPIBMResponseCodeItem extends JSJsonItem {

    public static final int VALUE_RESPONSE_CODE_OK                              = 0;

    public static final String KEY_RESPONSE_CODE                                = "response_code";

    public int response_code;

    public JSAPIBMResponseCodeItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);

        this.response_code = JsonUtils.getInt(jsonObject, KEY_RESPONSE_CODE);
    }

    /**
     * True only when response_code is exactly 0; any other code, negative or positive, counts as
     * failure.
     */
    public boolean success() {
        return this.response_code == VALUE_RESPONSE_CODE_OK;
    }
}
