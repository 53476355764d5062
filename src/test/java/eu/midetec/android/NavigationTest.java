/*
 * Drives MainActivity under Robolectric through navigation trips and checks what the app shows,
 * sends and plays. Each test calls start, which launches the local app server, grants location
 * permissions, enables the GPS provider and launches the activity; fix then feeds positions that
 * the app receives as GPS updates. Assertions read the requests and GPS batches the server
 * recorded, views from the activity's bindings, and played, which clipName fills by matching the
 * bytes given to the media player against the clip files. start must run before any helper that
 * touches activity, gps or server; stopServer clears server, data source transform and test
 * purchases after each test.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.buyPremium;
import static eu.midetec.engine.api.AppSteps.idle;
import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static eu.midetec.engine.api.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;

import com.android.billingclient.api.BillingClient;

import eu.midetec.android.dialogs.RouteAlongGeometryDialog;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.geometry.JSGeometry;
import eu.midetec.android.preferences.JSBMSettings;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.LocalServer;

/**
 * Trips from the main screen against the stand-in server's navigation API; fixes arrive through
 * Android's GPS provider as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigationTest {
    /**
     * Each pair is {longitude, latitude}, the order Point.fromLngLat and the route URL use; RIGA
     * appears as "24.1052,56.9496" at the start of the first request path.
     */
    private static final double[] RIGA = {24.1052, 56.9496}, SALASPILS = {24.3497, 56.8614}, OGRE = {24.614, 56.8162};
    /**
     * Relative path, so it resolves against the working directory; clipName walks this tree and
     * played holds paths relative to it.
     */
    private static final File SOUNDS = new File("src/main/assets/soundLV");

    /**
     * This and the next three fields are set by start and stay null until it runs.
     */
    private LocalServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowLocationManager gps;
    /** The clips the media player was given, as paths under soundLV/. */
    private final List<String> played = new ArrayList<>();

    @After
    public void stopServer() {
        // Every test calls start first, so server is set here; resetting DataSource drops this
        // test's transform, which would otherwise keep adding to this instance's played list.
        server.stop();
        DataSource.reset();
        BillingClient.clearTestPurchases();
    }

    @Test
    public void tripFromPlannedRouteGuidesWithClipsAndEnds() throws Exception {
        start();
        planRouteToOgreAndStart();
        assertTrue(activity.navigationModuleKotlin.getNavigationRunning());
        // The first request goes straight from RIGA to OGRE; the query after '?' is not checked
        // here.
        assertTrue(server.navigationRequests.get(0).startsWith("/navigation.mapprovider.example/driving/route/24.1052,56.9496;24.614,56.8162?"));
        assertEquals(View.INVISIBLE, activity.startNavigationTrip.getVisibility());

        // On the A6 at 97 km/h, where the limit is 90
        fix(along(RIGA, SALASPILS, 0.5), 27);
        // fix was given 27 m/s; 27 × 3.6 = 97.2 km/h, shown as "97", which is above the limit of
        // 90 and so matches the alarm background checked below.
        assertEquals(View.VISIBLE, activity.activityBinding.instructionView.getVisibility());
        assertEquals("Jūs esat sasniedzis galamērķi", text(activity.activityBinding.instructionView.findViewById(R.id.stepPrimaryText)));
        assertEquals("A6", text(activity.activityBinding.nameCurrentStreet));
        assertEquals("97", text(activity.activityBinding.speedCurrentValue));
        assertEquals("90", text(activity.activityBinding.speedLimitValue));
        assertEquals(R.drawable.round_alarm, shadowOf(activity.activityBinding.speedCurrentBackground.getBackground()).getCreatedFromResId());
        assertFalse(text(activity.bottomSheetBinding.bsbDistanceFull).isEmpty());
        // Only one clip has reached the media player so far, and in order of arrival.
        assertEquals(List.of("1depart/dodieties-cela.wav"), played);

        // The route overview ended the camera's tracking; the recenter button brings it back.
        assertEquals(View.VISIBLE, activity.activityBinding.recenterButton.getVisibility());
        activity.activityBinding.recenterButton.performClick();
        assertEquals(View.GONE, activity.activityBinding.recenterButton.getVisibility());
        // Recentering sets the camera zoom back to 16, checked within 1e-6.
        assertEquals(16.0, activity.mapboxMap.getCameraPosition().zoom, 1e-6);

        activity.bottomSheetBinding.bsbStopButton.performClick();
        // Lets the work posted by the stop click run before the state is read.
        idle();
        assertFalse(activity.navigationModuleKotlin.getNavigationRunning());
        assertEquals(View.VISIBLE, activity.activityBinding.groupButtonMap.getVisibility());
        assertEquals(View.GONE, activity.activityBinding.instructionView.getVisibility());
    }

    @Test
    public void leavingTheRouteAsksForOneNewRouteFromThere() throws Exception {
        start();
        planRouteToOgreAndStart();
        // An on-route fix at 30% of the way from Riga to Salaspils, at 20 m/s.
        fix(along(RIGA, SALASPILS, 0.3), 20);

        // 1.5 km north of the road, heading back to Rīga
        double[] off = {along(RIGA, SALASPILS, 0.4)[0], along(RIGA, SALASPILS, 0.4)[1] + 0.0135};
        // From here each fix moves a further 2% of the way from off back towards RIGA.
        fix(off, 20);
        fix(along(off, RIGA, 0.02), 20);
        fix(along(off, RIGA, 0.04), 20);
        // Waits for the reroute request before sending more off-route fixes; the sleep and idle
        // after them give any further request time to arrive before counting.
        waitFor(() -> server.navigationRequests.size() > 1);
        fix(along(off, RIGA, 0.06), 20);
        fix(along(off, RIGA, 0.08), 20);
        Thread.sleep(300);
        idle();

        // Exactly the first route and one reroute: the later off-route fixes must not ask again.
        assertEquals(2, server.navigationRequests.size());
        // The path holds "/route/lon,lat;lon,lat?", so the origin is the text between "/route/"
        // and the first ';'; its longitude must equal the second off-route fix, within 1e-9.
        String origin = server.navigationRequests.get(1).split("/route/")[1].split(";")[0];
        assertEquals(along(off, RIGA, 0.02)[0], Double.parseDouble(origin.split(",")[0]), 1e-9);
        assertTrue(activity.navigationModuleKotlin.getNavigationRunning());
    }

    @Test
    public void arrivalEndsTheTrip() throws Exception {
        start();
        planRouteToOgreAndStart();
        fix(along(SALASPILS, OGRE, 0.5), 20);
        assertTrue(activity.navigationModuleKotlin.getNavigationRunning());

        // 99.95% of the way to Ogre at 5 m/s; longitude 24.3497 + 0.2643 × 0.9995 ≈ 24.6138, next
        // to OGRE, and this one fix must end the trip.
        fix(along(SALASPILS, OGRE, 0.9995), 5);
        assertFalse(activity.navigationModuleKotlin.getNavigationRunning());
        assertEquals(View.GONE, activity.activityBinding.instructionView.getVisibility());
        assertEquals(View.GONE, activity.bottomSheetBinding.bsbFirstPanel.getVisibility());
    }

    @Test
    public void announcementWithTheContinueClipIsNotPlayed() throws Exception {
        start();
        // announce takes several clips separated by ';'.
        announce("2distance/pec-200-metriem.wav;3turn/pagriezieties-pa-kreisi.wav");
        assertEquals(List.of("2distance/pec-200-metriem.wav", "3turn/pagriezieties-pa-kreisi.wav"), played);

        // A milestone containing the continue clip plays none of its clips, so the count stays at
        // the two from before.
        announce("2distance/pec-200-metriem.wav;8continue/turpiniet-taisni.wav");
        assertEquals(2, played.size());
    }

    @Test
    public void soundButtonMutesTheClipsAndShowsItsOffLook() throws Exception {
        start();
        // The first click selects the button; while selected, announced clips do not reach the
        // media player.
        activity.bottomSheetBinding.bsbSoundButton.performClick();
        assertTrue(activity.bottomSheetBinding.bsbSoundButton.isSelected());
        announce("2distance/pec-200-metriem.wav");
        assertTrue(played.isEmpty());

        activity.bottomSheetBinding.bsbSoundButton.performClick();
        assertFalse(activity.bottomSheetBinding.bsbSoundButton.isSelected());
        announce("2distance/pec-200-metriem.wav");
        assertEquals(List.of("2distance/pec-200-metriem.wav"), played);
    }

    /** Hands the navigation module a voice milestone with these clips and lets them play; each clip follows the one before when it ends. */
    private void announce(String clips) {
        // The first two arguments are null; the milestone alone carries the clip list.
        activity.navigationModuleKotlin.onMilestoneEvent(null, null, new VoiceInstructionMilestone(clips));
        // start gives every clip a 250 ms duration with no preparation delay, so one second of
        // main looper time lets up to four chained clips finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void otherLanguagesAreSpokenNotPlayed() throws Exception {
        start();
        // start set Latvian; switching before the route is planned makes the first request carry
        // lang=en.
        JSLocalizer.sharedInstance().setCurrentLanguage(JSLocalizer.sharedInstance().getLanguageByShortName("en"));
        planRouteToOgreAndStart();
        fix(along(RIGA, SALASPILS, 0.5), 20);
        assertTrue(server.navigationRequests.get(0).contains("lang=en"));
        // In English the instruction goes to text-to-speech, and played stays empty because no
        // clip reaches the media player.
        assertEquals("Head out onto A6", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(played.isEmpty());
    }

    @Test
    public void navigationAlongGeometryRoutesToItsStartThenMatchesIt() throws Exception {
        // The geometry list is for premium users.
        buyPremium();
        // buyPremium runs before the activity launches.
        start();
        // Gives the app a position at RIGA, which becomes the origin of the route to the
        // geometry's start.
        fix(RIGA, 0);
        // The list is wrapped in an ArrayList so the geometry manager receives a mutable list.
        JSBMResourceManager.sharedInstance().getGeometryManager().loadGeometries(new ArrayList<>(List.of(trace())), activity);
        JSBMResourceManager.sharedInstance().getGeometryManager().updatePreferences();

        // Item 4 of the navigation view opens the fragment found below under the tag "geometry".
        shadowOf(activity.activityBinding.navView).performItemClick(4);
        idle();
        View panel = JSFragmentManager.sharedInstance().getFragmentByTag("geometry").requireView();
        panel.findViewById(R.id.list_title).performClick();
        ((android.view.ViewGroup) panel.findViewById(R.id.geometry_list)).getChildAt(0).findViewById(R.id.navigation_button).performClick();
        idle();
        // The screen turns while the dialog is open: the new activity shows it again.
        activity = controller.recreate().get();
        idle();
        fix(RIGA, 0);
        // The dialog is looked up by its tag in the new activity's fragment manager.
        android.app.Dialog dialog = ((RouteAlongGeometryDialog) activity.getSupportFragmentManager().findFragmentByTag("GEOM_ROUTE_DIALOG")).getDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.route_to_start_checkbox)).setChecked(true);
        dialog.findViewById(R.id.start_button).performClick();
        waitFor(() -> activity.navigationModuleKotlin.getNavigationRunning());

        // One route from RIGA to the trace's first point (24.35,56.86), then one match request for
        // the trace as a polyline; the stored response then has two legs.
        assertEquals(2, server.navigationRequests.size());
        assertTrue(server.navigationRequests.get(0).contains("/route/24.1052,56.9496;24.35,56.86?"));
        assertTrue(server.navigationRequests.get(1).contains("/driving/match/polyline("));
        assertEquals(2, BMApplication.listDirectionRouteResponse.get(0).legs().size());
    }

    @Test
    public void navigationAlongGeometryToItsStartWithoutAFixEndsAtOnce() throws Exception {
        start();
        // No fix has been given in this test, so with true the trip must not start and no request
        // may be sent.
        activity.navigationModuleKotlin.prepareAndStartNavigationAlongGeometry(trace(), true, "driving");
        idle();
        assertFalse(activity.navigationModuleKotlin.getNavigationRunning());
        assertTrue(server.navigationRequests.isEmpty());
        assertEquals(View.VISIBLE, activity.activityBinding.groupButtonMap.getVisibility());
    }

    @Test
    public void resumedNavigationAlongGeometryKeepsTheReachedStart() throws Exception {
        start();
        // Salaspils lies next to the trace's first point (24.35,56.86).
        fix(SALASPILS, 20);
        JSGeometry geometry = trace();
        activity.navigationModuleKotlin.prepareAndStartNavigationAlongGeometry(geometry, false, "driving");
        waitFor(() -> activity.navigationModuleKotlin.getNavigationRunning());

        // Resuming adds exactly one request, and it is a match request, not another route to the
        // start; the sleep and idle let any extra request surface before counting.
        activity.navigationModuleKotlin.resumeNavigationAlongGeometry();
        waitFor(() -> server.navigationRequests.size() == 2);
        Thread.sleep(300);
        idle();
        assertEquals(2, server.navigationRequests.size());
        assertTrue(server.navigationRequests.get(1).contains("/match/"));
    }

    @Test
    public void tripFixesGoToGpsLoggingInBatches() throws Exception {
        start();
        // Settings that turn GPS logging on, in batches of two
        JSBMSettings settings = JSBMResourceManager.sharedInstance().getSettings();
        // interval_ms 0 and batch_size 2 make each pair of trip fixes one upload.
        JsonObject json = settings.getJsonObject();
        json.addProperty("gpsLoggingEnabled", true);
        json.add("gpsLoggingParameters", JsonParser.parseString("{\"interval_ms\": 0, \"batch_size\": 2}"));
        settings.setJsonObject(json);
        planRouteToOgreAndStart();
        // Fixes at 10%, 20%, 30% and 40% of the way; after every second one a further batch must
        // arrive.
        for (int i = 1; i <= 4; i++) {
            fix(along(RIGA, SALASPILS, i / 10.0), 20);
            if (i % 2 == 0) {
                // i changes in the loop and cannot be captured by the lambda, so its half is
                // copied into this local first.
                int batches = i / 2;
                waitFor(() -> server.gpsBatches.size() == batches);
                // One upload at a time: the answer reaches the app before the next batch is due.
                Thread.sleep(300);
            }
        }
        // A fifth fix makes a batch that is not yet full.
        fix(along(RIGA, SALASPILS, 0.5), 20);
        // A new trip ends the gathering of this one.
        activity.startNavigationTrip.performClick();
        // The third batch is the remainder sent when the trip ends.
        waitFor(() -> server.gpsBatches.size() == 3);

        assertEquals(2, JsonParser.parseString(server.gpsBatches.get(0)).getAsJsonArray().size());
        assertEquals(2, JsonParser.parseString(server.gpsBatches.get(1)).getAsJsonArray().size());
        // The last entry of the remainder must be the fifth fix: latitude 56.9496 + (56.8614 −
        // 56.9496) × 0.5 = 56.9055.
        com.google.gson.JsonArray rest = JsonParser.parseString(server.gpsBatches.get(2)).getAsJsonArray();
        JsonObject last = rest.get(rest.size() - 1).getAsJsonObject();
        assertEquals(along(RIGA, SALASPILS, 0.5)[1], last.get("lat").getAsDouble(), 1e-9);
    }

    //
    // Helpers

    private void start() throws Exception {
        server = startAppServer();
        // Permissions and the enabled GPS provider are in place before the activity launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The media player names the clip it is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> clipName(fd, offset));
        // Every clip reports a 250 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        controller = launchMainActivity();
        activity = controller.get();
        // Every test starts in Latvian, whose clips live under SOUNDS.
        JSLocalizer.sharedInstance().setCurrentLanguage(JSLocalizer.sharedInstance().getLanguageByShortName("lv"));
    }

    /** An imported line from Salaspils towards Ogre. */
    private JSGeometry trace() throws Exception {
        // Writes a four-point GeoJSON LineString into the app's files/geometries folder and
        // returns it loaded, failing the test if initGeometry returns false.
        File dir = new File(activity.getFilesDir(), "geometries");
        dir.mkdirs();
        Files.writeString(new File(dir, "trace.geojson").toPath(), "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[24.35,56.86],[24.40,56.85],[24.45,56.84],[24.50,56.83]]}}]}");
        JSGeometry geometry = new JSGeometry("trace.geojson", "trace");
        assertTrue(geometry.initGeometry(activity));
        return geometry;
    }

    /**
     * For each file under SOUNDS, reads that many bytes from the descriptor at offset and compares
     * them; the first match is added to played and its relative path returned, while no match
     * returns "unknown" and records nothing.
     */
    private String clipName(java.io.FileDescriptor fd, long offset) {
        try {
            // Not closed: the descriptor stays the player's.
            java.nio.channels.FileChannel channel = new FileInputStream(fd).getChannel();
            for (File clip : Files.walk(SOUNDS.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
                byte[] bytes = Files.readAllBytes(clip.toPath());
                ByteBuffer read = ByteBuffer.allocate(bytes.length);
                // A positional read leaves the channel's position unchanged, so every candidate is
                // compared from the same offset.
                channel.read(read, offset);
                if (Arrays.equals(bytes, read.array())) {
                    String name = SOUNDS.toPath().relativize(clip.toPath()).toString();
                    played.add(name);
                    return name;
                }
            }
        } catch (java.io.IOException e) {
            // An I/O failure fails the test instead of returning a name.
            throw new AssertionError(e);
        }
        return "unknown";
    }

    private void planRouteToOgreAndStart() throws Exception {
        // The fix at RIGA gives the route its origin; the request is then sent, idled through, and
        // the trip started and awaited.
        fix(RIGA, 0);
        JSRoute route = activity.getRouteManager().getCurrentRoute();
        // The leg is built with null and given only a name and a point before being added.
        JSRoute.Leg destination = new JSRoute.Leg(null);
        destination.setName("Ogre");
        destination.setPoint(Point.fromLngLat(OGRE[0], OGRE[1]));
        route.addWaypoint(destination);
        route.request();
        idle();
        activity.startNavigationTrip.performClick();
        waitFor(() -> activity.navigationModuleKotlin.getNavigationRunning());
    }

    /**
     * Straight-line interpolation on each coordinate: t = 0 gives a, t = 1 gives b, and
     * along(RIGA, SALASPILS, 0.5) gives {24.22745, 56.9055}.
     */
    private static double[] along(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /**
     * speed is in metres per second, as android.location.Location takes it.
     */
    private void fix(double[] lonLat, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lonLat[0]);
        location.setLatitude(lonLat[1]);
        // Each fix claims 10 m accuracy and is stamped with the current wall and elapsed-realtime
        // clocks.
        location.setAccuracy(10);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Advances the main looper three seconds so the work the fix triggers has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
