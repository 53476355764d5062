/*
 * Holds one data layer's settings parsed from JSON (identifier, type, download url, update period,
 * icons) and loads them into a JSBaseObjectLayer. requestLayer downloads the GeoJSON into the
 * cache and swaps it into the base layer on the main thread, requestIcons registers icon bitmaps
 * once, and requestPeriodicUpdates repeats both on a Timer. baseLayer has to be set before these
 * calls do their work.
 */
package eu.midetec.engine.datalayers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;
import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.utils.JsonUtils;
import eu.midetec.engine.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class JSLayerItem extends JSJsonItem {

    /**
     * The layer identifier comes from the "name" key, not from "id".
     */
    public final static String KEY_ID = "name";
    public final static String KEY_TYPE = "type";
    public final static String KEY_REQUEST_URL = "url";
    public final static String KEY_PERIODIC_UPDATE_TIME = "periodicUpdateTime";
    public final static String KEY_ICONS = "icons";
    /**
     * Downloaded layer data is cached at layers/<identifier>.json, relative to the cache root.
     */
    private final static String BASE_LAYERFOLDER = "layers/";
    public Context context;
    public String baseFolder;
    public String baseIconFolder;
    public String identifier;
    public String type;
    public String url;
    /**
     * Milliseconds between refreshes: below zero means no updates, zero means one immediate
     * update, above zero means a repeating schedule.
     */
    public long periodicUpdateTime;
    public JsonArray icons;
    public boolean isIconsLoaded;
    public JSBaseObjectLayer baseLayer;
    /**
     * Set each time the update task runs; a restarted schedule waits only for what is left of the
     * period.
     */
    public long lastUpdateTime;
    public Timer periodicUpdateTimer;
    private ArrayList<Icon> iconsList;

    public JSLayerItem(JsonObject jsonObject, Context context, String baseFolder) {
        super(jsonObject);
        this.context = context;
        this.baseFolder = baseFolder;
        // Adds a missing trailing slash, so "cache/bus" becomes "cache/bus/" and icons go under
        // "cache/bus/icons/"; null or empty folders are left unchanged.
        if (this.baseFolder != null && !this.baseFolder.isEmpty() && !this.baseFolder.endsWith("/")) {
            this.baseFolder += "/";
        }
        baseIconFolder = this.baseFolder + "icons/";
        isIconsLoaded = false;
        baseLayer = null;
        periodicUpdateTimer = null;
        JSCacheManager.sharedInstance().createDirectoryIfNeeded(this.baseFolder);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);
        identifier = JsonUtils.getString(jsonObject, KEY_ID);
        type = JsonUtils.getString(jsonObject, KEY_TYPE);
        url = JsonUtils.getString(jsonObject, KEY_REQUEST_URL);
        periodicUpdateTime = JsonUtils.getLong(jsonObject, KEY_PERIODIC_UPDATE_TIME);
        icons = JsonUtils.getJsonArray(jsonObject, KEY_ICONS);
        // A missing icons key is treated as an empty list, so requestIcons simply loops over
        // nothing.
        if (icons == null) {
            icons = new JsonArray();
        }
        iconsList = buildIconsList(icons);
    }

    /**
     * Every element must be a JSON object, since Gson's getAsJsonObject throws
     * IllegalStateException otherwise.
     */
    public ArrayList<Icon> buildIconsList(JsonArray icons) {
        ArrayList<Icon> iconsList = new ArrayList<>();
        for (int i = 0; i < icons.size(); i++) {
            JsonObject jsonObject = icons.get(i).getAsJsonObject();
            iconsList.add(new Icon(jsonObject));
        }
        return iconsList;
    }

    public void requestLayer() {
        // Without an attached base layer or with an empty url, nothing is downloaded.
        if (baseLayer == null || url.isEmpty()) {
            return;
        }
        final String filePath = BASE_LAYERFOLDER + identifier + ".json";

        JSCacheManager.sharedInstance().downloadFile(url, filePath, new JSCacheManager.OnFileDownloaded() {
            @Override
            public void onFileDownloaded(boolean isSuccess) {
                // Callouts open before the reload are captured now so they can be restored once
                // the new features are in.
                final List shownCallouts = baseLayer.getShownCallouts();
                final String geoJson = JSCacheManager.sharedInstance().readFile(filePath);
                // The success flag is not checked; the update relies on what the cached file
                // holds, and an empty read leaves the current features untouched.
                if (geoJson.isEmpty()) {
                    Timber.e("Unable to read layer data(%s) cuz of failing network requestSuggestions or IO", identifier);
                    return;
                }


                // Feature and source changes on the map layer are posted to the main looper so
                // they run on the UI thread whatever thread the callback uses.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Old features are removed first, so a refresh replaces them rather than
                        // appending.
                        baseLayer.removeFeatures();
                        long timeStarted = System.currentTimeMillis();
                        Timber.e("BEGIN PARSE STUFF: %s", identifier);
                        baseLayer.addFeatures(geoJson);
                        if (baseLayer.isShown()) {
                            baseLayer.restoreShownCallouts(shownCallouts);
                        }
                        Timber.e("FEATURES ADDED WITHIN: "+(System.currentTimeMillis() - timeStarted) + " for " + identifier);
                        baseLayer.reloadSources();
                        Timber.e("FEATURES LOADED WITHIN: "+(System.currentTimeMillis() - timeStarted) + " for " + identifier);
                    }
                });
            }
        });
    }

    public void requestIcons() {
        Timber.e("Icons for layerData: %s", identifier);
        // Icons load once per item; the flag is set even when some icons were not found, so
        // missing ones are not retried.
        if (isIconsLoaded) {
            return;
        }
        for (Icon icon : iconsList) {
            Bitmap iconBitmap = null;
            String fixedUrl = icon.url;
            if (fixedUrl.contains(Icon.VALUE_URL_PREFIX_LOCAL)) {
                fixedUrl = fixedUrl.replace(Icon.VALUE_URL_PREFIX_LOCAL, "");
                Resources resources = context.getResources();
                float density = resources.getDisplayMetrics().density;
                Timber.e("DENSITY IS: %f", density);
                if (fixedUrl.contains("%@")) {
                    fixedUrl = StringUtils.parseiOSStringToAndroid(fixedUrl);
                    String densityString;
                    if (density == 1.5) {
                        densityString = String.format(Locale.US, "%.1f", density);
                    } else {
                        densityString = String.format(Locale.US, "%.0f", density);
                    }
                    fixedUrl = String.format(fixedUrl, densityString);
                }

                iconBitmap = JSCacheManager.sharedInstance().readFileAsBitmap(fixedUrl);
                iconBitmap = ContextUtils.bitmapWithDensity(context, iconBitmap, density);
            } else if (fixedUrl.contains(Icon.VALUE_URL_PREFIX_ASSETS)) {
                fixedUrl = fixedUrl.replace(Icon.VALUE_URL_PREFIX_ASSETS, "");
                int resourceId = context.getResources().getIdentifier(fixedUrl, "drawable", context.getPackageName());
                if (resourceId != 0) {
                    iconBitmap = ContextUtils.getBitmapFromDrawable(
                            ContextCompat.getDrawable(context, resourceId));
                }
            }
            if (iconBitmap == null) {
                Timber.e("Icon is not found: %s", fixedUrl);
            } else {
                // The icon with id "default" goes to setDefaultIcon; every other icon is
                // registered under its own id.
                if (icon.id.equals(Icon.VALUE_ID_ICONDEFAULT)) {
                    baseLayer.setDefaultIcon(iconBitmap);
                } else {
                    baseLayer.addIcon(icon.id, iconBitmap);
                }
            }
            Timber.e("Icon url: %s", fixedUrl);
        }
        isIconsLoaded = true;
    }

    /**
     * Synchronized with removePeriodicUpdates so starting and stopping the timer cannot
     * interleave; a running timer makes this return early.
     */
    public synchronized void requestPeriodicUpdates() {
        Timber.e("PERIODIC UPDATES TIME FOR: %s is %d", identifier, periodicUpdateTime);
        if (periodicUpdateTimer != null) {
            Timber.e("PERIODIC UPDATES TIMER IS ALREADY STARTED: %s", identifier);
            return;
        }
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                lastUpdateTime = System.currentTimeMillis();
                requestLayer();
                requestIcons();
            }
        };
        if (periodicUpdateTime > -1) {
            Timber.e("PERIODIC UPDATES TIMER FOR: %s", identifier);
            periodicUpdateTimer = new Timer();
            // Example: period 60000 and last run 45000 ms ago give a first delay of 15000; if a
            // full period has passed, or lastUpdateTime is still 0, the first run is immediate,
            // then it repeats at a fixed rate.
            if (periodicUpdateTime > 0) {
                long elapsedTime = System.currentTimeMillis() - lastUpdateTime;
                long delay = 0;
                if (elapsedTime < periodicUpdateTime) {
                    delay = periodicUpdateTime - elapsedTime;
                }
                periodicUpdateTimer.scheduleAtFixedRate(timerTask, delay, periodicUpdateTime);
            } else {
                // With a zero period the task runs once on the calling thread; the Timer stays
                // allocated but unscheduled, so further calls return early until
                // removePeriodicUpdates.
                timerTask.run();
            }
        }
    }

    public synchronized void removePeriodicUpdates() {
        if (periodicUpdateTimer == null) {
            return;
        }
        // cancel stops future runs, purge drops the cancelled tasks, and clearing the field lets
        // requestPeriodicUpdates start again; lastUpdateTime is kept so a restart honors the
        // remaining period.
        periodicUpdateTimer.cancel();
        periodicUpdateTimer.purge();
        periodicUpdateTimer = null;
    }

    public static class Icon extends JSJsonItem {

        public final static String KEY_ID = "id";
        public final static String KEY_URL = "url";

        public final static String VALUE_ID_ICONDEFAULT = "default";
        public final static String VALUE_URL_PREFIX_LOCAL = "local://";
        public final static String VALUE_URL_PREFIX_ASSETS = "assets://";

        public String id;
        public String url;

        public Icon(JsonObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);
            id = JsonUtils.getString(jsonObject, KEY_ID);
            url = JsonUtils.getString(jsonObject, KEY_URL);
        }
    }
}
