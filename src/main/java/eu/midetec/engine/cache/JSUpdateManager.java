/*
 * Brings cached files up to date from a server: it asks JSAPIUpdate for a list of files, then for
 * each one builds a download URL from a format string and downloads it through the shared
 * JSCacheManager when it is missing locally or the server reports a newer modification time.
 * Modification times of finished downloads are kept in memory in fileDownloadedDates, keyed by the
 * file's server name, and start empty with each new instance. Each file download blocks the
 * calling thread until it finishes or its wait ends.
 */
package eu.midetec.engine.cache;

import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSAPIUpdate;
import eu.midetec.engine.api.JSAPIUpdateItem;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

import java.util.Locale;

import timber.log.Timber;

public class JSUpdateManager {



    public static final int UPDATETIME_ALWAYS_UPDATE = 0;
    public static final int UPDATETIME_NEVER = -1;


    private JSAPIUpdate updatingAPI;
    private JSCacheManager cacheManager;
    /**
     * Passed to String.format with the file's server name as the single argument.
     */
    private String serverBaseUrlFormat;

    /**
     * Maps each file's server name to the server modification time of its last successful
     * download.
     */
    protected JsonObject fileDownloadedDates;



    public JSUpdateManager(String url) {
        serverBaseUrlFormat = url;
        updatingAPI = new JSAPIUpdate();
        cacheManager = JSCacheManager.sharedInstance();



        if (fileDownloadedDates == null) fileDownloadedDates = new JsonObject();
    }

    public void addDpd() {
        // Appends on every call, so calling twice adds the parameter twice.
        serverBaseUrlFormat += "&user_type=DPD";
    }

    public void setServerBaseUrlFormat(String serverBaseUrlFormat) {
        this.serverBaseUrlFormat = serverBaseUrlFormat;
    }

    public String getServerBaseUrlFormat() {
        return serverBaseUrlFormat;
    }



    /****************************************************
     *
     * Update
     *
     ****************************************************/


    public void update() {

        // A failed request is ignored; nothing is retried until update() is called again.
        updatingAPI.request(new JSAPIDelegate() {
            @Override
            public void onResponse(JSJsonItem item) {

                JSAPIUpdateItem updateItem = (JSAPIUpdateItem)item;
                // The downloads run on whichever thread delivers onResponse.
                JSUpdateManager.this.update(updateItem);

            }


            @Override
            public void onFailure() {

            }
        });

    }


    public void update(JSAPIUpdateItem item) {

        // Files are handled in order, each waiting up to 3250 ms; the results are ignored, so a
        // failed file is tried again only on a later update.
        for (final JSAPIUpdateItem.File file : item.getFiles()) update(file, 3000);

    }


    /**
     * Returns true only when a download happened and succeeded; an up-to-date file and a failed
     * download both return false.
     */
    public boolean update(final JSAPIUpdateItem.File file, int timeout) {



        // Locale.US keeps the URL from depending on the device locale.
        String requestUrl = String.format(
                Locale.US,
                this.serverBaseUrlFormat,
                file.name
        );

        Timber.e("reuqesting file: %s", requestUrl);
        // The stored date is looked up by file.name while existence is checked by
        // getDesiredFileName. Example: stored 100 and server 150 downloads; stored 150 and server
        // 150 with the file present skips; a lastModification of 0 always downloads.
        long downloadedDate = getDownloadedDate(file.name);
        final String fileName = file.getDesiredFileName();


        // Download only when the file is missing or outdated
        if ( (file.lastModification == 0 || downloadedDate < file.lastModification) || !cacheManager.fileExists(fileName)) {
            boolean downloaded = cacheManager.nAdownloadFile(requestUrl, fileName, timeout);
            if (!downloaded) return false;

            // This stores the server's modification time, not the local time.
            fileDownloadedDates.addProperty(file.name, file.lastModification);
            return true;
        }


        return false;

    }






    public long getDownloadedDate(String baseName) {

        return JsonUtils.getLong(fileDownloadedDates, baseName);

    }





}
