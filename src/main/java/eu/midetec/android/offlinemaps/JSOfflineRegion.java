package eu.midetec.android.offlinemaps;

import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

/**
 * Information about offline regions.
 */
public class JSOfflineRegion extends JSJsonItem {
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms. The product is computed in int before widening to
     * long, so any span over about 24.8 days would overflow unless one factor is made long.
     */
    public static final long PREMIUM_CHECK_MILLIS = 7 * 24 * 3600 * 1000; // one week
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_UNZIPPING = 2;
    public static final int STATUS_READY_TO_INSTALL = 3;
    public static final int STATUS_INSTALLED = 4;
    public static final int STATUS_DISABLED = 5;
    public static final int NOTIFICATION_ID = 100;
    public static final String NOTIFICATION_CHANNEL_ID = "offline_regions";
    public static final String UNIQUE_WORK_NAME = "region_download";
    public static final String FILENAME_MAIN = "mbgl-offline.db";
    public static final String FILENAME_COMPRESSED = "offline.db.gz";
    public static final String FILENAME_DISABLED_CACHE = "offline-disabled.db";
    public static final String FILENAME_TO_INSTALL = "offline-install.db";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_URL = "dburl";
    public static final String KEY_NAME = "name";

    public String url;
    public String name;
    // Runtime info, not in JSON
    public int status = STATUS_NONE;
    public int progress = 0;
    public int downloadSize = 0;
    public long latestTimestamp = 0; // what server offers
    public long installedTimestamp = 0;

    /**
     * Only url and name are read from JSON, under "dburl" and "name". Every other field keeps its
     * default until set at runtime.
     */
    public JSOfflineRegion(JsonObject obj) {
        super(obj);


        url = JsonUtils.getString(obj, KEY_URL);
        name = JsonUtils.getString(obj, KEY_NAME);
    }


}
