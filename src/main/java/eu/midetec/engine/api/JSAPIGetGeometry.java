/*
 * Fetches one geometry by type and id with a GET request and hands the parsed JSON object to a
 * JSAPIDelegate. request maps the caller's type name to a layer name and fills the two
 * placeholders of the configured URL format. It prepares the connection on the calling thread,
 * then connects, reads and parses on a new thread, so delegate callbacks run on that worker
 * thread. A result is dropped with no callback when the connection field no longer matches the one
 * the worker captured.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPIGetGeometry extends JSAPI {

    //
    // Constants

    public static final String CONFIG_NAME  = "getGeometry";

    //
    // Initialization

    public JSAPIGetGeometry() {
        // The default registry has no entry under this name, so unless addConfig stored one the
        // config is null and every request fails at once.
        this( JSAPIConfigManager.getConfig(CONFIG_NAME) );
    }

    public JSAPIGetGeometry(ConfigItem configItem) {
        super(configItem);
    }

    //
    // Requests

    public boolean request(String geometryType, String id, JSAPIDelegate delegate){

        // Unlisted type names pass through unchanged, e.g. "lake" becomes "kijs_lake" while "foo"
        // stays "foo".
        switch (geometryType){
            case "iela":
                geometryType    = "kijs_iela";
                break;
            case "swamp":
                geometryType    = "kijs_purvi";
                break;
            case "river":
                geometryType    = "kijs_river";
                break;
            case "lake":
                geometryType    = "kijs_lake";
                break;
            case "island":
                geometryType    = "kijs_salas";
                break;
            case "protected_area":
                geometryType    = "kijs_protected_area";
                break;
            case "park_forest":
                geometryType    = "kijs_parki_mezi";
                break;
            case "admin_vien":
                geometryType    = "kijs_admin_vien";
                break;
            case "terit_vien":
                geometryType    = "kijs_terit_vien";
                break;
        }


        // This is the only false return; every later outcome returns true and reports through the
        // delegate.
        if(apiConfig == null){
            if(delegate != null) { delegate.onFailure(); }
            return  false;
        }

        try {
            // The first placeholder takes the mapped type and the second the id, and Locale.US
            // keeps formatting independent of the device locale.
            String urlString = String.format(Locale.US, apiConfig.urlFormat, geometryType, id);

            // Sets the default for every HttpsURLConnection opened afterwards in the process, not
            // only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL url = new URL(urlString);
            Timber.e("Request: %s", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            // Connect and read timeouts come from config.
            connection.setConnectTimeout(apiConfig.timeoutMs);
            connection.setReadTimeout(apiConfig.timeoutMs);
            // An effectively final copy for the worker, which also serves as the token later
            // compared with the field.
            HttpURLConnection connection_final = connection;

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    long millis = System.currentTimeMillis();

                    JsonObject json     = null;
                    try {
                        connection_final.connect();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        BufferedInputStream is = new BufferedInputStream(connection_final.getInputStream());
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // read returns -1 at end of stream, and each chunk of up to 1024 bytes is
                        // appended.
                        while ((len = is.read(buffer)) > -1) {
                            baos.write(buffer, 0, len);
                        }

                        // A newer request or cancel replaced the field, so returning here skips
                        // the delegate entirely, though the finally block still disconnects.
                        if(connection != connection_final) {
                            Timber.e("Outdated. Ignored.");
                            return;
                        }

                        Timber.e("Response, without parsing into object in: %s ms.", System.currentTimeMillis()-millis);
                        json = baosToJsonObject(baos);
                    } catch (Exception e){
                        // Connection, read and parse errors leave json null, which is reported as
                        // onFailure below.
                        Timber.e(e.toString());
                    } finally {
                        connection_final.disconnect();
                    }

                    if(delegate != null) {
                        if (json != null) {
                            JSJsonItem resultItem = new JSJsonItem(json);

                            Timber.e("Response, with parsing into object in: %s ms.", System.currentTimeMillis()-millis);
                            delegate.onResponse(resultItem);

                        } else {
                            // Also reached when the body was not a JSON object.
                            delegate.onFailure();
                        }
                    }
                }
            });

            thread.start();

        } catch (IOException e) {
            // Thrown by URL creation or connection setup before any thread starts; the method
            // still returns true.
            if(delegate != null) { delegate.onFailure(); }
            Timber.e(e.toString());
        }

        return true;
    }
}
