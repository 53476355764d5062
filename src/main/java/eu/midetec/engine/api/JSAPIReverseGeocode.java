/*
 * Looks up what lies at a map point with a GET request and returns the answer as an address item,
 * or as a cadastral item when only cadastral data is asked for. request fills latitude and
 * longitude into the configured URL format and prepares the connection on the calling thread. It
 * reads the response on a new thread, where the delegate is also called. A result whose connection
 * was replaced by cancel or a newer request is dropped with no callback.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPIReverseGeocode extends JSAPI {

    //
    // Constants

    public static final String CONFIG_NAME   = "reverseGeocode";

    //
    // Initialization

    public JSAPIReverseGeocode() {
        this( JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    public JSAPIReverseGeocode(ConfigItem configItem) {
        super(configItem);
    }

    //
    // Requests

    public boolean request(LatLng center, boolean onlyCadastral, JSAPIDelegate reverseGeocodingDelegate){

        // Returns false only when no config is set; later outcomes return true and report through
        // the delegate.
        if(apiConfig == null){
            if(reverseGeocodingDelegate != null) { reverseGeocodingDelegate.onFailure(); }
            return  false;
        }

        try {
            // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, e.g.
            // latitude 56.95 becomes 56.950000.
            String urlString = String.format(Locale.US, apiConfig.urlFormat, center.getLatitude(), center.getLongitude());

            if(onlyCadastral){
                // Appended after formatting, so the format needs no placeholder for it, e.g. a URL
                // ending in lon=24.100000 becomes lon=24.100000&type=cadastral.
                urlString += "&type=cadastral";
            }

            // Changes the process-wide default for HTTPS connections opened later.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL url = new URL(urlString);
            Timber.e("Request: %s", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            // Connect and read timeouts come from config.
            connection.setConnectTimeout(apiConfig.timeoutMs);
            connection.setReadTimeout(apiConfig.timeoutMs);
            HttpURLConnection connection_final = connection;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    JsonObject json     = null;
                    try {
                        connection_final.connect();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        BufferedInputStream is = new BufferedInputStream(connection_final.getInputStream());
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer)) > -1) {
                            baos.write(buffer, 0, len);
                        }
                        is.close();

                        // Returning inside try still runs the finally disconnect, and the delegate
                        // is never called.
                        if(connection != connection_final) {
                            Timber.e("Outdated. Ignored.");
                            return;
                        }

                        json = baosToJsonObject(baos);
                    } catch (Exception e){
                        Timber.e(e.toString());
                    } finally {
                        connection_final.disconnect();
                    }

                    // The delegate is optional, and null skips delivery.
                    if(reverseGeocodingDelegate == null) {
                        return;
                    }

                    if ( json == null ) {
                        reverseGeocodingDelegate.onFailure();
                        return;
                    }

                    // The same flag picks the item type, so the caller must cast the JSJsonItem to
                    // match what it asked for.
                    if(onlyCadastral) {
                        reverseGeocodingDelegate.onResponse(  new JSAPIReverseGeocodeCadastralItem(json) );
                    } else {
                        reverseGeocodingDelegate.onResponse( new JSAPIReverseGeocodeItem(json) );
                    }
                }
            });

            thread.start();

        } catch (IOException e) {
            if(reverseGeocodingDelegate != null) { reverseGeocodingDelegate.onFailure(); }
            Timber.e(e.toString());
        }

        return true;
    }
}
