/*
 * Builds and holds, for the whole process, the settings, the user and local preferences, the
 * content updater, the bookmark and geometry managers and the current map. init runs the start-up
 * sequence: it copies missing files from the assets, reads the settings and registers their
 * service configs, runs the content update, reads the settings again so updated values win, then
 * sets the language and loads the bookmarks, with a one-time import from the older database.
 * loadApiConfig rebuilds the registered service configs from the current settings. init calls it
 * after each settings read, and setUserApiKey calls it after each key change. Every getter returns
 * null until init has set its field.
 */
package eu.midetec.android;

import android.content.Context;
import android.database.Cursor;

import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.bookmarks.JSBMBookmarkManager;
import eu.midetec.android.cache.JSBMUpdateManager;
import eu.midetec.android.geometry.JSGeometryManager;
import eu.midetec.android.oldbm.BookmarkDbAdapter;
import eu.midetec.android.preferences.JSBMLocalPreferences;
import eu.midetec.android.preferences.JSBMSettings;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.api.JSAPI;
import eu.midetec.engine.api.JSAPIConfigManager;
import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;

import java.util.Map;

/**
 * Process-wide holder of the app's settings, preferences and managers, and of the current map.
 * init must run once before any getter is used.
 */
public class JSBMResourceManager {

    public static final String SETTINGS_FILE_NAME = "settings.json";
    private static final String DATA_LAYERS_FILE_NAME = "datalayers.json";
    private static final String USER_PREFERENCES_FILE_NAME = "user_preferences.json";
    private static final String LOCAL_PREFERENCES_FILE_NAME = "local_preferences.json";
    /**
     * Placeholder in the service URLs that the signed-in user's key replaces.
     */
    private static final String API_KEY_PLACEHOLDER = "API_KEY";
    private static final String UPDATE_FILES_CONFIG_NAME = "updateFiles";
    /**
     * The older version's bookmarks database, read by BookmarkDbAdapter.
     */
    private static final String OLD_BOOKMARKS_DB_NAME = "bookmarks.db";

    /**
     * Created by the first sharedInstance call; every later call returns this same object.
     */
    private static JSBMResourceManager sharedInstance;

    private JSBMSettings settings;
    private JSBMUserPreferences userPreferences;
    private JSBMLocalPreferences localPreferences;
    private JSBMUpdateManager updateManager;
    private JSBMBookmarkManager bookmarkManager;
    private JSGeometryManager geometryManager;
    private JSMapboxMap jsMapboxMap;
    private String userApiKey;

    private JSBMResourceManager() {
    }

