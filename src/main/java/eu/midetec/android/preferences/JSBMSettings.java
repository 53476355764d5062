/*
 * Reads app settings from a JSON file into public raw fields and into typed lists and maps built
 * from them; push is overridden to do nothing, so nothing is written back. Whenever a JSON object
 * is set, each section is read, any missing array or object is replaced by an empty one, and a
 * private static builder turns it into model objects such as styles, regions or service configs.
 * The getters hand out those built collections, which are replaced by new ones on the next
 * setJsonObject.
 */
package eu.midetec.android.preferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.midetec.android.offlinemaps.JSOfflineRegion;
import eu.midetec.engine.api.JSAPI;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.preferences.JSSavablePreferences;
import eu.midetec.engine.styles.JSExtraLayer;
import eu.midetec.engine.styles.JSOverlayStyle;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that reads app settings from a Json Object; settings are not saved back
 */

public class JSBMSettings extends JSSavablePreferences {

    //Final Strings
    private static final String SETTINGS_SERVICE_CONFIGS = "serviceConfigs";
    private static final String SETTINGS_AVAILABLE_REGIONS = "availableRegions";
    private static final String SETTING_LANGUAGES = "languagesSupported";
    private static final String SETTING_STYLE_DEFAULT = "sourceDefault";
    private static final String SETTING_STYLES = "sourcesSupported";
    private static final String SETTING_OVERLAY_STYLES = "overlayStyles";
    private static final String SETTING_EXTRA_LAYERS = "extralayers";
    private static final String SETTING_MAX_SEARCH_HISTORY_ITEMS = "maxSearchHistoryItems";
    private static final String SETTING_MAX_ROUTE_WAYPOINTS = "maxRouteWaypoints";
    private static final String SETTING_PREMIUM_FOR_ALL = "premiumForAll";
    private static final String SETTING_NAVIGATION_API = "navigationApi";

    private static final String SETTING_GPS_LOGGING_ENABLED = "gpsLoggingEnabled";
    private static final String SETTING_GPS_LOGGING_PARAMETERS = "gpsLoggingParameters";

    private static final String SETTING_CARGO_ROUTING_ENABLED = "cargoRoutingEnabled";


    //Json data
    public JsonArray languages;
    /**
     * Built from languages in setJsonObject; the public JsonArray keeps the raw form and this list
     * the parsed one. The same pairing holds for the other collection fields below.
     */
    private ArrayList<JSLocalizer.Language> languagesList;

    public String styleDefault;

    public JsonArray styles;
    private ArrayList<JSStyle> stylesList;

    public JsonArray overlayStyles;
    private ArrayList<JSOverlayStyle> overlayStylesList;

    public JsonArray extraLayers;
    private ArrayList<JSExtraLayer> extraLayerList;

    public JsonObject serviceConfigs;
    private HashMap<String, JSAPI.ConfigItem> serviceConfigsHashMap;

    public JsonArray availableRegions;
    private	ArrayList<JSOfflineRegion> availableRegionsList;

    public int maxSearchHistoryItems;

    public int maxRouteWaypoints;

    public boolean premiumForAll;

    public String navigationApi;

    public boolean gpsLoggingEnabled;

    public JsonObject gpsLoggingParameters;
    private HashMap<String, Integer> gpsLoggingParametersHashMap;

    public boolean cargoRoutingEnabled;

    //Constructor
    public JSBMSettings(String filename) {
        super(null, filename);
        // The settings are loaded once, at construction; since push is empty, nothing is ever
        // saved back.
        pull();
    }

    /**
     * Empty so the settings stay read-only: calling push here does nothing, unlike in
     * JSBMLocalPreferences.
     */
    @Override
    public void push() {
        //Not implemented for Settings
    }

