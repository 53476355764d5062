/*
 * Runs the engine's request classes against one LocalServer that is started for the whole class
 * and stopped after it. Before each test LocalServices.useServer writes the server's settings into
 * the files folder and registers the service configs read from them; requests use those configs.
 * Most tests pass a LocalServices.Answer and block in await for up to 10 seconds. The assignment
 * target of await chooses the item type, so an answer of another type fails with a
 * ClassCastException. Map corrections report through a boolean callback, and GPS logging is
 * checked through the batches the server records.
 */
package eu.midetec.engine.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

/** The engine's request classes against the local stand-in server, configured through the settings file. */
@RunWith(RobolectricTestRunner.class)
public class JSAPIRequestsTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // One server serves every test, so its recorded corrections and GPS batches build up
        // across tests, and the checks read only entries added during the current test.
        server = LocalServices.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws IOException {
        // Rewritten before every test, so no test relies on another having set up the settings or
        // configs.
        LocalServices.useServer(server);
    }

    @Test
    public void searchGivesCategoriesAndAStreetsGeometryComesByHash() throws Exception {
        LocalServices.Answer answer = new LocalServices.Answer();
        // Categories and countries are passed as comma-separated lists, each ending in a comma.
        new JSAPISearchSuggestions().request("Brīvības", "adrese,iela,", "LVA,", answer);
        JSAPISearchSuggestionsItem item = answer.await();

        // The categories are expected in the order they were requested.
        assertEquals(Arrays.asList("adrese", "iela"), new ArrayList<>(item.categories.keySet()));
        Feature address = item.categories.get("adrese").features().get(0);
        assertEquals("Brīvības iela 1, Rīga", address.getStringProperty("name"));
        assertEquals(56.9517, ((Point) address.geometry()).latitude(), 1e-6);
        Feature street = item.categories.get("iela").features().get(0);
        // A street comes without geometry in search results, and its hash fetches the geometry
        // separately below.
        assertNull(street.geometry());

        LocalServices.Answer geometry = new LocalServices.Answer();
        new JSAPIGetGeometry().request("iela", street.getStringProperty("hash"), geometry);
        // The JSJsonItem wraps the raw GeoJSON geometry.
        JsonObject line = geometry.<JSJsonItem>await().getJsonObject();
        assertEquals("LineString", line.get("type").getAsString());
        assertEquals(4, line.getAsJsonArray("coordinates").size());
    }

    @Test
    public void searchThatFindsNothingGivesNoCategories() throws Exception {
        LocalServices.Answer answer = new LocalServices.Answer();
        new JSAPISearchSuggestions().request("Zzyzx", "adrese,iela,apdz_vieta,", "LVA,LTU,EST,", answer);
        // A search with no matches answers with an empty category map rather than a failure.
        assertTrue(answer.<JSAPISearchSuggestionsItem>await().categories.isEmpty());

        // a town of Estonia is not found when only Latvia is searched
        LocalServices.Answer latviaOnly = new LocalServices.Answer();
        new JSAPISearchSuggestions().request("Valga", "apdz_vieta,", "LVA,", latviaOnly);
        assertTrue(latviaOnly.<JSAPISearchSuggestionsItem>await().categories.isEmpty());
    }

    @Test
    public void reverseGeocodeGivesNearestAddressOrParcel() throws Exception {
        LocalServices.Answer answer = new LocalServices.Answer();
        // false asks for the nearest address; the true below asks for the cadastral parcel at the
        // point.
        new JSAPIReverseGeocode().request(new LatLng(56.9518, 24.1139), false, answer);
        JSAPIReverseGeocodeItem address = answer.await();
        assertEquals("Brīvības iela 1, Rīga, Latvija, LV-1050", address.getShortAddress());
        // The distance must lie strictly between 0 and 30.
        assertTrue(address.distance > 0 && address.distance < 30);

        LocalServices.Answer parcel = new LocalServices.Answer();
        new JSAPIReverseGeocode().request(new LatLng(56.9515, 24.1138), true, parcel);
        JSAPIReverseGeocodeCadastralItem cadastral = parcel.await();
        assertEquals("01000110075", cadastral.code);
        assertEquals(10200.0, cadastral.area, 0.1);
    }

    @Test
    public void routeThroughPointsGivesPathLegsAndLine() throws Exception {
        ArrayList<Point> points = new ArrayList<>(Arrays.asList(
                Point.fromLngLat(24.1052, 56.9496), Point.fromLngLat(24.8598, 57.1537), Point.fromLngLat(25.2706, 57.3119)));
        LocalServices.Answer answer = new LocalServices.Answer();
        // The profile is "driving", the third argument is null and the fourth is the delegate.
        new JSAPIRoute().request("driving", points, null, answer);
        JSAPIRouteItem route = answer.await();

        JSAPIRouteItem.Path path = route.getPaths().get(0);
        // Three points give two legs, and their lengths must add up to the path's length within 2.
        assertEquals(2, path.getLegs().size());
        assertEquals(path.getMeters(), path.getLegs().get(0).getMeters() + path.getLegs().get(1).getMeters(), 2);
        assertTrue(path.getMinutes() > 30);
        assertEquals(3, route.getRoutePoints().size());
        // The route line has to end exactly on the last requested point.
        assertEquals(points.get(2), route.getRouteLine(0).get(route.getRouteLine(0).size() - 1));
    }

    @Test
    public void mapCorrectionIsSentAndAnInvalidOneRefused() throws Exception {
        boolean[] results = new boolean[2];
        // The array lets the lambdas store their results, and the latch both waits for the answer
        // and makes that write visible to the test thread.
        CountDownLatch done = new CountDownLatch(1);
        new JSAPIMapCorrections().request("Brīvības iela 1", "anna@example.lv", "The shop is closed",
                Uri.parse("https://example.lv/geometry/1"), result -> {
                    results[0] = result;
                    done.countDown();
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(results[0]);
        // The server keeps each correction as JSON, so the last entry is this request.
        JsonObject sent = server.corrections.get(server.corrections.size() - 1);
        assertEquals("Brīvības iela 1", sent.get("name").getAsString());
        assertEquals("The shop is closed", sent.get("info").getAsString());

        CountDownLatch refused = new CountDownLatch(1);
        // The email argument here is not an address, and the request is expected to report false.
        new JSAPIMapCorrections().request("Brīvības iela 1", "no address", "x", Uri.parse("https://example.lv/g"), result -> {
            results[1] = result;
            refused.countDown();
        });
        assertTrue(refused.await(10, TimeUnit.SECONDS));
        assertFalse(results[1]);
    }

    @Test
    public void updateListsTheSettingsFileWithItsDate() {
        JSJsonItem[] got = new JSJsonItem[1];
        new JSAPIUpdate().request(new JSAPIDelegate() {
            @Override
            public void onResponse(JSJsonItem item) {
                got[0] = item;
            }

            @Override
            public void onFailure() {
            }
        });
        // the request blocks until the answer is in
        JSAPIUpdateItem.File settings = ((JSAPIUpdateItem) got[0]).getFiles().stream()
                .filter(f -> f.name.equals("settings.json")).findFirst().get();
        // findFirst().get() throws if the listing has no settings.json, which fails the test
        // before these checks.
        assertEquals("settings.json", settings.getDesiredFileName());
        assertTrue(settings.lastModification > 0);
    }

    @Test
    public void gpsLogBatchReachesTheServer() throws Exception {
        int before = server.gpsBatches.size();
        new JSAPIGpsLogging().request("[{\"lat\":56.95,\"lon\":24.1,\"t\":1}]");
        // The request returns nothing, so the test polls up to 100 × 50 ms = 5 s for a new batch;
        // if none arrives, get(before) throws.
        for (int i = 0; i < 100 && server.gpsBatches.size() == before; i++) Thread.sleep(50);
        // The batch body must reach the server unchanged.
        assertEquals("[{\"lat\":56.95,\"lon\":24.1,\"t\":1}]", server.gpsBatches.get(before));
    }
}
