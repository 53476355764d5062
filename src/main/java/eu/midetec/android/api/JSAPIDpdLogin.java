/*
 * Checks access for an already hashed user and a device id against the endpoint configured under
 * CONFIG_NAME. Setup happens on the caller's thread, and a worker thread sends the JSON body,
 * reads and parses the reply, then calls the delegate. The result also carries the HTTP status
 * code. For that reason the connection is kept until after the delegate has been called and is
 * disconnected at the end of the worker.
 */
package eu.midetec.android.api;

import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSAPI;
import eu.midetec.engine.api.JSAPIConfigManager;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.TLSEnabledSocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPIDpdLogin extends JSAPI {

    public static final String CONFIG_NAME = "DPD_Login";

    public JSAPIDpdLogin(ConfigItem config) {
        super(config);
    }

    public JSAPIDpdLogin() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    /**
     * userMD5 is sent as user_hash unchanged; no hashing happens here. Returns false only when the
     * configuration is missing.
     */
    public boolean request(String userMD5, String deviceId, JSAPIDelegate delegate) {

        if (apiConfig == null) {
            if (delegate != null) {
                delegate.onFailure();
            }
            return false;
        }

        try {
            // Changes the process-wide default SSL socket factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL apiURL = new URL(apiConfig.urlFormat);
            Timber.e("Request: %s", apiURL.toString());
            final HttpURLConnection connection = (HttpURLConnection) apiURL.openConnection();
            connection.setConnectTimeout(apiConfig.timeoutMs);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JsonObject object = null;
                    try {
                        JsonObject parameters = new JsonObject();
                        // The body has only these two fields and no platform tag.
                        parameters.addProperty("user_hash", userMD5);
                        parameters.addProperty("device_id", deviceId);

                        applyBodyParameters(connection, parameters);

                        connection.connect();
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        BufferedInputStream bin = new BufferedInputStream(
                                connection.getInputStream());
                        byte[] chunk = new byte[1024];
                        int ch;
                        while ((ch = bin.read(chunk)) > -1) {
                            baos.write(chunk, 0, ch);
                        }
                        bin.close();
                        // Exceptions from sending or reading leave object null, which turns into
                        // onFailure below.
                        object = baosToJsonObject(baos);
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    }

                    if (delegate != null) {
                        if (object != null) {
                            try {
                                // getResponseCode reads the HTTP status of the reply already
                                // received; if it throws, the stack trace is printed and the
                                // delegate gets onFailure instead.
                                delegate.onResponse(new JSAPIDpdLoginItem(object, connection.getResponseCode()));
                            } catch (IOException e) {
                                e.printStackTrace();
                                delegate.onFailure();
                            }
                        } else {
                            delegate.onFailure();
                        }
                    }
                    // Disconnects only after the delegate has returned, so the status code above
                    // is read while the connection is still open.
                    connection.disconnect();
                }
            }).start();
        } catch (IOException e) {
            if (delegate != null) {
                delegate.onFailure();
            }
            Timber.e(e.toString());
        }
        return true;
    }
}