    @Override
    public void setJsonObject(JsonObject newJsonObject) {
        // The base call runs first so that jsonObject holds the new data before any key is read.
        super.setJsonObject(newJsonObject);
        languages = JsonUtils.getJsonArray(jsonObject, SETTING_LANGUAGES);
        styleDefault = JsonUtils.getString(jsonObject, SETTING_STYLE_DEFAULT);
        styles = JsonUtils.getJsonArray(jsonObject, SETTING_STYLES);
        overlayStyles = JsonUtils.getJsonArray(jsonObject, SETTING_OVERLAY_STYLES);
        extraLayers = JsonUtils.getJsonArray(jsonObject, SETTING_EXTRA_LAYERS);
        maxSearchHistoryItems = JsonUtils.getInt(jsonObject, SETTING_MAX_SEARCH_HISTORY_ITEMS);
        serviceConfigs = JsonUtils.getJsonObject(jsonObject, SETTINGS_SERVICE_CONFIGS);
        availableRegions = JsonUtils.getJsonArray(jsonObject, SETTINGS_AVAILABLE_REGIONS);
        maxRouteWaypoints = JsonUtils.getInt(jsonObject, SETTING_MAX_ROUTE_WAYPOINTS);
        premiumForAll = JsonUtils.getBoolean(jsonObject, SETTING_PREMIUM_FOR_ALL);
        navigationApi = JsonUtils.getString(jsonObject, SETTING_NAVIGATION_API);
        gpsLoggingEnabled = JsonUtils.getBoolean(jsonObject, SETTING_GPS_LOGGING_ENABLED);
        gpsLoggingParameters = JsonUtils.getJsonObject(jsonObject, SETTING_GPS_LOGGING_PARAMETERS);
        cargoRoutingEnabled = JsonUtils.getBoolean(jsonObject, SETTING_CARGO_ROUTING_ENABLED);

        // Each missing collection is defaulted before its builder runs, so builders never get
        // null; for example, a file without languagesSupported yields an empty languagesList, and
        // getLanguages returns an empty list rather than null.
        if (languages == null) {
            languages = new JsonArray();
        }

        languagesList = buildLanguagesList(languages);

        if (styles == null) {
            styles = new JsonArray();
        }

        stylesList = buildStylesList(styles);

        if (overlayStyles == null) {
            overlayStyles = new JsonArray();
        }

        overlayStylesList = buildOverlayStylesList(overlayStyles);

        if (extraLayers == null) {
            extraLayers = new JsonArray();
        }

        extraLayerList = buildExtraLayerList(extraLayers);

        if (serviceConfigs == null) {
            serviceConfigs = new JsonObject();
        }

        serviceConfigsHashMap = buildServiceConfigsHashMap(serviceConfigs);

        if (availableRegions == null) {
            availableRegions = new JsonArray();
        }

        availableRegionsList = buildAvailableRegionsList(availableRegions);

        if (gpsLoggingParameters == null) {
            gpsLoggingParameters = new JsonObject();
        }

        gpsLoggingParametersHashMap = buildGpsLoggingParametersHashMap(gpsLoggingParameters);
    }

    //Settings creators
    private static ArrayList<JSLocalizer.Language> buildLanguagesList(JsonArray languages) {
        ArrayList<JSLocalizer.Language> languagesList = new ArrayList<>();
        for (int i = 0; i < languages.size(); i++) {
            // Every array element must be a JSON object; getAsJsonObject throws on anything else,
            // and the exception leaves setJsonObject.
            languagesList.add(new JSLocalizer.Language(languages.get(i).getAsJsonObject()));
        }
        return languagesList;
    }

    private static ArrayList<JSStyle> buildStylesList(JsonArray styles) {
        ArrayList<JSStyle> stylesList = new ArrayList<>();
        // Styles whose name contains style_night are held back and appended last, and only the
        // last such style is kept; for example, [day, style_night_a, map, style_night_b] becomes
        // [day, map, style_night_b].
        JSStyle nightMode = null; //put a nightStyle as last option in the list

        for (int i = 0; i < styles.size(); i++) {
            // toString gives the JSON text of name with its quotes included, which the substring
            // test tolerates; a style without a name field fails here.
            if (!styles.get(i).getAsJsonObject().get("name").toString().contains("style_night")) {
                stylesList.add(new JSStyle(styles.get(i).getAsJsonObject()));
            } else {
                nightMode = new JSStyle(styles.get(i).getAsJsonObject());
            }
        }

        if (nightMode != null) { //if there is nightstyle create last in list
            stylesList.add(nightMode);
        }

        return stylesList;
    }

