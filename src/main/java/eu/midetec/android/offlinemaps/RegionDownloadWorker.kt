/*
 * Downloads a gzip-compressed offline map database as a WorkManager job, unpacks it into app file
 * storage, and writes the server's Last-Modified time into it. doWork runs the steps in order:
 * create the notification channel, post an ongoing notification, stream the HTTP body to a cache
 * file, decompress it to offline-install.db, stamp the timestamp into the regions table, then
 * delete the archive. Each step reports through updateProgress, which publishes status, progress
 * and region name as WorkManager progress. It also changes the single notification builder shared
 * across the run, which is posted under id 100. A failure returns status 0 and deletes the files
 * the run wrote, while success returns status 3 with a notification that offers to restart
 * MainActivity.
 */
package eu.midetec.android.offlinemaps

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import eu.midetec.android.MainActivity
import eu.midetec.android.broadcastreceivers.JSBroadcastReceiver
import eu.midetec.engine.localization.JSLocalizer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

class RegionDownloadWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Both the download loop and decompressGzip use BUFFER_LENGTH_BYTES as their chunk size, and
     * the three KEY_ names are the keys of every progress and result Data this worker emits.
     */
    companion object {
        const val KEY_STATUS = "status" // 0 - download error, 1 - loading, 2 - file copying, 3 - completed, restart to install, 4 - completed
        const val KEY_PROGRESS = "progress"
        const val KEY_REGION = "region"
        const val BUFFER_LENGTH_BYTES: Int = 8192
    }

    override suspend fun doWork(): Result {

        createNotificationChannel()

        // The cancel action sends a broadcast to JSBroadcastReceiver carrying the same
        // notification id, 100, that every notify call here uses.
        val intent = Intent(applicationContext, JSBroadcastReceiver::class.java)
        intent.setAction("region_download_cancel")
        intent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, 100)
        val cancelIntent = PendingIntent.getBroadcast(applicationContext, 0 , intent, PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(applicationContext, "offline_regions")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentTitle(JSLocalizer.L("offlinemanager_regionDownload", defaultTranslations["offlinemanager_regionDownload"]))
            .setContentText(JSLocalizer.L(inputData.getString("name")))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, JSLocalizer.L("offlinemanager_cancel", defaultTranslations["offlinemanager_cancel"]), cancelIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setProgress(100, 0, false)

        // The first notification is posted only if POST_NOTIFICATIONS is granted; otherwise the
        // run continues without it.
        NotificationManagerCompat.from(applicationContext).apply {
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notify(100, notificationBuilder.build())
            }
        }

        // If publishing the very first progress fails, the worker gives up before any network or
        // file work, so there is nothing to clean up.
        try {
            updateProgress(1, 0, notificationBuilder)
        } catch (e: Exception) {
            updateProgress(0, 0, notificationBuilder);
            return Result.failure(workDataOf(
                KEY_STATUS to 0,
                KEY_PROGRESS to 0,
                KEY_REGION to inputData.getString("name")
            ))
        }

        // The archive goes in the cache directory and is deleted once processing ends. The
        // unpacked database goes in files storage under a separate install name.
        val file = File(applicationContext.cacheDir, "offline.db.gz")
        val decompressed = File(applicationContext.filesDir, "offline-install.db")
        // This flag is raised only just before decompression, so the catch block deletes
        // offline-install.db only after this run may have written to it.
        var decompressing = false
        // Declared outside the try so that the finally block closes the response on every exit
        // after execute, early failure returns included.
        var openResponse: okhttp3.Response? = null

        try {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(1000, TimeUnit.SECONDS )
                .readTimeout(1, TimeUnit.HOURS).build()

            val url = inputData.getString("dburl")!!
            val call = okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .build()
            )
            val response = call.execute()
            openResponse = response

            // A second, separate connection to the same URL is opened only to read its
            // Last-Modified header. URLConnection reports 0 when that header is absent, so the
            // stamp is then 0.
            val lastModified = withContext(Dispatchers.IO) {
                URL(url).openConnection()
            }
            // Last-Modified of the database file, in seconds
            val timestamp: Long = lastModified.lastModified / 1000
            (lastModified as? HttpURLConnection)?.disconnect()

            val statusCode = response.code
            val body = response.body
            // Taken together, the three tests let the download go ahead only for a 2xx status with
            // a non-null body.
            if (statusCode < 200 || (statusCode >= 300 && body != null) || body == null) {
                file.delete()
                updateProgress(0, 0, notificationBuilder)
                return Result.failure(workDataOf(
                    KEY_STATUS to 0,
                    KEY_PROGRESS to 0,
                    KEY_REGION to inputData.getString("name")
                ))
            }

            // count counts read calls, not bytes, so progress is published once per 1000 reads,
            // which is at most about 8 MB (1000 × 8192 bytes) between updates. For example,
            // 25,000,000 bytes read out of a contentLength of 100,000,000 reports 25.
            var count = 0
            val fileLength: Long = body.contentLength()
            var currentLength: Double = 0.0;
            val `is` = body.byteStream()
            FileOutputStream(file).use { fos ->
                val data = ByteArray(BUFFER_LENGTH_BYTES)
                var num = `is`.read(data, 0, BUFFER_LENGTH_BYTES)
                // read returns -1 at end of stream, which ends the loop. A read of 0 bytes still
                // writes nothing and loops again.
                while (num >= 0) {
                    fos.write(data, 0, num)
                    currentLength += num;
                    num = `is`.read(data, 0, BUFFER_LENGTH_BYTES)
                    count++
                    if (count % 1000 == 0) {
                        updateProgress(1, (currentLength / fileLength * 100).toInt(), notificationBuilder)
                    }
                }
                fos.flush()
            }

            // Status 2 switches the notification to an indeterminate bar for decompression,
            // because decompressGzip reports no progress.
            updateProgress(2, 100, notificationBuilder)

            decompressing = true
            val success = decompressGzip(file, decompressed);

            if (success == 0) {
                file.delete()
                decompressed.delete()
                updateProgress(0, 0, notificationBuilder)
                return Result.failure(workDataOf(
                    KEY_STATUS to 0,
                    KEY_PROGRESS to 0,
                    KEY_REGION to inputData.getString("name")
                ))
            }

            // The timestamp is written into the unpacked database before success is reported. If
            // this throws, the catch block deletes the database because decompressing is already
            // true.
            setTimestamp(decompressed, timestamp)

            updateProgress(3, 100, notificationBuilder)

            file.delete()
            // The success result carries status 3, not 4, matching the restart prompt that
            // updateProgress(3, …) set up.
            return Result.success(workDataOf(
                KEY_STATUS to 3,
                KEY_PROGRESS to 100,
                KEY_REGION to inputData.getString("name")
            ));
        } catch (e: Exception) {
            // Neither the archive nor a database that could not be stamped is left behind.
            file.delete()
            if (decompressing) decompressed.delete()
            updateProgress(0, 0, notificationBuilder)
            return Result.failure(workDataOf(
                KEY_STATUS to 0,
                KEY_PROGRESS to 0,
                KEY_REGION to inputData.getString("name")
            ))
        } finally {
            openResponse?.close()
        }
    }

    /**
     * These are fallback strings passed as the second argument to JSLocalizer.L with each key. As
     * a property, this map is set up at construction, before doWork reads it, even though it is
     * declared after doWork.
     */
    private val defaultTranslations: Map<String, String> = mapOf(
        "offlinemanager_cancel" to "Atcelt",
        "offlinemanager_regionDownload" to "Kartes lejupielāde",
        "offlinemanager_download_error" to "Lejupielādes kļūda",
        "offlinemanager_regionDownloadCompleted" to "Kartes lejupielāde pabeigta",
        "offlinemanager_restartToInstall" to "Restartējiet lietotni, lai instalētu",
        "offlinemanager_regionInstall" to "Kartes instalēšana",
        "offlinemanager_restart" to "Restartēt"
    )

    /**
     * Returns 1 when the whole stream is copied and 0 on any exception. This lets doWork treat a
     * corrupt or truncated archive as a normal failure and delete both files.
     */
    private fun decompressGzip(source: File, destination: File): Int {
        try {
            GZIPInputStream(FileInputStream(source)).use { gzip ->
                FileOutputStream(destination).use { out ->
                    val buffer = ByteArray(BUFFER_LENGTH_BYTES)
                    var len: Int
                    // Copying stops at the first read that does not return a positive count, which
                    // at end of stream is -1.
                    while (gzip.read(buffer).also { len = it } > 0) {
                        out.write(buffer, 0, len)
                    }
                    out.flush()
                }
            }
            return 1
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Reads the description JSON of the first row of regions, adds a "timestamp" field to it, and
     * writes the result back.
     */
    private fun setTimestamp(dbFile: File, timestamp: Long) {
        val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        try {
            val cursor = db.rawQuery("SELECT id, description FROM regions", null)
            try {
                // If regions has no rows, moveToFirst returns false and getString throws. The
                // exception reaches doWork's catch, which deletes the unpacked database.
                cursor.moveToFirst()

                val data = JSONObject(cursor.getString(1))
                data.put("timestamp", timestamp)

                val contentValues = ContentValues().apply {
                    put("description", data.toString())
                }

                // With a null where clause, this update writes the first row's modified
                // description into every row of regions.
                db.update("regions", contentValues, null, null);
            } finally {
                cursor.close()
            }
        } finally {
            db.close()
        }
    }

    /**
     * Publishes status, progress and region name via setProgress for WorkInfo observers, then
     * edits the shared builder for that status and posts it again. Settings made by earlier calls
     * stay on the builder unless overwritten, so, for example, the cancel action remains until
     * status 0, 3 or 4 clears it.
     */
    private suspend fun updateProgress(status: Int, progress: Int, notificationBuilder: NotificationCompat.Builder) {
        val data = workDataOf(
            KEY_STATUS to status,
            KEY_PROGRESS to progress,
            KEY_REGION to inputData.getString("name")
        )

        setProgress(data);

        when (status) {
            1 -> notificationBuilder.setContentTitle(JSLocalizer.L("offlinemanager_regionDownload", defaultTranslations["offlinemanager_regionDownload"])).setProgress(100, progress, false)
            // Status 3 replaces the cancel action with a restart action that opens MainActivity
            // with action_restart in a cleared new task, and keeps the notification ongoing.
            3 -> {
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.action = "action_restart"

                // FLAG_IMMUTABLE exists only from API 23. The two flags are separate bits, so
                // adding them gives the same value as or-ing them.
                val restartIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE + PendingIntent.FLAG_CANCEL_CURRENT)
                } else {
                    PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                }

                notificationBuilder.setContentTitle(JSLocalizer.L("offlinemanager_regionDownloadCompleted", defaultTranslations["offlinemanager_regionDownloadCompleted"]))
                    .setContentText(JSLocalizer.L("offlinemanager_restartToInstall", defaultTranslations["offlinemanager_restartToInstall"]))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .clearActions()
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, JSLocalizer.L("offlinemanager_restart", defaultTranslations["offlinemanager_restart"]), restartIntent)
                    .setOngoing(true)
                    .setProgress(0, 0, false)
            }
            // Status 0 makes the notification dismissable and removes the bar and the actions, so
            // no cancel button remains on a failed download.
            0 -> notificationBuilder.setContentTitle(JSLocalizer.L("offlinemanager_download_error", defaultTranslations["offlinemanager_download_error"]))
                .clearActions()
                .setOngoing(false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
            4 -> notificationBuilder.setContentTitle(JSLocalizer.L("offlinemanager_regionDownloadCompleted", defaultTranslations["offlinemanager_regionDownloadCompleted"]))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .clearActions()
                .setOngoing(false)
                .setProgress(0, 0, false)
            2 -> notificationBuilder.setContentTitle(JSLocalizer.L("offlinemanager_regionInstall", defaultTranslations["offlinemanager_regionInstall"]))
                .setProgress(0, 0, true)
        }

        Timber.d("Offline region download status: $status, progress: $progress");

        // Once the work has been stopped, the notification is left as it is instead of being
        // posted again.
        if (!isStopped) {
            NotificationManagerCompat.from(applicationContext).apply {
                notify(100, notificationBuilder.build())
            }
        }
    }

    /**
     * The channel id "offline_regions" must match the one given to the builder. Channels exist
     * only from Android O, and creating an existing channel again does not add a duplicate.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("offline_regions", JSLocalizer.L("offlinemanager_regionDownload", defaultTranslations["offlinemanager_regionDownload"]), NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager: NotificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
