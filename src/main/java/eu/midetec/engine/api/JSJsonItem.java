package eu.midetec.engine.api;

import com.google.gson.JsonObject;

/**
 * Holds its own deep copy, so later edits to the caller's object or to a returned copy never reach
 * the item.
 */
public class JSJsonItem {

    protected JsonObject jsonObject;
    public int type;

    /**
     * Calls the overridable setJsonObject before subclass field initializers run, so subclass
     * fields set there must have no initializers.
     */
    public JSJsonItem(JsonObject jsonObject) {
        this.setJsonObject(jsonObject);
    }

    /**
     * Sets a copy of the {@link JsonObject} for this item.
     *
     * @param jsonObject {@link JsonObject} that contains information for this item.
     */
    public void setJsonObject(JsonObject jsonObject) {
        // null becomes an empty object, so jsonObject is never null.
        this.jsonObject = (jsonObject != null) ? jsonObject.deepCopy() : new JsonObject();
    }

    /**
     * Provides copy of a {@link JsonObject} that this item holds.
     *
     * @return copy of a {@link JsonObject} for original item.
     */
    public JsonObject getJsonObject() {
        return this.jsonObject.deepCopy();
    }
}
