/*
 * Builds search suggestions for a query by joining coordinates parsed locally with results from
 * the suggestions API, both limited to the bounds of the current map style. For coordinate input
 * it tries a latitude/longitude pair in both orders and a six-digit LKS pair converted from
 * EPSG:3059 to WGS84, and turns each reading inside the bounds into a named point feature. Those
 * features form a coordinates category that is added before the server's categories. From the
 * server's categories, unnamed features and out-of-bounds points are dropped.
 */
package eu.midetec.engine.search;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import eu.midetec.engine.api.JSAPIConfigManager;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSAPIGetGeometry;
import eu.midetec.engine.api.JSAPISearchSuggestions;
import eu.midetec.engine.api.JSAPISearchSuggestionsItem;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.styles.JSStyleManager;
import eu.midetec.engine.utils.JsonUtils;
import eu.midetec.engine.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;

public class JSSearchRequestManager implements JSStyleManager.OnStyleChangedDelegate {
    private JSAPISearchSuggestions searchSuggestionsAPI = new JSAPISearchSuggestions();
    private JSAPIGetGeometry getGeometryAPI;
    /**
     * Bounds of the last non-null style seen by onStyleChanged; null until then, and read by every
     * in-bounds check here.
     */
    private LatLngBounds bounds;

    /**
     * Splits the text into two strings and chooses the separator by priority: exactly one
     * semicolon, else exactly one space, else exactly one comma; otherwise it returns null.
     * Example: "56.95, 24.10" has one space and one comma, so it splits on the space into "56.95,"
     * and "24.10"; the comma, turned into a dot, is then cut off, giving {"56.95", "24.10"}. The
     * input must not be null.
     */
    private static String[] parseLatLngFromString(String stringToParse) {
        boolean isValid = false;
        String iLatStr = null;
        String iLngStr = null;

        stringToParse = stringToParse.trim();
        int qScolumnCount = StringUtils.count(stringToParse, ";");
        int spaceCount = StringUtils.count(stringToParse, " ");
        int commaCount = StringUtils.count(stringToParse, ",");

        if (qScolumnCount == 1) {
            // split drops trailing empty strings, so "56.9;" yields one element and fails the
            // length check, while ";24.1" yields an empty first half that the check below rejects.
            String[] splittedBySemiColumn = stringToParse.split(";");
            if (splittedBySemiColumn.length == 2) {
                isValid = true;
                iLatStr = splittedBySemiColumn[0];
                iLngStr = splittedBySemiColumn[1];
            }
        } else if (spaceCount == 1) {
            String[] splittedBySpace = stringToParse.split(" ");
            if (splittedBySpace.length == 2) {
                isValid = true;
                iLatStr = splittedBySpace[0];
                iLngStr = splittedBySpace[1];
            }
        } else if (commaCount == 1) {
            String[] splittedByComma = stringToParse.split(",");
            if (splittedByComma.length == 2) {
                isValid = true;
                iLatStr = splittedByComma[0];
                iLngStr = splittedByComma[1];
            }
        }

        if (isValid && (iLatStr == null || iLatStr.length() <= 0 || iLngStr == null || iLngStr.length() <= 0)) {
            isValid = false;
        }

        if (isValid) {
            // Commas become decimal points, so "56,95 24,10", split on its single space, gives
            // "56.95" and "24.10".
            String latStr = iLatStr.replace(",", ".");
            String lngStr = iLngStr.replace(",", ".");

            // More than one dot cannot parse as a number, so StringUtils.replaceAfter is applied
            // from the index of the first dot.
            if (StringUtils.count(latStr, ".") > 1) {
                latStr = StringUtils.replaceAfter(latStr, ".", "", latStr.indexOf("."));
            }

            // A trailing dot left by a separating comma, as in "56.95,", is cut off here.
            if (latStr.charAt(latStr.length() - 1) == '.') {
                latStr = latStr.substring(0, latStr.length() - 1);
            }

            if (StringUtils.count(lngStr, ".") > 1) {
                lngStr = StringUtils.replaceAfter(lngStr, ".", "", lngStr.indexOf("."));
            }

            if (lngStr.charAt(lngStr.length() - 1) == '.') {
                lngStr = lngStr.substring(0, lngStr.length() - 1);
            }

            // The halves are not checked to be numeric here; parseLatLngFromStrings does that.
            latStr = latStr.replace(" ", "");
            lngStr = lngStr.replace(" ", "");

            return new String[] { latStr, lngStr };
        }
        return null;
    }

