/*
 * Base class for the HTTP API clients: each subclass keeps a ConfigItem with a URL format and a
 * timeout, opens an HttpURLConnection into the shared connection field, and runs that connection
 * on a worker thread. The static helpers turn a buffered response into a Gson JsonObject and write
 * request bodies either form-encoded or as raw JSON. A worker compares the connection it captured
 * with the current field, so a newer request or cancel makes older results take the outdated path.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.midetec.engine.utils.JsonUtils;
import eu.midetec.engine.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

public abstract class JSAPI {

    protected ConfigItem apiConfig;
    /**
     * Holds the most recent connection, which request and cancel write and each worker thread
     * reads to learn whether its request was superseded.
     */
    protected HttpURLConnection connection;

    public JSAPI(ConfigItem apiConfig){
        this.apiConfig = apiConfig;
    }

    public void cancel(){
        if(connection==null) return;

        // Only clears the reference and does not close the socket, so a running worker still
        // finishes reading, then sees the mismatch and takes its outdated path.
        connection = null;
    }

    //
    // Functions
    //

    public static JsonObject baosToJsonObject(ByteArrayOutputStream baos){
        JsonParser parser = new JsonParser();
        JsonObject json     = null;
        try {
            // Decodes with the platform default charset and returns null when the text is not
            // valid JSON or not an object; callers treat null as failure.
            json = parser.parse(baos.toString()).getAsJsonObject();
        } catch (Exception ignored) { }

        return json;
    }

    public static String buildParameter(String key, String value){
        try {
            // Both parts are form-URL-encoded with UTF-8 and a trailing & is always appended, e.g.
            // key "a b" and value "x&y" give "a+b=x%26y&".
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String buildParameters(JsonObject body){
        try {
            StringBuilder bd = new StringBuilder();

            for (Map.Entry<String, JsonElement> entry : body.entrySet()){
                // getAsString throws for object, array or null values, and the catch then returns
                // an empty string instead of a partial one.
                bd.append(buildParameter(entry.getKey(), entry.getValue().getAsString()));
            }

            return bd.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void applyBodyParameters(HttpURLConnection connection, JsonObject body) {
        if(body == null) return;

        try {
            // Output must be enabled before getOutputStream, and this must run before the response
            // is read; write errors are swallowed.
            connection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(buildParameters(body));
            wr.flush();
            wr.close();
        } catch (Exception ignored) { }
    }

    public static void applyJsonBodyParameters(HttpURLConnection connection, JsonObject body) {
        if(body == null) return;

        try {
            connection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            // Sends the object's JSON text as the body, leaving Content-Type to the caller.
            wr.write(body.toString());
            wr.flush();
            wr.close();
        } catch (Exception ignored) { }
    }

    //
    // Auto functions

    public void tryToSetConfigItem(ConfigItem configItem){
        // A null item is ignored, so the current config stays.
        if(configItem==null) return;

        apiConfig = configItem;
    }

    /*
     *
     * { "urlformat": "URL_STRING", "timeout_ms": INT }
     *
     */
    public static class ConfigItem extends JSJsonItem {
        public static final String KEY_URLFORMAT          = "urlformat";
        public static final String KEY_TIMEOUTMS          = "timeout_ms";

        /**
         * Kept in step with the backing jsonObject: setJsonObject reads both keys, and each setter
         * writes both the field and the matching property.
         */
        public String urlFormat;
        public int    timeoutMs;

        public ConfigItem(JsonObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);

            // Reads from this.jsonObject after super has stored it, and urlFormat passes through
            // the same conversion that setUrlFormat applies.
            urlFormat   = StringUtils.parseiOSStringToAndroid( JsonUtils.getString(this.jsonObject, KEY_URLFORMAT) );
            timeoutMs   = JsonUtils.getInt(this.jsonObject, KEY_TIMEOUTMS);
        }

        public void setUrlFormat(String urlFormat) {
            this.urlFormat  = StringUtils.parseiOSStringToAndroid(urlFormat);
            jsonObject.addProperty(KEY_URLFORMAT, this.urlFormat);
        }

        public void setTimeoutMs(int timeoutMs) {
            this.timeoutMs  = timeoutMs;
            jsonObject.addProperty(KEY_TIMEOUTMS, this.timeoutMs);
        }
    }
}
