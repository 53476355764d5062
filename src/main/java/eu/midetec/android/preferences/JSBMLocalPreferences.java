/*
 * Loads the app's local preferences through the savable-preferences base, copies selected keys
 * into typed fields whenever a JSON object is set, and writes changes back with put and push. The
 * constructor loads first, then reads the stored first-run flag. The setters update both the
 * stored JSON and the matching field, so getters need no JSON lookup.
 */
package eu.midetec.android.preferences;

import com.google.gson.JsonObject;

import eu.midetec.engine.preferences.JSSavablePreferences;
import eu.midetec.engine.utils.JsonUtils;

import java.util.UUID;

/**
 * Class to keep local preferences of the app
 */
public class JSBMLocalPreferences extends JSSavablePreferences {

    private static final String PREFERENCE_FILE_DOWNLOADED_DATES = "file_downloaded_dates";
    private static final String PREFERENCE_FIRSTRUN = "firstrun";
    private static final String PREFERENCE_TELEMETRY_UUID = "telemetry_uuid";
    private static final String PREFERENCE_TELEMETRY_UUID_TIMESTAMP = "telemetry_uuid_timestamp";
    private static final String PREFERENCE_API_KEY = "api_key";

    private boolean 	isFirstRun;
    private UUID 		telemetryUuid;
    /**
     * Boxed so it stays null until a timestamp has been loaded or set.
     */
    private Long 		telemetryUuidTimestamp;
    private JsonObject  fileDownloadedDates;
    private String		apiKey = null;

    public JSBMLocalPreferences(String filename) {
        super(null, filename);
        // Loading comes before the first-run check because that check reads jsonObject.
        pull();
        // On the first launch the flag is missing, so this instance reports true while false is
        // stored and pushed; the next construction then reads false.
        if(initIsFirstRun()) {
            setFirstRun(false);
        }
    }

    @Override
    public void setJsonObject(JsonObject newJsonObject) {
        super.setJsonObject(newJsonObject);
        fileDownloadedDates = JsonUtils.getJsonObject(jsonObject, PREFERENCE_FILE_DOWNLOADED_DATES);
        if(fileDownloadedDates == null){
            fileDownloadedDates = new JsonObject();
        }
        // Telemetry fields are assigned only when their key exists, so a missing key leaves the
        // previous value in place, which is null on a fresh instance.
        if(jsonObject.has(PREFERENCE_TELEMETRY_UUID)){
            telemetryUuid = UUID.fromString(jsonObject.get(PREFERENCE_TELEMETRY_UUID).getAsString());
        }
        if(jsonObject.has(PREFERENCE_TELEMETRY_UUID_TIMESTAMP)){
            telemetryUuidTimestamp = jsonObject.get(PREFERENCE_TELEMETRY_UUID_TIMESTAMP).getAsLong();
        }
        if(jsonObject.has(PREFERENCE_API_KEY)){
            // An explicit JSON null clears apiKey; an absent key leaves it unchanged.
            if(jsonObject.get(PREFERENCE_API_KEY).isJsonNull()){
                apiKey = null;
            } else {
                apiKey = jsonObject.get(PREFERENCE_API_KEY).getAsString();
            }
        }
    }

    private boolean initIsFirstRun() {
        try {
            // A missing key makes get return null and getAsBoolean then throws, so an absent or
            // unreadable value counts as a first run.
            isFirstRun = jsonObject.get(PREFERENCE_FIRSTRUN).getAsBoolean();
        } catch(Exception e) {
            isFirstRun = true;
        }
        return isFirstRun;
    }

    private void setFirstRun(boolean firstRun) {
        put(PREFERENCE_FIRSTRUN, firstRun).push();
    }

    /**
     * Get whether it is first run after installation
     * @return boolean
     */
    public boolean isFirstRun() {
        return isFirstRun;
    }

    public JSBMLocalPreferences setFileDownloadedDates(JsonObject dates) {
        // Unlike the telemetry and API key setters, this one does not call push; it returns this
        // for chaining.
        put(PREFERENCE_FILE_DOWNLOADED_DATES, dates);
        fileDownloadedDates = dates;
        return this;
    }

    public JsonObject getFileDownloadedDates() {
        return fileDownloadedDates;
    }

    public JSBMLocalPreferences setTelemetryUuid(UUID uuid) {
        // A single timestamp is taken so the stored value and the field agree.
        long now = System.currentTimeMillis();
        put(PREFERENCE_TELEMETRY_UUID, String.valueOf(uuid));
        put(PREFERENCE_TELEMETRY_UUID_TIMESTAMP, now);
        push();
        telemetryUuid = uuid;
        telemetryUuidTimestamp = now;
        return this;
    }

    public Long getTelemetryUuidTimestamp() {
        return telemetryUuidTimestamp;
    }

    public UUID getTelemetryUuid() {
        return telemetryUuid;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;

        // Null removes the key instead of storing a JSON null; the change is pushed either way.
        if (apiKey == null) {
            remove(PREFERENCE_API_KEY);
        } else {
            put(PREFERENCE_API_KEY, apiKey);
        }

        push();
    }

    public String getApiKey() {
        return apiKey;
    }
}