    /**
     * Returns both readings of the pair: index 0 takes the first value as latitude, and index 1
     * takes it as longitude. A slot whose reading is rejected holds null. The result is null only
     * on null input, on unparsable numbers or when both readings fail. Example: "24.1", "120.5"
     * gives (24.1, 120.5) at index 0 but null at index 1, because the LatLng constructor rejects
     * 120.5 as a latitude.
     */
    private static LatLng[] parseLatLngFromStrings(String[] latLngTuple) {
        boolean isValid = false;

        double latitude = 0.0d;
        double longitude = 0.0d;

        if (latLngTuple == null) {
            return null;
        }

        String iLatStr = latLngTuple[0];
        String iLngStr = latLngTuple[1];

        try {
            latitude = Double.parseDouble(iLatStr);
            longitude = Double.parseDouble(iLngStr);
            isValid = true;
        } catch (NumberFormatException e) {
            isValid = false;
        }

        if (isValid) {
            LatLng tmpLatLng1 = null;
            LatLng tmpLatLng2 = null;

            try {
                tmpLatLng1 = new LatLng(latitude, longitude);
                // Apart from constructor exceptions, a longitude of positive infinity, or one at
                // or below the most negative finite double, discards this reading.
                if (longitude <= -1.7976931348623157E308d || longitude > 1.7976931348623157E308d) {
                    tmpLatLng1 = null;
                }
            } catch(IllegalArgumentException e) {
                tmpLatLng1 = null;
            }

            try {
                tmpLatLng2 = new LatLng(longitude, latitude);
                if (latitude <= -1.7976931348623157E308d || latitude > 1.7976931348623157E308d) {
                    tmpLatLng2 = null;
                }
            } catch(IllegalArgumentException e) {
                tmpLatLng2 = null;
            }


            if (tmpLatLng1 != null || tmpLatLng2 != null) {
                return new LatLng[]{tmpLatLng1, tmpLatLng2};
            }
        }
        return null;
    }

    /**
     * Recognises an LKS x/y pair of six-character strings; unlike parseLatLngFromString, it tries
     * a single comma before a single space. Example: "312345 512345" gives {"312345", "512345"},
     * while "31234 512345" fails the length check.
     */
    private static String[] parseLKSFromString(String stringToParse) {
        boolean isValid = false;
        String iLatStr = null;
        String iLngStr = null;

        stringToParse = stringToParse.trim();
        int qScolumnCount = StringUtils.count(stringToParse, ";");
        int spaceCount = StringUtils.count(stringToParse, " ");
        int commaCount = StringUtils.count(stringToParse, ",");

        if (qScolumnCount == 1) {
            String[] splittedBySemiColumn = stringToParse.split(";");
            if (splittedBySemiColumn.length == 2) {
                isValid = true;
                iLatStr = splittedBySemiColumn[0];
                iLngStr = splittedBySemiColumn[1];
            }
        } else if (commaCount == 1) {
            String[] splittedByComma = stringToParse.split(",");
            if (splittedByComma.length == 2) {
                isValid = true;
                iLatStr = splittedByComma[0];
                iLngStr = splittedByComma[1];
            }
        } else if (spaceCount == 1) {
            String[] splittedBySpace = stringToParse.split(" ");
            if (splittedBySpace.length == 2) {
                isValid = true;
                iLatStr = splittedBySpace[0];
                iLngStr = splittedBySpace[1];
            }
        }

        if (isValid && (iLatStr == null || iLngStr == null)) {
            isValid = false;
        }

        if (isValid) {
            String latStr = iLatStr.replace(" ", "");
            String lngStr = iLngStr.replace(" ", "");

            // A 7-digit y value with a leading '6' is shortened to 6 digits
            if (lngStr.length() == 7 && lngStr.charAt(0) == '6') {
                lngStr = lngStr.substring(1);
            }

            // Both halves must be exactly six characters after spaces are removed; whether they
            // are digits is checked later by Integer.parseInt.
            isValid = latStr.length() == 6 && lngStr.length() == 6;

            if (isValid) {
                return new String[]{latStr, lngStr};
            }
        }
        return null;
    }

