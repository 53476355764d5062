/*
 * Builds a routing GET request from a travel mode, a list of points and optional extra query
 * pairs. It then reads the reply on a new thread and passes it to a delegate as a JSAPIRouteItem.
 * The URL is the config's urlFormat filled with the mode and the point string, with the pairs
 * appended after it. Each call stores its connection in the connection field from JSAPI, and a
 * worker whose connection was replaced by a later call drops its reply without notifying the
 * delegate. Delegate methods run on the worker thread after network work, but on the caller's
 * thread when the config is missing or setup throws an IOException.
 */
package eu.midetec.engine.api;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSAPIRoute extends JSAPI {

    /**
     * Key the no-argument constructor passes to JSAPIConfigManager; request treats a null
     * apiConfig as failure.
     */
    public static final String CONFIG_NAME = "routesWithModes";

    public JSAPIRoute(ConfigItem config) {
        super(config);
    }

    public JSAPIRoute() {
        this(JSAPIConfigManager.getConfig(CONFIG_NAME));
    }

    /**
     * Executes route request. Provides {@link JSAPIRouteItem} on success.
     *
     * @param routingDelegate any where that implements {@link JSAPIDelegate}, or null.
     *
     * @return true if request was performed, false if any issues faced.
     */
    public boolean request(String mode, ArrayList<Point> points, Map<String, String> headers, JSAPIDelegate routingDelegate) {
        // Logs the class and method that called request, taken from the helper's stack.
        Log.e("8888888", getCallerClassAndMethodName());
        if (apiConfig == null) {
            if (routingDelegate != null) {
                routingDelegate.onFailure();
            }
            return false;
        }
        try {
            StringBuilder pointsStringBuilder = new StringBuilder();
            // Up to 50 points become "lng,lat" pairs joined by ";", so two points give
            // "13.4,52.5;13.5,52.6", and an empty list gives an empty string because lastPoint is
            // -1. Longer lists are sent as a precision-5 encoded polyline inside "polyline(...)",
            // percent-encoded because the polyline alphabet includes characters reserved in URLs.
            if (points.size() <= 50) {
                final int lastPoint = points.size() - 1;
                for (int i = 0; i <= lastPoint; i++) {
                    final Point point = points.get(i);
                    pointsStringBuilder.append(point.longitude());
                    pointsStringBuilder.append(",");
                    pointsStringBuilder.append(point.latitude());
                    if (i < lastPoint) {
                        pointsStringBuilder.append(";");
                    }
                }
            } else {
                pointsStringBuilder.append("polyline(");
                pointsStringBuilder.append(Uri.encode(PolylineUtils.encode(points, 5)));
                pointsStringBuilder.append(")");
            }
            final String pointsString = pointsStringBuilder.toString();

            Timber.e("Locale: %s", Locale.US);
            Timber.e("API: %s", apiConfig.urlFormat);
            Timber.e("Mode: %s", mode);
            Timber.e("Points: %s", pointsString);


            final StringBuilder headersBuilder = new StringBuilder();
            String headersString = "";
            // Each entry becomes "&key=value" after the formatted URL, so these travel as query
            // parameters, not HTTP headers; {"lang":"en"} adds "&lang=en". Keys and values are not
            // encoded.
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    headersBuilder.append("&");
                    headersBuilder.append(String.join("=", key, headers.get(key)));
                }
                headersString = headersBuilder.toString();
            }
            // urlFormat must take the mode first and the points second; the pair suffix is
            // appended after formatting, so a '%' in it is not read as a format specifier.
            String apiRequest = String.format(Locale.US, this.apiConfig.urlFormat, mode, pointsString) + headersString;

            // Replaces the process-wide default socket factory on every call, which affects all
            // HttpsURLConnections opened afterwards.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());

            final URL url = new URL(apiRequest);
            Timber.e("Request: %s", url.toString());
            // Writing the shared field before the thread starts marks this as the newest request
            // for the staleness check in the worker.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(this.apiConfig.timeoutMs);
            connection.setReadTimeout(this.apiConfig.timeoutMs);
            final HttpURLConnection connection_final = connection;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JsonObject response = null;
                    try {
                        connection_final.connect();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // getInputStream throws for HTTP error statuses, so those replies end in
                        // onFailure just like network errors.
                        BufferedInputStream in = new BufferedInputStream(connection_final.getInputStream());
                        byte[] buf = new byte[1024];
                        int n = 0;

                        while (-1 != (n = in.read(buf))) {
                            baos.write(buf, 0, n);
                        }

                        // A later call has replaced the field, so the body is dropped; finally
                        // still disconnects, and the worker returns without calling the delegate.
                        if (connection != connection_final) {
                            Timber.e("Outdated. Ignored.");
                            return;
                        }

                        response = JSAPI.baosToJsonObject(baos);
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    } finally {
                        connection_final.disconnect();
                    }

                    if (routingDelegate != null) {
                        if (response != null) {
                            routingDelegate.onResponse(new JSAPIRouteItem(response));
                        } else {
                            routingDelegate.onFailure();
                        }
                    }
                }
            }).start();
        } catch (IOException e) {
            // URL construction or openConnection failed; onFailure runs on the caller's thread and
            // the method returns false.
            Timber.e("FAILURE IO: %s", e.toString());

            if (routingDelegate != null) {
                routingDelegate.onFailure();
            }
            return false;
        }

        // true only means the request was started; its result arrives later through the delegate.
        return true;
    }

    /**
     * Frame 0 is this method and frame 1 its caller, so frame 2 is the caller's caller, given as
     * "Class#method". Returns null when the stack has no such frame.
     */
    public static String getCallerClassAndMethodName() {
        final StackTraceElement[] stElements = new Throwable().getStackTrace();
        return stElements.length > 2 ? stElements[2].getClassName() + "#" + stElements[2].getMethodName() : null;
    }
}
