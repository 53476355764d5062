/*
 * Sends a login request to the endpoint configured under CONFIG_NAME and reports the parsed reply
 * to a JSAPIDelegate. request does its setup on the calling thread. A new worker thread then
 * builds the JSON body, sends it, reads the whole reply and parses it, so the delegate's
 * onResponse or onFailure runs on that worker thread. A reply that parses is wrapped in
 * JSAPIBMLoginItem whatever its response code. Any exception, or a parse that yields null, ends in
 * onFailure.
 */
package eu.midetec.android.api;

import com.google.gson.JsonObject;

import eu.midetec.android.utils.EncodingUtils;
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

public class JSAPIBMLogin extends JSAPI {

    public static final String CONFIG_NAME = "BM_Login";

    public JSAPIBMLogin(ConfigItem config) {
        super(config);
    }

    /**
     * Whatever the lookup by CONFIG_NAME returns becomes the configuration; when it is null,
     * request reports failure without any network work.
     */
    public JSAPIBMLogin() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    /**
     * Returns false only when there is no configuration. Otherwise it returns true, even if setup
     * threw an IOException and the delegate was already given onFailure, so true does not mean the
     * login succeeded.
     */
    public boolean request(String user, String password, String deviceId, String uuId, JSAPIDelegate delegate) {

        if (apiConfig == null) {
            if (delegate != null) {
                delegate.onFailure();
            }
            return false;
        }

        try {
            // Replaces the process-wide default SSL socket factory, so it affects every
            // HttpsURLConnection created afterwards in the app, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL apiURL = new URL(apiConfig.urlFormat);
            Timber.e("Request: %s", apiURL.toString());
            // openConnection only creates the connection object; no network traffic happens until
            // connect runs on the worker thread.
            final HttpURLConnection connection = (HttpURLConnection) apiURL.openConnection();
            connection.setConnectTimeout(apiConfig.timeoutMs);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JsonObject object = null;
                    try {
                        JsonObject parameters = new JsonObject();
                        parameters.addProperty("platform", "android");
                        // The username is hashed with MD5 after the fixed prefix and the password
                        // with SHA-256, so neither appears as plain text in the body.
                        parameters.addProperty("user_hash", EncodingUtils.MD5Encoding("b_m__eu___" + user));
                        parameters.addProperty("password_hash", EncodingUtils.SHA256Encoding(password));
                        parameters.addProperty("device_id", deviceId);
                        parameters.addProperty("uuid", uuId);

                        applyBodyParameters(connection, parameters);

                        connection.connect();
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Reads the reply in 1024-byte chunks until read returns -1;
                        // try-with-resources closes the stream even if reading fails.
                        try (BufferedInputStream bin = new BufferedInputStream(
                                connection.getInputStream())) {
                            byte[] chunk = new byte[1024];
                            int ch;
                            while ((ch = bin.read(chunk)) > -1) {
                                baos.write(chunk, 0, ch);
                            }
                        }
                        object = baosToJsonObject(baos);
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    } finally {
                        // Runs in finally, before the delegate is called, on both the success and
                        // the failure path.
                        connection.disconnect();
                    }

                    if (delegate != null) {
                        if (object != null) {
                            delegate.onResponse(new JSAPIBMLoginItem(object));
                        } else {
                            delegate.onFailure();
                        }
                    }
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