    /**
     * Parses both strings as integers and converts them from EPSG:3059 to EPSG:4326 with proj4j.
     * It returns latitude then longitude as strings, so they can go through parseLatLngFromStrings
     * like typed coordinates. Null input, or a half such as "12a456", gives null.
     */
    private static String[] parseLatLngFromLKSStrings(String[] lksTuple) {
        boolean isValid = false;
        double lksX = 0.0d;
        double lksY = 0.0d;

        if (lksTuple == null) {
            return null;
        }

        String iLatStr = lksTuple[0];
        String iLngStr = lksTuple[1];

        try {
            lksX = Integer.parseInt(iLatStr);
            lksY = Integer.parseInt(iLngStr);
            isValid = true;
        } catch (NumberFormatException e) {
            isValid = false;
        }

        if (isValid) {
            // Convert from EPSG:3059 to WGS84
            CRSFactory crsFactory = new CRSFactory();
            CoordinateReferenceSystem sourceCrs = crsFactory.createFromName("EPSG:3059");
            CoordinateReferenceSystem targetCrs = crsFactory.createFromName("EPSG:4326");
            BasicCoordinateTransform coordinateTransform = new BasicCoordinateTransform(sourceCrs, targetCrs);
            // The first LKS value is the projected x and the second is y; proj4j's geographic
            // output holds longitude in x and latitude in y, hence the swap below.
            ProjCoordinate projCoordinate = new ProjCoordinate(lksX, lksY);
            ProjCoordinate outProjCoordinate = new ProjCoordinate();
            coordinateTransform.transform(projCoordinate, outProjCoordinate);

            double latitude = outProjCoordinate.y;
            double longitude = outProjCoordinate.x;

            return new String[] { String.valueOf(latitude), String.valueOf(longitude) };
        }

        return null;
    }

