/*
 * Wraps an address reverse-geocode response. setJsonObject copies each keyed value into a public
 * field, then composes shortAddress from seven of those fields, and getShortAddress returns it.
 * buildShortAddress builds that short form as a single comma-separated line and leaves out
 * separators next to empty parts.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonObject;

import eu.midetec.engine.utils.JsonUtils;

public class JSAPIReverseGeocodeItem extends JSJsonItem {

    //
    // Constants - FIELDS

    public static final String KEY_VALSTS      = "valsts";
    public static final String KEY_ADMIN_VIEN  = "admin_vien";
    public static final String KEY_TERIR_VIEN  = "terit_vien";
    public static final String KEY_APDZ_VIETA  = "apdz_vieta";
    public static final String KEY_IELA        = "iela";
    public static final String KEY_MAJA        = "maja";
    public static final String KEY_INDEX       = "index";
    public static final String KEY_KORPUSS     = "korpuss";
    public static final String KEY_VZD_ID      = "vzd_id";
    public static final String KEY_DISTANCE    = "distance";
    public static final String KEY_X           = "x";
    public static final String KEY_Y           = "y";
    public static final String KEY_ADRESE      = "adrese";
    public static final String KEY_LON         = "lon";
    public static final String KEY_LAT         = "lat";

    //
    // Objects

    public String valsts;
    public String admin_vien;
    public String terit_vien;
    public String apdz_vieta;
    public String iela;
    public String maja;
    public String index;
    public String korpuss;
    public String vzd_id;
    public int    distance;
    public String x;
    public String y;
    public String adrese;
    public double lon;
    public double lat;

    /**
     * Derived rather than read from JSON, and recomputed on every setJsonObject.
     */
    private String shortAddress;

    //
    // Initialization

    public JSAPIReverseGeocodeItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    //
    // Setters

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);

        this.valsts         = JsonUtils.getString(jsonObject, KEY_VALSTS);
        this.admin_vien     = JsonUtils.getString(jsonObject, KEY_ADMIN_VIEN);
        this.terit_vien     = JsonUtils.getString(jsonObject, KEY_TERIR_VIEN);
        this.apdz_vieta     = JsonUtils.getString(jsonObject, KEY_APDZ_VIETA);
        this.iela           = JsonUtils.getString(jsonObject, KEY_IELA);
        this.maja           = JsonUtils.getString(jsonObject, KEY_MAJA);
        this.index          = JsonUtils.getString(jsonObject, KEY_INDEX);
        this.korpuss        = JsonUtils.getString(jsonObject, KEY_KORPUSS);
        this.vzd_id         = JsonUtils.getString(jsonObject, KEY_VZD_ID);
        this.distance       = JsonUtils.getInt   (jsonObject, KEY_DISTANCE);
        this.x              = JsonUtils.getString(jsonObject, KEY_X);
        this.y              = JsonUtils.getString(jsonObject, KEY_Y);
        this.adrese         = JsonUtils.getString(jsonObject, KEY_ADRESE);
        this.lon            = JsonUtils.getDouble(jsonObject, KEY_LON);
        this.lat            = JsonUtils.getDouble(jsonObject, KEY_LAT);

        // Must run after the fields above are set; the order passes iela as strStreet, maja as
        // strBuildingNumber, korpuss as strBuildingIndex, apdz_vieta as strLocationName and
        // terit_vien as strTerritoryName.
        this.shortAddress   = buildShortAddress(this.iela, this.maja, this.korpuss, this.apdz_vieta, this.terit_vien, this.valsts, this.index);
    }

    //
    // Functions

    private static String buildShortAddress(String strStreet, String strBuildingNumber,
                                           String strBuildingIndex, String strLocationName, String strTerritoryName,
                                           String strCountryName, String strIndex) {
        // isEmpty is called on strStreet, strBuildingNumber, strLocationName and strIndex, so
        // these must be non-null; e.g. ("Main","12","3","","Town","Land","1001") gives "Main 12
        // k-3, Town, Land, 1001".
        StringBuilder sbAddress = new StringBuilder();

        sbAddress.append(strStreet);
        // The space goes in only between two non-empty parts.
        if (!strStreet.isEmpty() && !strBuildingNumber.isEmpty())
            sbAddress.append(" ");
        sbAddress.append(strBuildingNumber);
        // The k- suffix needs a building number; without one, strBuildingIndex is dropped.
        if (!strBuildingNumber.isEmpty() && !strBuildingIndex.isEmpty()) {
            sbAddress.append(" k-");
            sbAddress.append(strBuildingIndex);
        }
        // The comma follows only if the first part produced text, so with street and number empty
        // the result starts with the place name.
        if (!strStreet.isEmpty() || !strBuildingNumber.isEmpty())
            sbAddress.append(", ");

        // strTerritoryName is the fallback when strLocationName is empty, and the comma after it
        // is always added.
        sbAddress.append(strLocationName.isEmpty() ? strTerritoryName : strLocationName);
        sbAddress.append(", ");

        sbAddress.append(strCountryName);
        // With an empty strIndex the result ends at the country, e.g. "Town, Land".
        if (!strIndex.isEmpty())
            sbAddress.append(", ");
        sbAddress.append(strIndex);

        return sbAddress.toString();
    }

    //
    // Getters

    public String getShortAddress() {
        return shortAddress;
    }
}