    public static JSBMResourceManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new JSBMResourceManager();
        }
        return sharedInstance;
    }

    /**
     * Must run before the first getter call, with a context whose assets and files directory the
     * cache manager works in. The steps depend on each other in order: the update manager needs
     * the "updateFiles" config registered by the first loadApiConfig, and the bookmarks need the
     * user preferences.
     */
    public void init(Context context) {
        JSCacheManager cacheManager = JSCacheManager.sharedInstance();
        cacheManager.init(context.getAssets(), context.getFilesDir());

        // The app's own settings file wins; the bundled one is copied only when there is none.
        cacheManager.loadFromAssetsIfNeeded(SETTINGS_FILE_NAME, SETTINGS_FILE_NAME);
        // Settings are read before the update so that loadApiConfig can register the "updateFiles"
        // config that the update manager is built from below.
        settings = new JSBMSettings(SETTINGS_FILE_NAME);
        loadApiConfig();
        // The bundled dictionaries and data layers likewise, until the update brings newer ones.
        for (JSLocalizer.Language language : settings.getLanguages()) {
            cacheManager.loadFromAssetsIfNeeded(language.filePath, language.filePath);
        }
        cacheManager.loadFromAssetsIfNeeded(DATA_LAYERS_FILE_NAME, DATA_LAYERS_FILE_NAME);

        userPreferences = new JSBMUserPreferences(USER_PREFERENCES_FILE_NAME);
        localPreferences = new JSBMLocalPreferences(LOCAL_PREFERENCES_FILE_NAME);

        // The update service lists the files; each is fetched through the "updateFiles" format.
        // Fresh files, the settings among them, are read again at once.
        updateManager = new JSBMUpdateManager(JSAPIConfigManager.getConfig(UPDATE_FILES_CONFIG_NAME).urlFormat);
        updateManager.update();
        // A fresh settings object and config registration, so values the update brought replace
        // those read from the old file.
        settings = new JSBMSettings(SETTINGS_FILE_NAME);
        loadApiConfig();
        // A static limit shared by every JSRoute, taken from the settings after the update.
        JSRoute.maxWaypoints = settings.maxRouteWaypoints;

        JSLocalizer localizer = JSLocalizer.sharedInstance();
        for (JSLocalizer.Language language : settings.getLanguages()) {
            localizer.addLanguage(language);
        }
        // The stored language short name, with the device language as the fallback when nothing is
        // stored. If neither matches a listed language, the first listed one is used. With no
        // languages at all, null is passed to setCurrentLanguage.
        JSLocalizer.Language language = localizer.getLanguageByShortName(userPreferences.getLanguage(JSLocalizer.getDeviceLanguage()));
        if (language == null && !localizer.getLanguages().isEmpty()) {
            language = localizer.getLanguages().get(0);
        }
        localizer.setCurrentLanguage(language);
        // The user preferences listen for language changes, so a change made later is recorded
        // there.
        localizer.addOnLanguageChangedDelegate(userPreferences);

        bookmarkManager = new JSBMBookmarkManager();
        // Bookmarks saved in the user preferences are put back into the new manager, before any
        // import.
        for (JSBMBookmark bookmark : userPreferences.getBookmarks()) {
            bookmarkManager.addBookmark(bookmark, null);
        }
        // The import runs at most once: the flag in the user preferences stops it on later starts.
        if (!userPreferences.isOldBookmarksLoaded()) {
            loadOldBookmarks(context);
        }

        geometryManager = new JSGeometryManager();
    }

    /**
     * Moves the older version's bookmarks database into the bookmark manager, once.
     */
    private void loadOldBookmarks(Context context) {
        // When the old database file is absent, nothing is read, but the flag below is still set,
        // so later starts do not look for it again.
        if (context.getDatabasePath(OLD_BOOKMARKS_DB_NAME).exists()) {
            BookmarkDbAdapter oldBookmarks = new BookmarkDbAdapter(context).open();
            Cursor cursor = oldBookmarks.getBookmarks(false);
            if (cursor != null) {
                do {
                    JSBMBookmark bookmark = oldBookmarks.getBookmark(cursor.getLong(0));
                    if (bookmark != null) {
                        bookmarkManager.addBookmark(bookmark, null);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            oldBookmarks.close();
            // The stored list is replaced by the manager's list, which now holds the saved and the
            // imported bookmarks together.
            userPreferences.setBookmarks(bookmarkManager.getBookmarks());
        }
        // push writes the flag out along with the rest of the preferences.
        userPreferences.setOldBookmarksLoaded(true).push();
    }

    /**
     * Registers the settings' service configs with the API config manager, with the user's key in
     * place of the placeholder when one is set.
     */
    public void loadApiConfig() {
        // Each call walks every service config in the current settings, so a changed key or
        // changed settings are reflected in every registered URL.
        for (Map.Entry<String, JSAPI.ConfigItem> entry : settings.getServiceConfigs().entrySet()) {
            // This works on a deep copy of the entry's JSON, so the settings keep the placeholder
            // and a later key can be substituted from scratch.
            JSAPI.ConfigItem configItem = new JSAPI.ConfigItem(entry.getValue().getJsonObject().deepCopy());
            if (userApiKey != null) {
                // Every occurrence of the placeholder is replaced: a format "q=API_KEY" with key
                // "abc" becomes "q=abc". With a null key the URL keeps the placeholder text.
                configItem.setUrlFormat(configItem.urlFormat.replace(API_KEY_PLACEHOLDER, userApiKey));
            }
            JSAPIConfigManager.addConfig(entry.getKey(), configItem);
        }
    }

    /**
     * A null key re-registers the configs with the placeholder left in place.
     */
    public void setUserApiKey(String userApiKey) {
        this.userApiKey = userApiKey;
        loadApiConfig();
    }

    public JSBMSettings getSettings() {
        return settings;
    }

    /**
     * Only the settings object is swapped; the registered service configs stay as they are until
     * loadApiConfig runs.
     */
    public void setSettings(JSBMSettings settings) {
        this.settings = settings;
    }

    public JSBMUserPreferences getUserPreferences() {
        return userPreferences;
    }

    public JSBMLocalPreferences getLocalPreferences() {
        return localPreferences;
    }

    public JSBMUpdateManager getUpdateManager() {
        return updateManager;
    }

    public JSBMBookmarkManager getBookmarkManager() {
        return bookmarkManager;
    }

    public JSGeometryManager getGeometryManager() {
        return geometryManager;
    }

    public JSMapboxMap getJSMapboxMap() {
        return jsMapboxMap;
    }

    /**
     * Set by the main screen once its map is ready; getJSMapboxMap returns null before that.
     */
    public void setJSMapboxMap(JSMapboxMap jsMapboxMap) {
        this.jsMapboxMap = jsMapboxMap;
    }
}