    public void requestSuggestions(String text, boolean includeCoordinates, String categories, String language, JSAPIDelegate delegate) {

        // A query of zero or one character returns an empty item at once with no API request. A
        // null text passes this check, skips coordinate parsing and goes to the API.
        if (text != null && text.length() < 2) {
            if (delegate != null) {
                delegate.onResponse(new JSAPISearchSuggestionsItem(null));
            }
            return;
        }

        final ArrayList<Feature> coordinateFeatures = new ArrayList<>();

        if (includeCoordinates && text != null) {
            String[] latlngStrs = parseLatLngFromString(text);
            // parseLatLngFromStrings returns null for null input, so a failed text parse needs no
            // separate check, and a non-null result means latlngStrs is non-null for the labels
            // below.
            LatLng[] latLngs = parseLatLngFromStrings(latlngStrs);
            if (latLngs != null) {
                LatLng firstLatLng = latLngs[0];
                LatLng secondLatLng = latLngs[1];

                String latStr = JSLocalizer.L("search_latitude");
                String lngStr = JSLocalizer.L("search_longitude");

                if (firstLatLng != null && JSStyleManager.latLngInsideStyleBounds(firstLatLng, bounds)) {
                    // The label shows the normalised strings in the first reading's order,
                    // latitude first.
                    String label = String.format(Locale.US, "%s: %s, %s: %s", latStr, latlngStrs[0], lngStr, latlngStrs[1]);
                    Point geometry = Point.fromLngLat(firstLatLng.getLongitude(), firstLatLng.getLatitude());
                    JsonObject properties = new JsonObject();
                    properties.addProperty("name", label);
                    Feature feature = Feature.fromGeometry(geometry, properties);
                    coordinateFeatures.add(feature);
                }

                if (secondLatLng != null && JSStyleManager.latLngInsideStyleBounds(secondLatLng, bounds)) {
                    // For the swapped reading the labels are swapped too, so the first typed value
                    // is called longitude.
                    String label = String.format(Locale.US, "%s: %s, %s: %s", lngStr, latlngStrs[0], latStr, latlngStrs[1]);
                    Point geometry = Point.fromLngLat(secondLatLng.getLongitude(), secondLatLng.getLatitude());
                    JsonObject properties = new JsonObject();
                    properties.addProperty("name", label);
                    Feature feature = Feature.fromGeometry(geometry, properties);
                    coordinateFeatures.add(feature);
                }
            }

            String[] lksStrs = parseLKSFromString(text);

            String[] latlngStrsLks = parseLatLngFromLKSStrings(lksStrs);

            // For LKS only index 0 is used, because the conversion already returns latitude first.
            LatLng[] latLngsLks = parseLatLngFromStrings(latlngStrsLks);

            if (latLngsLks != null) {
                LatLng firstLatLng = latLngsLks[0];

                if (firstLatLng != null && JSStyleManager.latLngInsideStyleBounds(firstLatLng, bounds)) {
                    // The label shows the LKS strings after parsing, so a seven-digit y starting
                    // with 6 appears in its six-digit form.
                    String label = String.format(Locale.US, "LKS (x: %s, y: %s)", lksStrs[0], lksStrs[1]);
                    Point geometry = Point.fromLngLat(firstLatLng.getLongitude(), firstLatLng.getLatitude());
                    JsonObject properties = new JsonObject();
                    properties.addProperty("name", label);
                    Feature feature = Feature.fromGeometry(geometry, properties);
                    coordinateFeatures.add(feature);
                }
            }
        }

        searchSuggestionsAPI.tryToSetConfigItem(JSAPIConfigManager.getConfig("searchSuggestions"));

        searchSuggestionsAPI.request(text, categories, language, new JSAPIDelegate() {
            @Override
            public void onResponse(final JSJsonItem item) {

                JSAPISearchSuggestionsItem response = (JSAPISearchSuggestionsItem) item;
                JSAPISearchSuggestionsItem outResponse = new JSAPISearchSuggestionsItem(null);

                // The coordinates category is added only when at least one parsed point lies
                // inside the bounds.
                if (coordinateFeatures.size() > 0) {
                    outResponse.addCategory("coordinates", FeatureCollection.fromFeatures(coordinateFeatures));
                }

                for (Map.Entry<String, FeatureCollection> entry : response.categories.entrySet()) {
                    FeatureCollection fc = entry.getValue();

                    if (fc != null) {
                        List<Feature> features = fc.features();
                        if (features != null) {
                            Iterator<Feature> iterator = features.iterator();
                            while (iterator.hasNext()) {
                                Feature f = iterator.next();
                                String featureName = JsonUtils.getFeatureString(f, "name");

                                // Features with a null or empty name are removed; named features
                                // that are not points are kept without a bounds check.
                                if (featureName != null && !featureName.isEmpty()) {
                                    if (JsonUtils.isFeaturePoint(f)) {
                                        Point point = (Point) f.geometry();
                                        if (point != null) {
                                            LatLng latLng = new LatLng(point.latitude(), point.longitude());

                                            if (!JSStyleManager.latLngInsideStyleBounds(latLng, bounds)) {
                                                // Removing through the iterator lets the list be
                                                // filtered while it is walked; this edits the
                                                // response's own feature list.
                                                iterator.remove();
                                            }
                                        }
                                    }
                                } else {
                                    iterator.remove();
                                }
                            }
                            fc = FeatureCollection.fromFeatures(features);
                        }
                    }

                    outResponse.addCategory(entry.getKey(), fc);
                }

                if (delegate != null) {
                    delegate.onResponse(outResponse);
                }
            }

            @Override
            public void onFailure() {
                if (delegate != null) {
                    delegate.onFailure();
                }
            }
        });
    }

    @Override
    public void onStyleChanged(JSStyle style, final String env) {
        // A null style leaves the previous bounds in place.
        if (style == null) {
            return;
        }
        bounds = style.getLatLngBounds();
    }
}
