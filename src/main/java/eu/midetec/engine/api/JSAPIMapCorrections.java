/*
 * Submits a map correction as a JSON body in a PUT request and reports only success or failure
 * through OnRequestResult. Only one request runs at a time: request refuses while the connection
 * field is set, and the worker clears the field once the response is read or an error occurs.
 * Building the body, sending it and reading the response all happen on a new thread, so onResult
 * usually runs there. The refusal and setup errors call onResult on the caller's thread.
 */
package eu.midetec.engine.api;

import android.net.Uri;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPIMapCorrections extends JSAPI {
    //
    // Constants

    public static final String CONFIG_NAME  = "mapCorrections";

    //
    // OnRequestResult

    public interface OnRequestResult{
        /**
         * true only when the full response was read and the request was still current.
         */
        void onResult(boolean result);
    }

    //
    // Initialization

    public JSAPIMapCorrections() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    public JSAPIMapCorrections(ConfigItem configItem){
        super(configItem);
    }

    //
    // Requests

    public boolean request(String addr, String email, String name, Uri geometryUri, OnRequestResult requestResult){

        // requestResult is called without a null check, so it must be non-null.
        if(apiConfig == null || connection != null){
            requestResult.onResult(false);
            return  false;
        }

        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL url = new URL(apiConfig.urlFormat);
            Timber.e("Request: %s", url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(apiConfig.timeoutMs);
            connection.setReadTimeout(apiConfig.timeoutMs);
            HttpURLConnection connection_final = connection;

            Thread thread = new Thread(() -> {

                try {
                    JsonObject jsonRequest = new JsonObject();
                    jsonRequest.addProperty("mobile", true);
                    jsonRequest.addProperty("name", addr);
                    jsonRequest.addProperty("email", email);
                    jsonRequest.addProperty("info", name);
                    // A null geometryUri throws here; the catch reports false and frees the slot.
                    jsonRequest.addProperty("geometryUrl", geometryUri.toString());

                    // The body must be written before connect and before the response stream is
                    // read.
                    applyJsonBodyParameters(connection_final, jsonRequest);

                    connection_final.connect();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedInputStream is = new BufferedInputStream(connection_final.getInputStream());
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) > -1) {
                        baos.write(buffer, 0, len);
                    }
                    is.close();

                    // Superseded by cancel; the field is not reset here because it already points
                    // elsewhere.
                    if (connection != connection_final) {
                        Timber.e("Outdated. Ignored.");
                        requestResult.onResult(false);
                        return;
                    }

                    Timber.e("RESPONSE: %s", baos.toString());
                    // Frees the slot before the callback so the callback itself can start a new
                    // request.
                    connection = null;
                    requestResult.onResult(true);
                } catch (Exception e){
                    connection = null;
                    requestResult.onResult(false);
                    Timber.e(e.toString());
                } finally {
                    connection_final.disconnect();
                }
            });

            thread.start();
        } catch (IOException e) {
            requestResult.onResult(false);
            Timber.e(e.toString());
        }

        return true;
    }
}
