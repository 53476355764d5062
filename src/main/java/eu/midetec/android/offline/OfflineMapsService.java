/*
 * Downloads offline map regions, one at a time. Activities bind through OfflineBinder and read the
 * regions list. A start command names a region by its index in the URI host. onStartCommand
 * requires a connected WiFi network, then starts a DownloadTask thread for a region when none is
 * active, interrupts the thread when the active region is sent again, or refuses with a toast
 * while another region runs. activeRegion is the single busy marker, and ACTION_REGIONS_CHANGED
 * local broadcasts announce state changes.
 */
package eu.midetec.android.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import eu.midetec.android.R;

import java.util.List;

public class OfflineMapsService extends Service
{
    /**
     * Non-null while a region is downloading; any start request for another region is refused
     * while it is set.
     */
    Region activeRegion;
    Thread downloadThread;
    List regions;
    Handler handler;

    private OfflineBinder binder = new OfflineBinder(this);

    /**
     * Uses build() from API 16 and the older getNotification() below that.
     */
    static void showNotification(NotificationManager manager, int id, Notification.Builder builder)
    {
        if (Build.VERSION.SDK_INT >= 16) {
            manager.notify(id, builder.build());
        } else {
            manager.notify(id, builder.getNotification());
        }
    }

    /**
     * Resets the busy marker and always returns null.
     */
    static Region clearActiveRegion(OfflineMapsService service)
    {
        service.activeRegion = null;
        return null;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Bound to the main looper, so work posted through it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        if (Build.VERSION.SDK_INT >= 11) {
            // Remove notification 0, if shown
            NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(0);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        int n = Integer.parseInt(intent.getData().getHost());
        Region region = (Region)regions.get(n);

        // Make sure we are in WiFi
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // Proceeds only with an active network that is WiFi and fully connected.
        if (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI || netInfo.getState() != NetworkInfo.State.CONNECTED) {
            Toast.makeText(this, R.string.offline_maps_wifi_required, Toast.LENGTH_SHORT).show();
        } else if (activeRegion == null) {
            Toast.makeText(this, R.string.offline_maps_started, Toast.LENGTH_SHORT).show();
            activeRegion = region;
            // Progress 0, rather than -1, makes the activity show this region as downloading.
            activeRegion.progress = 0;
            broadcastRegionsChanged();
            downloadThread = new DownloadTask(this, region, cm);
            downloadThread.start();
        } else if (activeRegion == region) {
            // Interrupts the running thread; activeRegion is not cleared at this point.
            downloadThread.interrupt();
            Toast.makeText(this, R.string.offline_maps_stopped, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.offline_maps_busy, Toast.LENGTH_SHORT).show();
        }

        // Not sticky, so the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent)
    {
        return binder;
    }

    // Broadcasts

    final void broadcastRegionsChanged()
    {
        // Sent only within the app; the activity's regionsReceiver listens for this action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REGIONS_CHANGED"));
    }

}
