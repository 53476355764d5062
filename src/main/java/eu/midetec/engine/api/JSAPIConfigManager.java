package eu.midetec.engine.api;

import java.util.HashMap;

/*
 * This Config Manager contains all api configs.
 */

public class JSAPIConfigManager {

    /**
     * Keyed by an API's CONFIG_NAME or by a literal name.
     */
    private HashMap<String, JSAPI.ConfigItem> configItems;

    private static JSAPIConfigManager sharedInstance;

    //
    // Init

    private JSAPIConfigManager(){

    }

    /**
     * Built on first call with the built-in defaults. Every later call returns the same instance.
     */
    public static JSAPIConfigManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new JSAPIConfigManager();

            HashMap<String, JSAPI.ConfigItem> map = new HashMap<>();

            // MapCorrections
            JSAPI.ConfigItem mapCorrectionsConfig = new JSAPI.ConfigItem(null);
            mapCorrectionsConfig.setUrlFormat("https://www.mapsite.example/backend/public/v1/mapchanges");
            mapCorrectionsConfig.setTimeoutMs(3000);
            map.put(JSAPIMapCorrections.CONFIG_NAME, mapCorrectionsConfig);

            // ReverseGeocode Address
            JSAPI.ConfigItem reverseGeocodeAddressConfig = new JSAPI.ConfigItem(null);
            // JSAPIReverseGeocode fills the two %f with latitude and then longitude, using
            // Locale.US. For example, 56.95, 24.1 gives "lat=56.950000&lon=24.100000".
            reverseGeocodeAddressConfig.setUrlFormat("https://maps.mapprovider.example/kijs/v3/API_KEY/api?method=reverse_geocoding&type=address&lat=%f&lon=%f");
            reverseGeocodeAddressConfig.setTimeoutMs(3000);
            map.put(JSAPIReverseGeocode.CONFIG_NAME, reverseGeocodeAddressConfig);

            // RouteRequest with modes
            JSAPI.ConfigItem routesWithModesConfig = new JSAPI.ConfigItem(null);
            routesWithModesConfig.setUrlFormat("https://maps.mapprovider.example/routing/%@?apikey=API_KEY&overview=full&steps=true&geometries=geojson&alternatives=1");
            routesWithModesConfig.setTimeoutMs(3500);
            // These keys are literals rather than CONFIG_NAME constants, so a lookup must use
            // exactly the same text.
            map.put("routesWithModes", routesWithModesConfig);

            // Search Suggestions
            JSAPI.ConfigItem serachSuggestionsConfig = new JSAPI.ConfigItem(null);
            serachSuggestionsConfig.setUrlFormat("https://maps.mapprovider.example/kijs/v3/API_KEY/api/search?fields=hash,name,pop_place,iso_code,x,y&geometry=true&mode=full&format=geojson&epsg=4326&q=%s&layers=%s&iso_code=%s");
            serachSuggestionsConfig.setTimeoutMs(3000);
            map.put("searchSuggestions", serachSuggestionsConfig);

            // Update
            JSAPI.ConfigItem updateConfig = new JSAPI.ConfigItem(null);
            updateConfig.setUrlFormat("https://mob.mapsite.example/updates.php");
            updateConfig.setTimeoutMs(6000);
            map.put("update", updateConfig);

            // GPS logging
            JSAPI.ConfigItem gpsLoggingConfig = new JSAPI.ConfigItem(null);
            gpsLoggingConfig.setUrlFormat("https://gpslogging.mapprovider.example/log");
            gpsLoggingConfig.setTimeoutMs(3000);
            map.put("gpsLogging", gpsLoggingConfig);

            // The map is attached only after all defaults are in place.
            sharedInstance.configItems = map;
        }
        return sharedInstance;
    }

    //
    // Functions

    public static void addConfig(String name, JSAPI.ConfigItem configItem){
        // Replaces any entry with the same name, including a default. A null item is stored as
        // given.
        sharedInstance().configItems.put(name, configItem);
    }

    public static JSAPI.ConfigItem getConfig(String name){
        // Returns null for unknown names. The request classes report a null config as failure.
        return sharedInstance().configItems.get(name);
    }
}
