/*
 * Fetches the update description from the config's URL on a new thread and blocks the caller with
 * join until that thread ends. Unless the wait is interrupted, a non-null delegate has therefore
 * been called before request returns. After the config check, request returns true whatever
 * happens, so success or failure shows only through the delegate.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPIUpdate extends JSAPI {

    public static final String CONFIG_NAME = "update";

    public JSAPIUpdate(ConfigItem config) {
        super(config);
    }

    public JSAPIUpdate() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    /**
     * Executes update request and waits for it to finish. Provides {@link JSAPIUpdateItem} on success.
     *
     * @param delegate any where that implements {@link JSAPIDelegate}, or null.
     *
     * @return true if request was performed, false if any issues faced.
     */
    public boolean request(JSAPIDelegate delegate) {
        if (apiConfig == null) {
            if (delegate != null) {
                delegate.onFailure();
            }
            return false;
        }

        try {
            // Replaces the process-wide default socket factory for all HttpsURLConnections opened
            // afterwards.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());

            // urlFormat is passed to URL directly, with no placeholders filled, so a '%' in it is
            // not read as a format specifier.
            final URL url = new URL(this.apiConfig.urlFormat);
            Timber.e("Request: %s", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(this.apiConfig.timeoutMs);
            connection.setReadTimeout(this.apiConfig.timeoutMs);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    JsonObject response = null;
                    final HttpURLConnection conn = connection;

                    try {
                        connection.connect();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                        byte[] buf = new byte[1024];
                        int n = 0;

                        while (-1 != (n = in.read(buf))) {
                            baos.write(buf, 0, n);
                        }

                        // Any exception here or above leaves response null, which leads to
                        // onFailure.
                        response = JSAPI.baosToJsonObject(baos);
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    } finally {
                        conn.disconnect();
                    }

                    // Runs on the worker thread while the caller waits in join.
                    if (delegate != null) {
                        if (response != null) {
                            delegate.onResponse(new JSAPIUpdateItem(response));
                        } else {
                            delegate.onFailure();
                        }
                    }
                }
            });

            t.start();
            // If the wait is interrupted, the worker keeps running and still calls the delegate
            // itself; the catch below only restores the interrupt flag.
            t.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller; request still returns true.
            Thread.currentThread().interrupt();
            Timber.e(e.toString());
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onFailure();
            }

            Timber.e(e.toString());
        }

        // Reached after every outcome once a config exists, so false only signals a missing
        // config.
        return true;
    }
}
