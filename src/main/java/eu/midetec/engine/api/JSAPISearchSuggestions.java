/*
 * Sends a search-suggestion GET request built from the config's urlFormat, filled in order with
 * the percent-encoded query, a language tag and a session token. The reply is read on a new thread
 * and parsed into a JSAPISearchSuggestionsItem for the delegate. Each call stores its connection
 * in the shared connection field. A worker whose connection was replaced by a later call drops its
 * reply without notifying the delegate.
 */
package eu.midetec.engine.api;

import android.net.Uri;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPISearchSuggestions extends JSAPI {

    public static final String CONFIG_NAME = "searchSuggestions";

    public JSAPISearchSuggestions(ConfigItem config) {
        super(config);
    }

    public JSAPISearchSuggestions() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    /**
     * Executes search suggestion request. Provides {@link JSAPISearchSuggestionsItem} on success.
     * @param delegate any where that implements {@link JSAPIDelegate}, or null.
     * @return true if request was performed, false if any issues faced.
     */
    public boolean request(String apiRequest, String languageTag, String sessionToken, JSAPIDelegate delegate) {
        if (apiConfig == null) {
            if (delegate != null) {
                delegate.onFailure();
            }
            return false;
        }

        try {
            // Only the query is encoded, so "new york" becomes "new%20york"; the language tag and
            // session token go in as given.
            String r = String.format(Locale.US, this.apiConfig.urlFormat, Uri.encode(apiRequest), languageTag, sessionToken);

            // Replaces the process-wide default socket factory for all HttpsURLConnections opened
            // afterwards.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());

            final URL url = new URL(r);
            Timber.e("Request: %s", url.toString());
            // Marks this connection as the newest for the staleness check in the worker.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(this.apiConfig.timeoutMs);
            connection.setReadTimeout(this.apiConfig.timeoutMs);
            final HttpURLConnection connection_final = connection;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Timed from the worker's start, so both logged durations include connecting
                    // and downloading.
                    long t = System.currentTimeMillis();

                    JsonObject response = null;

                    try {
                        connection_final.connect();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // getInputStream throws for HTTP error statuses, so those replies end in
                        // onFailure.
                        BufferedInputStream in = new BufferedInputStream(connection_final.getInputStream());
                        byte[] buf = new byte[1024];
                        int n = 0;

                        while (-1 != (n = in.read(buf))) {
                            baos.write(buf, 0, n);
                        }

                        // A later call has replaced the field, so the body is dropped and, after
                        // finally disconnects, the delegate is not called.
                        if (connection != connection_final) {
                            Timber.e("Outdated. Ignored.");
                            return;
                        }

                        Timber.e("Response, without parsing into object in: " + (System.currentTimeMillis() - t) + " ms.");

                        response = JSAPI.baosToJsonObject(baos);
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    } finally {
                        connection_final.disconnect();
                    }

                    // Runs on the worker thread; any exception above leaves response null and
                    // leads to onFailure.
                    if (delegate != null) {
                        if (response != null) {
                            JSAPISearchSuggestionsItem searchSuggestionItem = new JSAPISearchSuggestionsItem(response);

                            Timber.e("Response, with parsing into object in: " + (System.currentTimeMillis() - t) + " ms.");

                            delegate.onResponse(searchSuggestionItem);
                        } else {
                            delegate.onFailure();
                        }
                    }
                }
            }).start();
        } catch (IOException e) {
            // URL or connection setup failed; onFailure runs on the caller's thread and false is
            // returned.
            if (delegate != null) {
                delegate.onFailure();
            }

            Timber.e(e.toString());
            return false;
        }

        // true only means the request was started; the result comes through the delegate.
        return true;
    }
}
