/*
 * Cancels a region download when it receives the matching broadcast action: it cancels the unique
 * work named "region_download" and removes notification 100, keeping the broadcast open with
 * goAsync meanwhile.
 */
package eu.midetec.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager

class JSBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_REGION_DOWNLOAD_CANCEL: String = "region_download_cancel"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Paired with finish below; both cancellations run synchronously in between, so finish
        // always follows them.
        val pendingResult: PendingResult = goAsync()
        when (intent.action) {
            ACTION_REGION_DOWNLOAD_CANCEL -> {
                cancelRegDownload(context)
            }
        }
        pendingResult.finish()
    }

    private fun cancelRegDownload(context: Context) {
        // Cancel the download WorkRequest
        WorkManager.getInstance(context).cancelUniqueWork("region_download")

        // Cancel the download notification
        NotificationManagerCompat.from(context)
            .cancel(100)
    }
}
