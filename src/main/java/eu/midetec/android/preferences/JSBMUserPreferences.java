/*
 * Keeps a user's app settings both as cached Java fields and as entries of a JSON object inherited
 * from JSSavablePreferences. setJsonObject reads every key into the fields, supplies defaults, and
 * turns the JSON arrays of routes, bookmarks, geometries and search queries into object lists.
 * Each setter then writes the new value with put and updates its field, so the two stay in step.
 * Setters other than setCameraLastPosition leave saving to a later push, which the language and
 * style callbacks do themselves. Language, style, extra-layer and POI-category change
 * notifications arrive through the delegate methods and are recorded through the same setters.
 */
package eu.midetec.android.preferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.android.geometry.JSGeometry;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.preferences.JSSavablePreferences;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.styles.JSStyleManager;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;

public class JSBMUserPreferences extends JSSavablePreferences implements
        JSLocalizer.OnLanguageChangedDelegate,
        JSStyleManager.OnStyleChangedDelegate,
        JSStyleManager.OnExtraLayersChangedDelegate,
        JSStyleManager.OnPoiCategoriesChangedDelegate {

    /**
     * Night-mode choices, stored as plain ints under night_mode. A file without that key reads as
     * APP_MODE_NIGHT_TIME_ONLY (2), and setNightMode stores whatever int it is given.
     */
    public static final int APP_MODE_NIGHT_ON = 0;
    public static final int APP_MODE_NIGHT_OFF = 1;
    public static final int APP_MODE_NIGHT_TIME_ONLY = 2;
    public static final int APP_MODE_NIGHT_AS_SYSTEM = 3;

    /**
     * Zoom button choices, stored as ints; a file without the key reads as
     * ZOOM_BUTTON_STATE_HIDDEN (1).
     */
    public static final int ZOOM_BUTTON_STATE_VISIBLE = 0;
    public static final int ZOOM_BUTTON_STATE_HIDDEN = 1;
    public static final int ZOOM_BUTTON_STATE_NAVIGATION_ONLY = 2;

    /**
     * JSON keys of the saved object. Renaming one makes values saved under the old name invisible
     * to setJsonObject, which then falls back to its defaults.
     */
    private static final String PREFERENCE_DEVELOPER = "developer";
    private static final String PREFERENCE_LANGUAGE = "language";
    private static final String PREFERENCE_STYLE = "source";
    private static final String PREFERENCE_EXTRA_LAYERS = "extra_layers";
    private static final String PREFERENCE_EXTRA_LAYERS_VISIBLE = "extra_layers_visible";
    private static final String PREFERENCE_POI_CATEGORIES = "poi_categories";
    private static final String PREFERENCE_ADMIN_CATEGORIES = "admin_categories";
    private static final String PREFERENCE_OVERLAYS = "overlays";
    private static final String PREFERENCE_ROUTES = "routes";
    private static final String PREFERENCE_SEARCH_QUERY_HISTORY = "search_query_history";
    private static final String PREFERENCE_BOOKMARKS = "bookmarks";
    private static final String PREFERENCE_BOOKMARKS_OLD_LOADED = "bookmarks_old_loaded";
    private static final String PREFERENCE_NIGHT_MODE = "night_mode";
    private static final String PREFERENCE_GEOMETRIES = "geometries";
    private static final String PREFERENCE_ROTATION_ENABLED = "rotation_enabled";
    private static final String PREFERENCE_ZOOM_BUTTON_STATE = "zoom_button_state";
    /**
     * These two are prefixes: the full key appends a category name or a country code, for example
     * search_category_enabled_search_cat_shopping or search_country_enabled_lv.
     */
    private static final String PREFERENCE_SEARCH_CATEGORY_ENABLED = "search_category_enabled_";
    private static final String PREFERENCE_SEARCH_COUNTRY_ENABLED = "search_country_enabled_";
    private static final String PREFERENCE_ACCEPT_SUB_PRICE_INCREASE = "accept_sub_price_increase_202411";
    private static final String PREFERENCE_ACCEPT_NAVIGATION_PRIVACY_POLICY = "accept_navigation_privacy_policy";
    /**
     * Written together by setCameraLastPosition and read back by getCameraLastPosition.
     */
    private static final String KEY_CAMERA_LAT = "camera_lat";
    private static final String KEY_CAMERA_LON = "camera_lon";
    private static final String KEY_CAMERA_ZOOM = "camera_zoom";
    private static final String KEY_CAMERA_BEARING = "camera_bearing";
    private static final String KEY_CAMERA_TILT = "camera_tilt";

    /**
     * Order matters: index i here is also the index into searchCategoryEnabled and into the filter
     * names in getSearchCategoryString, so adding or moving an entry must be matched in both
     * places. Each entry also forms the suffix of its category's stored key.
     */
    public static String[] searchCategoriesList = {
            "search_cat_addresses",
            "search_cat_historical_addresses",
            "search_cat_populated_places",
            "search_cat_admin_territ_units",
            "search_cat_streets_roads",
            "search_cat_natural_objects",
            "search_cat_public_institutions",
            "search_cat_food_drinks",
            "search_cat_accommodation",
            "search_cat_fuel_ev_charging",
            "search_cat_places_of_worship",
            "search_cat_shopping",
            "search_cat_tourism_sports",
            "search_cat_public_transport",
            "search_cat_cadastral_units_buildings",
            "search_cat_organization"
    };

    private boolean developer;
    private String preferredLanguage;
    private String preferredStyle;
    private String extraLayersState;
    private boolean extraLayersVisible;
    private String overlaysState;
    private String poiCategoryState;
    private String adminCategoryState;
    /**
     * Each JSON array is paired with a list of objects built from it (routes and routesList,
     * bookmarks and bookmarksList, geometries and geometriesList, searchHistoryQueries and
     * searchHistoryQueriesList); setJsonObject and the list setters always replace both members of
     * a pair together.
     */
    private JsonArray routes;
    private ArrayList<JSRoute> routesList;
    private JsonArray bookmarks;
    private JsonArray geometries;
    private JsonArray searchHistoryQueries;
    private ArrayList<JSBMBookmark> bookmarksList;
    private ArrayList<String> searchHistoryQueriesList;
    private ArrayList<JSGeometry> geometriesList;
    private boolean isOldBookmarksLoaded;
    private int nightMode;
    private boolean rotationEnabled = true;
    private int zoomButtonState;
    /**
     * Category flags are indexed like searchCategoriesList. Country flags are in lv, lt, ee order,
     * as countryCodeToIndex maps them.
     */
    private boolean[] searchCategoryEnabled;
    private boolean[] searchCountryEnabled;
    /**
     * Tri-state notice answers; the setters store them as 1 for accepted, -1 for declined and 0
     * for not set.
     */
    private NoticeAccepted acceptSubPriceIncrease;
    private NoticeAccepted acceptNavigationPrivacyPolicy;

    /**
     * The constructor assigns no cached field itself; they are filled only when setJsonObject
     * runs. Until then, getters return Java defaults, except rotationEnabled, which starts true.
     */
    public JSBMUserPreferences(String preferenceFileName) {
        super(null, preferenceFileName);

        pull();
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        // The superclass call must come first because every read below goes through
        // this.jsonObject rather than the parameter.
        super.setJsonObject(jsonObject);

        developer = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_DEVELOPER);
        preferredLanguage = JsonUtils.getString(this.jsonObject, PREFERENCE_LANGUAGE);
        preferredStyle = JsonUtils.getString(this.jsonObject, PREFERENCE_STYLE);
        extraLayersState = JsonUtils.getString(this.jsonObject, PREFERENCE_EXTRA_LAYERS);
        extraLayersVisible = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_EXTRA_LAYERS_VISIBLE);
        poiCategoryState = JsonUtils.getString(this.jsonObject, PREFERENCE_POI_CATEGORIES);
        adminCategoryState = JsonUtils.getString(this.jsonObject, PREFERENCE_ADMIN_CATEGORIES);
        overlaysState = JsonUtils.getString(this.jsonObject, PREFERENCE_OVERLAYS);
        routes = JsonUtils.getJsonArray(this.jsonObject, PREFERENCE_ROUTES);
        searchHistoryQueries = JsonUtils.getJsonArray(this.jsonObject, PREFERENCE_SEARCH_QUERY_HISTORY);
        bookmarks = JsonUtils.getJsonArray(this.jsonObject, PREFERENCE_BOOKMARKS);
        isOldBookmarksLoaded = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_BOOKMARKS_OLD_LOADED);
        // Defaults apply only when a key is absent: night mode time-only, rotation on, zoom button
        // hidden.
        nightMode = JsonUtils.getInt(this.jsonObject, PREFERENCE_NIGHT_MODE, APP_MODE_NIGHT_TIME_ONLY);
        geometries = JsonUtils.getJsonArray(this.jsonObject, PREFERENCE_GEOMETRIES);
        rotationEnabled = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_ROTATION_ENABLED, true);
        zoomButtonState = JsonUtils.getInt(this.jsonObject, PREFERENCE_ZOOM_BUTTON_STATE, ZOOM_BUTTON_STATE_HIDDEN);
        // Categories without a stored flag default to enabled, so a fresh file has every category
        // on and getSearchFiltersEnabled returns false.
        searchCategoryEnabled = new boolean[searchCategoriesList.length];
        for (int i = 0; i < searchCategoriesList.length; i++)
            searchCategoryEnabled[i] = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_SEARCH_CATEGORY_ENABLED + searchCategoriesList[i], true);
        // Three slots, in the order countryCodeToIndex uses (lv 0, lt 1, ee 2); missing keys
        // default to true.
        searchCountryEnabled = new boolean[3];
        searchCountryEnabled[0] = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_SEARCH_COUNTRY_ENABLED + "lv", true);
        searchCountryEnabled[1] = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_SEARCH_COUNTRY_ENABLED + "lt", true);
        searchCountryEnabled[2] = JsonUtils.getBoolean(this.jsonObject, PREFERENCE_SEARCH_COUNTRY_ENABLED + "ee", true);
        // The privacy-policy flag defaults to 0 when the key is absent, so a file that never
        // stored it reads as NOT_SET. Stored -1 reads as DECLINED; any other number, including
        // the 0 written for NOT_SET, reads as NOT_SET.
        int value = JsonUtils.getInt(this.jsonObject, PREFERENCE_ACCEPT_NAVIGATION_PRIVACY_POLICY, 0);
        if (value != -1) {
            if (value != 1) {
                acceptNavigationPrivacyPolicy = NoticeAccepted.NOT_SET;
            } else {
                acceptNavigationPrivacyPolicy = NoticeAccepted.ACCEPTED;
            }
        } else {
            acceptNavigationPrivacyPolicy = NoticeAccepted.DECLINED;
        }
        // ACCEPTED is read only when the stored number is 1; any other number, including the
        // absent-key default 0, gives NOT_SET.
        value = JsonUtils.getInt(this.jsonObject, PREFERENCE_ACCEPT_SUB_PRICE_INCREASE, 0);
        if (value == 1) {
            acceptSubPriceIncrease = NoticeAccepted.ACCEPTED;
        } else {
            acceptSubPriceIncrease = NoticeAccepted.NOT_SET;
        }

        // Missing arrays are replaced by empty ones before the lists are built. The build methods
        // therefore never see null, and the list getters return empty lists for a file that never
        // stored them.
        if (this.routes == null) {
            this.routes = new JsonArray();
        }
        routesList = buildRoutesList(routes);

        if (this.searchHistoryQueries == null) {
            this.searchHistoryQueries = new JsonArray();
        }
        searchHistoryQueriesList = buildSearchQueriesList(searchHistoryQueries);

        if (bookmarks == null) {
            bookmarks = new JsonArray();
        }
        bookmarksList = buildBookmarksList(bookmarks);

        if (geometries == null) {
            geometries = new JsonArray();
        }
        geometriesList = buildGeometriesList(geometries);
    }

    private static ArrayList<String> buildOverlaysList(JsonArray jsonArray) {
        ArrayList<String> overlays = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            overlays.add(jsonArray.get(i).getAsString());
        }

        return overlays;
    }

    /**
     * Each element becomes a JSRoute. An element that is not a JSON object makes Gson's
     * getAsJsonObject throw, which stops setJsonObject before the later lists are rebuilt.
     */
    private static ArrayList<JSRoute> buildRoutesList(JsonArray jsonArray) {
        ArrayList<JSRoute> routeList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSRoute route = new JSRoute(jsonArray.get(i).getAsJsonObject());
            routeList.add(route);
        }

        return routeList;
    }

    private static ArrayList<SearchFragment.SearchItem> buildSearchItemList(JsonArray jsonArray) {
        ArrayList<SearchFragment.SearchItem> routeList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            SearchFragment.SearchItem searchItem = new SearchFragment.SearchItem(jsonArray.get(i).getAsJsonObject());
            routeList.add(searchItem);
        }

        return routeList;
    }

    /**
     * Each element must be a JSON primitive that Gson can read as a string; the order of the
     * stored array is kept.
     */
    private static ArrayList<String> buildSearchQueriesList(JsonArray jsonArray) {
        ArrayList<String> searchQueryList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            String searchQuery = jsonArray.get(i).getAsString();
            searchQueryList.add(searchQuery);
        }

        return searchQueryList;
    }

    private static ArrayList<JSBMBookmark> buildBookmarksList(JsonArray jsonArray) {
        ArrayList<JSBMBookmark> bookmarkList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSBMBookmark bookmark = new JSBMBookmark(jsonArray.get(i).getAsJsonObject());
            bookmarkList.add(bookmark);
        }

        return bookmarkList;
    }

    private static ArrayList<JSGeometry> buildGeometriesList(JsonArray jsonArray) {
        ArrayList<JSGeometry> geometriesList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSGeometry geometry = new JSGeometry(jsonArray.get(i).getAsJsonObject());
            geometriesList.add(geometry);
        }

        return geometriesList;
    }

    /**
     * Setters of this kind write the JSON entry with put, update the cached field and return this.
     * That lets a save be chained, as in setLanguage(...).push() in onLanguageChanged. None of
     * them saves by itself.
     */
    public JSBMUserPreferences setDeveloper(boolean developer) {
        put(PREFERENCE_DEVELOPER, developer);
        this.developer = developer;

        return this;
    }

    public boolean isDeveloper() {
        return developer;
    }

    public JSBMUserPreferences setLanguage(String preferredLanguage) {
        put(PREFERENCE_LANGUAGE, preferredLanguage);
        this.preferredLanguage = preferredLanguage;

        return this;
    }

    /**
     * When the stored language is empty, the default is written with put and cached, so later
     * calls return it regardless of their argument. It is not saved until the next push.
     */
    public String getLanguage(String defaultLanguage) {
        if (preferredLanguage.isEmpty()) {
            setLanguage(defaultLanguage);
        }

        return preferredLanguage;
    }

    public JSBMUserPreferences setStyle(String preferredStyle) {
        put(PREFERENCE_STYLE, preferredStyle);
        this.preferredStyle = preferredStyle;

        return this;
    }

    /**
     * Same first-use rule as getLanguage: an empty stored style is replaced by defaultStyle, which
     * then sticks.
     */
    public String getStyle(String defaultStyle) {
        if (preferredStyle.isEmpty()) {
            setStyle(defaultStyle);
        }

        return preferredStyle;
    }

    public JSBMUserPreferences setExtraLayers(String extraLayersState) {
        put(PREFERENCE_EXTRA_LAYERS, extraLayersState);
        this.extraLayersState = extraLayersState;

        return this;
    }

    public JSBMUserPreferences setExtraLayersVisible(boolean extraLayersVisible) {
        put(PREFERENCE_EXTRA_LAYERS_VISIBLE, extraLayersVisible);
        this.extraLayersVisible = extraLayersVisible;

        return this;
    }

    public boolean getExtraLayersVisible()
    {
        return extraLayersVisible;
    }

    public String getExtraLayersState() {
        return extraLayersState;
    }

    public String getOverlaysState() {
        return overlaysState;
    }

    public JSBMUserPreferences setOverlays(String overlaysState) {
        put(PREFERENCE_OVERLAYS, overlaysState);
        this.overlaysState = overlaysState;

        return this;
    }

    public String getPoiCategoryState() {
        return poiCategoryState;
    }

    public String getAdminCategoryState() {
        return adminCategoryState;
    }

    public JSBMUserPreferences setPoiCategories(String poiCategoryState) {
        put(PREFERENCE_POI_CATEGORIES, poiCategoryState);
        this.poiCategoryState = poiCategoryState;

        return this;
    }

    public JSBMUserPreferences setAdminCategories(String adminCategoryState) {
        put(PREFERENCE_ADMIN_CATEGORIES, adminCategoryState);
        this.adminCategoryState = adminCategoryState;

        return this;
    }

    /**
     * Rebuilds the JSON array from each route's own JSON object and keeps the caller's list object
     * itself as routesList. Later edits to that list reach the saved JSON only when setRoutes is
     * called again.
     */
    public JSBMUserPreferences setRoutes(ArrayList<JSRoute> routes) {
        JsonArray jsonArray = new JsonArray();

        for (JSRoute route : routes) {
            jsonArray.add(route.getJsonObject());
        }

        put(PREFERENCE_ROUTES, jsonArray);

        this.routes = jsonArray;

        this.routesList = routes;

        return this;
    }

    /**
     * Returns the cached list object; adding to or removing from it does not change the stored
     * JSON array.
     */
    public ArrayList<JSRoute> getRoutes() {
        return routesList;
    }

    /**
     * Same pairing as setRoutes: the caller's list is kept, and a fresh JSON array of its strings
     * is put.
     */
    public JSBMUserPreferences setSearchHistoryQueries(ArrayList<String> searchHistoryQueries) {
        JsonArray jsonArray = new JsonArray();

        for (String search : searchHistoryQueries) {
            jsonArray.add(search);
        }

        put(PREFERENCE_SEARCH_QUERY_HISTORY, jsonArray);

        this.searchHistoryQueries = jsonArray;

        this.searchHistoryQueriesList = searchHistoryQueries;

        return this;
    }

    public ArrayList<String> getSearchHistoryQueries() {
        return searchHistoryQueriesList;
    }

    /**
     * Same pattern as setRoutes, with each bookmark serialised through its getJsonObject.
     */
    public JSBMUserPreferences setBookmarks(ArrayList<JSBMBookmark> bookmarks) {
        JsonArray jsonArray = new JsonArray();

        for (JSBMBookmark bookmark : bookmarks) {
            jsonArray.add(bookmark.getJsonObject());
        }

        put(PREFERENCE_BOOKMARKS, jsonArray);

        this.bookmarks = jsonArray;

        bookmarksList = bookmarks;

        return this;
    }

    /**
     * Same pattern as setRoutes, with each geometry serialised through its getJsonObject.
     */
    public JSBMUserPreferences setGeometries(ArrayList<JSGeometry> geometries) {
        JsonArray jsonArray = new JsonArray();

        for (JSGeometry geometry : geometries) {
            jsonArray.add(geometry.getJsonObject());
        }

        put(PREFERENCE_GEOMETRIES, jsonArray);

        this.geometries = jsonArray;

        geometriesList = geometries;

        return this;
    }

    public ArrayList<JSGeometry> getGeometries() {
        return geometriesList;
    }


    public ArrayList<JSBMBookmark> getBookmarks() {
        return bookmarksList;
    }

    public JSBMUserPreferences setOldBookmarksLoaded(boolean loaded) {
        put(PREFERENCE_BOOKMARKS_OLD_LOADED, loaded);

        this.isOldBookmarksLoaded = loaded;

        return this;
    }

    public boolean isOldBookmarksLoaded() {
        return isOldBookmarksLoaded;
    }

    /**
     * A null position is ignored and writes nothing. Otherwise all five camera values are put and
     * then pushed at once; this is the only setter here that saves immediately.
     */
    public void setCameraLastPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null)
            return;

        put(KEY_CAMERA_LAT, cameraPosition.target.getLatitude());
        put(KEY_CAMERA_LON, cameraPosition.target.getLongitude());
        put(KEY_CAMERA_ZOOM, cameraPosition.zoom);
        put(KEY_CAMERA_BEARING, cameraPosition.bearing);
        put(KEY_CAMERA_TILT, cameraPosition.tilt);

        push();
    }

    /**
     * Each camera value is read with the caller's matching argument passed as its default. On a
     * first run, for example, the result is exactly the position built from lat, lon, zoom,
     * bearing and tilt.
     */
    public CameraPosition getCameraLastPosition(double lat, double lon, double zoom, double bearing, double tilt) {
        return new CameraPosition.Builder()
                .target(new LatLng(
                        getDouble(KEY_CAMERA_LAT, lat),
                        getDouble(KEY_CAMERA_LON, lon)
                ))
                .zoom(getDouble(KEY_CAMERA_ZOOM, zoom))
                .bearing(getDouble(KEY_CAMERA_BEARING, bearing))
                .tilt(getDouble(KEY_CAMERA_TILT, tilt))
                .build();
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language) {
        // A null language is ignored. Otherwise the short name is stored and saved immediately
        // through the chained push.
        if (language != null) {
            setLanguage(language.shortName).push();
        }
    }

    @Override
    public void onStyleChanged(JSStyle style, String oldStyle) {
        // A null style is ignored; otherwise the style name is stored under the source key and
        // pushed.
        if (style != null) {
            setStyle(style.name).push();
        }
    }

    @Override
    public void onExtraLayerChanged(String extraLayersState) {
        // Only puts. Unlike the language and style callbacks this does not push, so the new state
        // is saved with whichever push happens next.
        setExtraLayers(extraLayersState);
    }

    @Override
    public void onPoiCategoriesChanged(String poiCategoriesState) {
        // Also only puts, leaving the save to a later push.
        setPoiCategories(poiCategoriesState);
    }

    public int getNightMode() {
        return nightMode;
    }

    public boolean getRotationEnabled() {
        return rotationEnabled;
    }

    /**
     * Void setters like this one cannot be chained; they update the field first, then put, and do
     * not push.
     */
    public void setNightMode(int nightMode) {
        this.nightMode = nightMode;
        put(PREFERENCE_NIGHT_MODE, nightMode);
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
        put(PREFERENCE_ROTATION_ENABLED, rotationEnabled);
    }

    public int getZoomButtonState() {
        return zoomButtonState;
    }

    public void setZoomButtonState(int zoomButtonState) {
        this.zoomButtonState = zoomButtonState;
        put(PREFERENCE_ZOOM_BUTTON_STATE, zoomButtonState);
    }

    /**
     * index must lie within searchCategoriesList, 0 to 15 for its sixteen entries; an index
     * outside that range makes the array access throw.
     */
    public boolean getSearchCategoryState(int index) {
        return searchCategoryEnabled[index];
    }

    public boolean[] getSearchCategoryState() {
        return searchCategoryEnabled;
    }

    /**
     * The stored key is the prefix plus the category name, so index 11 writes
     * search_category_enabled_search_cat_shopping.
     */
    public void setSearchCategoryState(int index, boolean state) {
        searchCategoryEnabled[index] = state;
        put(PREFERENCE_SEARCH_CATEGORY_ENABLED + searchCategoriesList[index], state);
    }

    /**
     * The names are positionally aligned with searchCategoriesList, and one slot may hold several
     * comma-joined names. With only indexes 0 and 7 enabled the result is "adrese,catering,".
     * Every appended name is followed by a comma, so a non-empty result ends in one, and the
     * result is empty when no category is enabled.
     */
    public String getSearchCategoryString() {
        String[] result = {"adrese", "historical_address", "apdz_vieta", "admin_vien,terit_vien", "iela",
                "river,lake,mountain,swamp,island,nature,park_forest,protected_area", "public_institution,education,health_care,culture,finance",
                "catering", "hotels", "fuel", "religion", "shopping", "tourism,sport_recreation", "transport",
                "cadastral,cadastral_building", "organization"};

        StringBuilder filterString = new StringBuilder();

        for (int i = 0; i < this.searchCategoryEnabled.length; i++) {
            if (this.searchCategoryEnabled[i]) {
                filterString.append(result[i]);
                filterString.append(",");
            }
        }

        return filterString.toString();
    }

    /**
     * Built like the category string. With lv and ee enabled the result is "LVA,EST,"; with all
     * three it is "LVA,LTU,EST,".
     */
    public String getSearchCountryString() {
        String[] result = {"LVA", "LTU", "EST"};

        StringBuilder filterString = new StringBuilder();

        for (int i = 0; i < this.searchCountryEnabled.length; i++) {
            if (this.searchCountryEnabled[i]) {
                filterString.append(result[i]);
                filterString.append(",");
            }
        }

        return filterString.toString();
    }

    /**
     * Country codes are the lowercase lv, lt and ee used in the stored keys.
     */
    public boolean getSearchCountryState(String countryCode) {
        return searchCountryEnabled[countryCodeToIndex(countryCode)];
    }

    /**
     * The key uses the code exactly as given, so "lt" writes search_country_enabled_lt, matching
     * what setJsonObject reads.
     */
    public void setSearchCountryState(String countryCode, boolean state) {
        searchCountryEnabled[countryCodeToIndex(countryCode)] = state;
        put(PREFERENCE_SEARCH_COUNTRY_ENABLED + countryCode, state);
    }

    /**
     * Returns true when at least one category or country is switched off, meaning the search is
     * narrowed. The country loop runs only if every category is on. With all flags at their
     * default true the result is false.
     */
    public boolean getSearchFiltersEnabled() {
        boolean enabled = false;

        for (boolean b : searchCategoryEnabled)
            if (!b) {
                enabled = true;
                break;
            }

        if (!enabled) {
            for (boolean b : searchCountryEnabled)
                if (!b) {
                    enabled = true;
                    break;
                }
        }

        return enabled;
    }

    /**
     * Maps the lowercase codes to their slots in searchCountryEnabled and in the country names of
     * getSearchCountryString.
     */
    private int countryCodeToIndex(String countryCode) {
        switch (countryCode) {
            case "lv":
                return 0;
            case "lt":
                return 1;
            case "ee":
                return 2;
            default:
                return -1;
        }
    }

    public NoticeAccepted getAcceptSubPriceIncrease() {
        return acceptSubPriceIncrease;
    }

    /**
     * ACCEPTED is stored as 1, DECLINED as -1 and NOT_SET as 0. The cached field is set before the
     * put.
     */
    public void setAcceptSubPriceIncrease(NoticeAccepted accepted) {
        this.acceptSubPriceIncrease = accepted;

        switch (accepted) {
            case ACCEPTED:
                put(PREFERENCE_ACCEPT_SUB_PRICE_INCREASE, 1);
                break;
            case DECLINED:
                put(PREFERENCE_ACCEPT_SUB_PRICE_INCREASE, -1);
                break;
            default:
                put(PREFERENCE_ACCEPT_SUB_PRICE_INCREASE, 0);
                break;
        }
    }

    public NoticeAccepted getAcceptNavigationPrivacyPolicy() {
        return acceptNavigationPrivacyPolicy;
    }

    /**
     * Uses the same encoding as setAcceptSubPriceIncrease. The privacy-policy read in
     * setJsonObject maps these numbers back, so ACCEPTED and DECLINED each survive a save and
     * reload.
     */
    public void setAcceptNavigationPrivacyPolicy(NoticeAccepted accepted) {
        this.acceptNavigationPrivacyPolicy = accepted;

        switch (accepted) {
            case ACCEPTED:
                put(PREFERENCE_ACCEPT_NAVIGATION_PRIVACY_POLICY, 1);
                break;
            case DECLINED:
                put(PREFERENCE_ACCEPT_NAVIGATION_PRIVACY_POLICY, -1);
                break;
            default:
                put(PREFERENCE_ACCEPT_NAVIGATION_PRIVACY_POLICY, 0);
                break;
        }
    }

    /**
     * NOT_SET is the state for a key never written as well as for a stored 0.
     */
    public enum NoticeAccepted {NOT_SET, ACCEPTED, DECLINED}
}