    private static ArrayList<JSOverlayStyle> buildOverlayStylesList(JsonArray overlayStyles) {
        ArrayList<JSOverlayStyle> overlayStylesList = new ArrayList<>();
        // Overlay styles keep their file order; no night-style reordering applies here.
        for (int i = 0; i < overlayStyles.size(); i++) {
            overlayStylesList.add(new JSOverlayStyle(overlayStyles.get(i).getAsJsonObject()));
        }
        return overlayStylesList;
    }

    private static ArrayList<JSExtraLayer> buildExtraLayerList(JsonArray extraLayers) {
        ArrayList<JSExtraLayer> extraLayerList = new ArrayList<>();
        for (int i = 0; i < extraLayers.size(); i++) {
            extraLayerList.add(new JSExtraLayer(extraLayers.get(i).getAsJsonObject()));
        }
        return extraLayerList;
    }

    private static HashMap<String, JSAPI.ConfigItem> buildServiceConfigsHashMap(JsonObject serviceConfigs) {
        HashMap<String, JSAPI.ConfigItem> serviceConfigsHashMap = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : serviceConfigs.entrySet()) {
            // The cast needs each value to be a JSON object; any other value type throws
            // ClassCastException. The HashMap keeps the keys but not their file order.
            serviceConfigsHashMap.put(entry.getKey(), new JSAPI.ConfigItem((JsonObject) entry.getValue()));
        }
        return serviceConfigsHashMap;
    }

    private static ArrayList<JSOfflineRegion> buildAvailableRegionsList(JsonArray availableRegions) {
        ArrayList<JSOfflineRegion> availableRegionsList = new ArrayList<>();
        for (int i = 0; i < availableRegions.size(); i++) {
            availableRegionsList.add(new JSOfflineRegion(availableRegions.get(i).getAsJsonObject()));
        }
        return availableRegionsList;
    }

    private static HashMap<String, Integer> buildGpsLoggingParametersHashMap(JsonObject gpsLoggingParameters) {
        HashMap<String, Integer> gpsLoggingParametersHashMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : gpsLoggingParameters.entrySet()) {
            // Each parameter must be numeric; for example, an entry with key interval and value 5
            // maps interval to 5, and getAsInt throws on non-numeric values.
            gpsLoggingParametersHashMap.put(entry.getKey(), entry.getValue().getAsInt());
        }
        return gpsLoggingParametersHashMap;
    }

    //Getter methods
    public ArrayList<JSLocalizer.Language> getLanguages() {
        // Getters return the stored collections, not copies, so a caller's edits show up in later
        // calls until the next setJsonObject replaces them.
        return languagesList;
    }

    public ArrayList<JSStyle> getStyles() {
        // Order follows the file, except that the kept night style comes last.
        return stylesList;
    }

    public ArrayList<JSOverlayStyle> getOverlayStyles() {
        return overlayStylesList;
    }

    public ArrayList<JSExtraLayer> getExtraLayers() {
        return extraLayerList;
    }

    public HashMap<String, JSAPI.ConfigItem> getServiceConfigs() {
        // Keyed by the entry names under serviceConfigs.
        return serviceConfigsHashMap;
    }

    public ArrayList<JSOfflineRegion> getAvailableRegions() {
        // One region per availableRegions element, in file order.
        return availableRegionsList;
    }

    public HashMap<String, Integer> getGpsLoggingParameters() {
        // Empty when the gpsLoggingParameters section is missing.
        return gpsLoggingParametersHashMap;
    }
}
