/*
 * Asks the server configured under CONFIG_NAME to start a password restore for an email address.
 * Setup happens on the calling thread, and the sending, reading and parsing happen on a new worker
 * thread. The body carries a platform tag, an MD5 hash of the prefixed email and a language code.
 * A parsed reply reaches the delegate as a JSAPIBMResponseCodeItem, whose success() tells whether
 * the server accepted the request. Otherwise the delegate gets onFailure, also on the worker
 * thread.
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

public class JSAPIBMPasswordRestore extends JSAPI {

    public static final String CONFIG_NAME = "BM_PasswordRestore";

    public JSAPIBMPasswordRestore(ConfigItem config) {
        super(config);
    }

    public JSAPIBMPasswordRestore() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    /**
     * Returns false only when no configuration is loaded. It returns true in every other case,
     * including when setup failed and onFailure was already delivered.
     */
    public boolean request(String email, String lang, JSAPIDelegate delegate) {

        if (apiConfig == null) {
            if (delegate != null) {
                delegate.onFailure();
            }
            return false;
        }

        try {
            // Sets the default SSL socket factory for the whole process, not just for this
            // connection.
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
                        parameters.addProperty("platform", "android");
                        // Only the MD5 of the fixed prefix plus the email goes into the body; the
                        // address itself is not sent.
                        parameters.addProperty("email_hash", EncodingUtils.MD5Encoding("b_m__eu___" + email));
                        parameters.addProperty("lang", lang);

                        applyBodyParameters(connection, parameters);

                        connection.connect();
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        BufferedInputStream bin = new BufferedInputStream(
                                connection.getInputStream());
                        byte[] chunk = new byte[1024];
                        int ch = 0;
                        // Copies the reply in 1024-byte chunks until the end of the stream, marked
                        // by read returning -1.
                        while ((ch = bin.read(chunk)) > -1) {
                            baos.write(chunk, 0, ch);
                        }
                        bin.close();
                        object = baosToJsonObject(baos);
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    } finally {
                        // Runs before the delegate call, whether or not reading succeeded.
                        connection.disconnect();
                    }

                    if (delegate != null) {
                        if (object != null) {
                            delegate.onResponse(new JSAPIBMResponseCodeItem(object));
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
