/*
 * Tests the offline maps screen that MainActivity's side menu opens. Each test reaches the screen
 * through openRegions, which first sets the network type. It then drives rows, dialogs and
 * notifications, while waitFor polls the region objects kept in the resource manager's settings.
 * startServer gives WorkManager synchronous executors, so work runs on the thread that enqueues
 * it. Region files come from the app server, or from a RegionHost on the loopback interface that
 * pointRigaAt sends the second region to. That host either serves a chosen gzipped body or accepts
 * and never answers, which holds a download open. Teardown clears the partner user state, stops
 * the server and closes any RegionHost.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static eu.midetec.engine.api.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.offlinemaps.JSOfflineRegion;
import eu.midetec.android.sidemenu.MenuItemAdapter;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import server.LocalServer;

/**
 * Offline regions from the side menu against the stand-in server's region files, downloads run by
 * WorkManager's test driver.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineRegionsTest {
    /**
     * Each index serves two purposes: a position in the screen's adapter and a position in the
     * settings' available regions list. The tests rely on both lists having the same order.
     */
    private static final int LATVIA = 0;
    private static final int RIGA = 1;

    private LocalServer server;
    /**
     * Set only by tests that serve Rīga's file from a separate host; otherwise it stays null,
     * which stop() checks for.
     */
    private RegionHost otherHost;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new app server, and stop() shuts it down.
        server = startAppServer();
        Application app = RuntimeEnvironment.getApplication();
        // Granting the notification permission lets the worker post its download notification,
        // which the cancel test reads back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Synchronous executors make WorkManager run work and its internal tasks on the calling
        // thread, without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stop() throws IOException {
        // The metered test gives the shared user type manager a partner expiry. Clearing it here
        // keeps that state out of later tests.
        JSBMUserTypeManager.sharedInstance().logoutDpd();
        server.stop();
        if (otherHost != null) {
            otherHost.close();
        }
    }

    @Test
    public void regionShowsSizeAndDateOfTheServersFile() {
        RecyclerView list = openRegions(true);
        JSOfflineRegion latvia = region(LATVIA);
        // Both sizes arrive from requests the screen makes after it opens, so the test polls until
        // both are positive before it reads timestamps.
        waitFor(() -> latvia.downloadSize > 0 && region(RIGA).downloadSize > 0);

        // HEAD: the gzipped database's length and its Last-Modified (regions.json "updated").
        assertEquals(1765800000L, latvia.latestTimestamp);
        assertEquals(1765900000L, region(RIGA).latestTimestamp);
        // The row's main text is the localized name of the region.
        assertEquals(JSLocalizer.L("offline_region_latvia"), text(list, LATVIA, R.id.text_body));
        // Under one megabyte the row shows no size.
        assertEquals(View.GONE, row(list, LATVIA).findViewById(R.id.subtext_body).getVisibility());
    }

    @Test
    public void downloadRunsToTheInstalledState() {
        // installLatvia ends with a second onCreate. After it, the to-install file must be gone
        // and the main database must exist.
        installLatvia();
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(new File(context.getFilesDir(), JSOfflineRegion.FILENAME_TO_INSTALL).exists());
        assertTrue(new File(context.getFilesDir(), JSOfflineRegion.FILENAME_MAIN).exists());

        // A new screen has to find the installed state again; its status is polled because it can
        // be set after the list appears.
        RecyclerView list = openRegions(true);
        waitFor(() -> region(LATVIA).status == JSOfflineRegion.STATUS_INSTALLED);
        // Draining the main looper lets the adapter rebind the row with the installed text before
        // that text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The installed timestamp is the same value the server reported as the latest one for this
        // region.
        assertEquals(1765800000L, region(LATVIA).installedTimestamp);
        assertEquals(JSLocalizer.L("offlinemanager_downloaded"), text(list, LATVIA, R.id.subtext_body));
        // Installing one region leaves the other region's status unchanged.
        assertEquals(JSOfflineRegion.STATUS_NONE, region(RIGA).status);
    }

    @Test
    public void cancelFromTheNotificationStopsTheDownload() throws Exception {
        // Passing a null body makes the host accept the connection and never reply, so the
        // download stays in progress until the host is closed.
        otherHost = new RegionHost(null);
        pointRigaAt(otherHost);
        RecyclerView list = openRegions(true);
        // Clicking a row that is not installed starts its download.
        row(list, RIGA).performClick();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The worker waits for the region file.
        waitFor(() -> shadowOf(notifications).getNotification(JSOfflineRegion.NOTIFICATION_ID) != null && otherHost.requests.contains("GET"));
        // The status is checked separately because the notification and the GET can appear before
        // the status changes to downloading.
        waitFor(() -> region(RIGA).status == JSOfflineRegion.STATUS_DOWNLOADING);

        Notification notification = shadowOf(notifications).getNotification(JSOfflineRegion.NOTIFICATION_ID);
        assertEquals(JSOfflineRegion.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // The test treats the first notification action as cancel. Sending its PendingIntent is
        // what a tap on that action would do.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelled, or already pruned by the screen.
        assertTrue(workState() == WorkInfo.State.CANCELLED || workState() == null);
        assertNull(shadowOf(notifications).getNotification(JSOfflineRegion.NOTIFICATION_ID));
        // Closing the host breaks the worker's blocked read, so the worker can finish and clean
        // up.
        otherHost.close();
        waitFor(() -> region(RIGA).status == JSOfflineRegion.STATUS_NONE);
        // The short pause gives any late worker step time to repost the notification or leave
        // files behind, which the checks below would then catch.
        Thread.sleep(300);
        Context context = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(notifications).getNotification(JSOfflineRegion.NOTIFICATION_ID));
        assertFalse(new File(context.getCacheDir(), JSOfflineRegion.FILENAME_COMPRESSED).exists());
        assertFalse(new File(context.getFilesDir(), JSOfflineRegion.FILENAME_TO_INSTALL).exists());
    }

    @Test
    public void deleteRemovesTheInstalledRegion() {
        installLatvia();
        RecyclerView list = openRegions(true);
        waitFor(() -> region(LATVIA).status == JSOfflineRegion.STATUS_INSTALLED);
        shadowOf(Looper.getMainLooper()).idle();

        // On an installed row, image_right is the delete control, and it asks for confirmation
        // before deleting.
        row(list, LATVIA).findViewById(R.id.image_right).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), JSOfflineRegion.FILENAME_MAIN).exists());
        assertEquals(JSOfflineRegion.STATUS_NONE, region(LATVIA).status);
        // Once the region is no longer installed, the row hides its subtext again.
        assertEquals(View.GONE, row(list, LATVIA).findViewById(R.id.subtext_body).getVisibility());
    }

    @Test
    public void meteredNetworkIsRefusedToDpdUsersAndConfirmedByOthers() {
        // init prepares the shared manager. An expiry one hour ahead (3,600,000 ms) makes the
        // current user a partner user for this test.
        JSBMUserTypeManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        JSBMUserTypeManager.sharedInstance().setDpdExpiresDate(System.currentTimeMillis() + 3600_000);
        // Passing false sets a mobile network, which the screen treats as metered.
        RecyclerView list = openRegions(false);

        row(list, LATVIA).performClick();
        assertEquals(JSLocalizer.L("offlinemanager_meteredConnectionForbidden"), message((AlertDialog) ShadowDialog.getLatestDialog()));
        // A partner user gets only a refusal dialog, and no unique work is recorded.
        assertNull(workState());

        // With the partner state cleared, the same click asks for confirmation instead, and still
        // enqueues nothing until the user confirms.
        JSBMUserTypeManager.sharedInstance().logoutDpd();
        row(list, LATVIA).performClick();
        assertEquals(JSLocalizer.L("offlinemanager_meteredConnectionConfirmation"), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertNull(workState());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts the download, which goes on to the state where the region waits for
        // installation.
        waitFor(() -> region(LATVIA).status == JSOfflineRegion.STATUS_READY_TO_INSTALL);
    }

    @Test
    public void failedDownloadLeavesNoRegionToInstall() throws Exception {
        // The file arrives whole and unpacks, but is no offline database.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // try-with-resources closes the GZIP stream, which writes the gzip trailer; without
        // closing it, the body would be incomplete.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("{\"type\": \"FeatureCollection\", \"features\": []}".getBytes(StandardCharsets.UTF_8));
        }
        otherHost = new RegionHost(gz.toByteArray());
        pointRigaAt(otherHost);
        RecyclerView list = openRegions(true);

        row(list, RIGA).performClick();
        // The worker ends by showing an error dialog, so the test polls until a dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(JSLocalizer.L("offlinemanager_download_error"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // A failed download removes both the unpacked file and the compressed file in the cache.
        assertFalse(new File(context.getFilesDir(), JSOfflineRegion.FILENAME_TO_INSTALL).exists());
        assertFalse(new File(context.getCacheDir(), JSOfflineRegion.FILENAME_COMPRESSED).exists());
        assertEquals(JSOfflineRegion.STATUS_NONE, region(RIGA).status);
    }

    /**
     * Downloads Latvia from the screen, turns down the restart dialog and starts the application
     * again, which installs the downloaded database.
     */
    private void installLatvia() {
        RecyclerView list = openRegions(true);
        // The click is held back until the server's size has arrived for this row.
        waitFor(() -> region(LATVIA).downloadSize > 0);
        row(list, LATVIA).performClick();
        waitFor(() -> region(LATVIA).status == JSOfflineRegion.STATUS_READY_TO_INSTALL);
        // Idling lets the row rebind with the restart text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JSLocalizer.L("offlinemanager_restartToInstall"), text(list, LATVIA, R.id.subtext_body));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), JSOfflineRegion.FILENAME_TO_INSTALL).exists());
        // "Restart later"
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        // Pops the offline screen off the shared fragment manager before the restart.
        JSFragmentManager.sharedInstance().pop();
        shadowOf(Looper.getMainLooper()).idle();

        // Calling onCreate again on the same Application acts as the restart that installs the
        // to-install file.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** MainActivity's side menu row of the offline maps, on a Wi-Fi or a mobile (metered) network. */
    private RecyclerView openRegions(boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected, with type Wi-Fi or mobile depending on the
        // argument.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        MainActivity activity = launchMainActivity().get();
        ListView menu = activity.activityBinding.navView;
        // The offline maps row is found by its item name rather than its position, and every row
        // with that name is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItemAdapter.MenuItem) menu.getAdapter().getItem(i)).name.equals("menu_offlineMaps")) {
                shadowOf(menu).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is looked up by its fragment tag in the shared fragment manager.
        View screen = JSFragmentManager.sharedInstance().getFragmentByTag("offlinemanager").getView();
        assertNotNull(screen);
        RecyclerView list = screen.findViewById(R.id.offlinemanager_recycler_view);
        // Waiting for a holder at the RIGA position makes sure both rows are bound before callers
        // use row().
        waitFor(() -> list.findViewHolderForAdapterPosition(RIGA) != null);
        return list;
    }

    /** Rīga's file from another host (the app's start fetches its settings from the server). */
    private void pointRigaAt(RegionHost host) {
        // Changes the url on the region object held in the resource manager's settings, so
        // downloads that start later from that object go to the host.
        region(RIGA).url = host.url();
    }

    private static JSOfflineRegion region(int i) {
        // Reads the current object on every call, so waitFor lambdas see status changes the worker
        // makes.
        return JSBMResourceManager.sharedInstance().getSettings().getAvailableRegions().get(i);
    }

    private static View row(RecyclerView list, int i) {
        // Idling first applies pending adapter updates. If a position has no bound holder, the
        // next line fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(RecyclerView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the framework AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the button click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WorkInfo.State workState() {
        try {
            // get() blocks on the future. The state of the first entry is returned, or null when
            // WorkManager has no record under the unique name.
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(JSOfflineRegion.UNIQUE_WORK_NAME).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            // Checked exceptions from get() are rethrown as AssertionError, so callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Another host for one region's file: answers every request with the given gzipped body, or
     * with nothing until closed when there is none.
     */
    private static class RegionHost {
        /**
         * Port 0 asks the system for a free port; the socket has a backlog of 10 and is bound to
         * loopback only. url() reads the chosen port back.
         */
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        /**
         * The accept thread fills this list and test lambdas read it, so it is a synchronized
         * list.
         */
        final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
        /**
         * Accepted sockets are kept here so close() can drop connections that never received a
         * reply.
         */
        final List<Socket> open = new ArrayList<>();

        RegionHost(byte[] body) throws IOException {
            // A single daemon thread serves connections one after another. With no body, a client
            // is left open and the loop goes back to accept.
            Thread thread = new Thread(() -> {
                try {
                    // The loop ends only when accept or read throws, which happens once close()
                    // shuts the sockets.
                    while (true) {
                        Socket client = socket.accept();
                        synchronized (open) {
                            open.add(client);
                        }
                        byte[] line = new byte[256];
                        // A single read of up to 256 bytes is taken as the request. At end of
                        // stream n is -1, which the clamp turns into an empty string.
                        int n = client.getInputStream().read(line);
                        String request = new String(line, 0, Math.max(n, 0), StandardCharsets.US_ASCII);
                        synchronized (requests) {
                            // Records the method, i.e. the text before the first space: "GET
                            // /offline/riga.db.gz HTTP/1.1" gives "GET". With no space in the
                            // request, the entry is empty.
                            requests.add(request.substring(0, Math.max(request.indexOf(' '), 0)));
                        }
                        if (body != null) {
                            OutputStream out = client.getOutputStream();
                            // Content-Length carries the body's length even for HEAD, so a HEAD
                            // request reports the size without sending the body bytes.
                            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/gzip\r\nContent-Length: " + body.length
                                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            if (!request.startsWith("HEAD")) {
                                out.write(body);
                            }
                            client.close();
                        }
                    }
                } catch (IOException closed) {
                    // closed
                }
            });
            // A daemon thread does not keep the JVM alive after the tests finish.
            thread.setDaemon(true);
            thread.start();
        }

        String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/offline/riga.db.gz";
        }

        void close() throws IOException {
            // Closing the server socket first stops new accepts. Closing the held clients then
            // ends a worker that is still waiting for a reply.
            socket.close();
            synchronized (open) {
                for (Socket client : open) {
                    client.close();
                }
            }
        }
    }
}
