/*
 * Splits a suggestion reply into named categories, parsing each top-level object member as a
 * GeoJSON FeatureCollection and keeping the reply's member order. Members that are not objects or
 * do not parse are left out. After construction, callers can add categories and attach recent
 * queries, which appear as a "search_history" entry with a null collection.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.FeatureCollection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class JSAPISearchSuggestionsItem extends JSJsonItem {

    public LinkedHashMap<String, FeatureCollection> categories;

    public List<String> recentQueries;

    public static final String KEY_NAME = "name";
    public static final String KEY_ISO_CODE = "iso_code";

    public JSAPISearchSuggestionsItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);
        // Parsing json object into more accessible and comfortable collection of categories.
        categories = new LinkedHashMap<>();

        // Iterates this.jsonObject, the deep copy set by the superclass, not the argument.
        for (Map.Entry<String, JsonElement> entry : this.jsonObject.entrySet()) {

            String categoryName = entry.getKey();

            // Skip entries that are not objects
            if(!entry.getValue().isJsonObject()){
                continue;
            }

            JsonObject categoryFeatureCollection = (JsonObject) entry.getValue();

            if (categoryFeatureCollection != null) {
                try {
                    FeatureCollection fc = FeatureCollection.fromJson(categoryFeatureCollection.toString());
                    categories.put(categoryName, fc);
                }
                catch (Exception featureEx)
                {
                    Timber.e("OBJECT IS NOT GEOJSON FEATURECOLLECTION! %s", featureEx.toString());
                }

            }
        }
    }

    public void addCategory(String categoryName, FeatureCollection categoryData){
        if (categoryData == null) return;

        // An existing name keeps its place in the order and gets the new collection.
        categories.put(categoryName,categoryData);
    }

    public void setRecentQueries(List<String> recentQueries) {
        this.recentQueries = recentQueries;
        // Consumers must accept a null value here; the history itself is held in recentQueries.
        categories.put("search_history", null);
    }
}
