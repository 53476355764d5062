/*
 * Serves canned JSON route and match answers from a local JDK HTTP server and fetches them through
 * the app's Retrofit service. It then checks that getDirections turns them into navigation
 * DirectionsRoute objects. answer builds both forms from one template, which differ only in the
 * array key and extra fields, with polylines encoded at precision 6. Route answers keep the
 * server's voice locale, while match answers take the default locale, which the test sets and then
 * restores.
 */
package eu.midetec.android.navigation

import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute
import com.mapbox.services.android.navigation.v5.models.RouteOptions
import com.sun.net.httpserver.HttpServer
import eu.midetec.android.navigation.api.NetworkAdapter
import eu.midetec.android.navigation.data.NavigationRouteResponse
import eu.midetec.android.navigation.data.getDirections
import eu.midetec.engine.utils.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NavigationDataTest {

    /**
     * The three points form an L: 0.01 degrees east from start to turn, then 0.01 degrees north to
     * end.
     */
    private val start = Point.fromLngLat(24.10, 56.95)
    private val turn = Point.fromLngLat(24.11, 56.95)
    private val end = Point.fromLngLat(24.11, 56.96)
    /**
     * These options are carried into each route, and their "driving" profile appears in the
     * route's JSON.
     */
    private val options = RouteOptions.builder().coordinates(listOf(start, end)).profile("driving").build()

    /**
     * Precision 6 scales coordinates by one million before encoding; decoding at 517 must use the
     * same precision.
     */
    private fun line(vararg points: Point) = PolylineUtils.encode(points.toList(), 6)

    /** An answer in the server's form: one leg of two steps, east then north. */
    private fun answer(key: String, extra: String) = """{"code":"Ok","$key":[{"distance":1720.0,"duration":150.0,
        "geometry":"${line(start, turn, end)}",$extra"legs":[{"distance":1720.0,"duration":150.0,
        "annotation":{"maxspeed":[{"speed":50,"unit":"km/h"},{"unknown":true}]},"steps":[
        {"name":"Brīvības iela","geometry":"${line(start, turn)}","maneuver":{"type":"depart"}},
        {"name":"","geometry":"${line(turn, end)}","maneuver":{"type":"turn","modifier":"left"}}]}]}]"""

    /** Serves the body once on this machine and fetches it through the app's Retrofit client. */
    private fun fetch(body: String): NavigationRouteResponse {
        // Port 0 lets the system pick a free port, which is read back from server.address for the
        // URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same body with an exact content length, so the request URL only
        // needs to reach this port.
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            // blockingGet waits for the single answer; the finally block stops the server even
            // when the call fails.
            return NetworkAdapter.apiService
                    .getNavigationRoute("http://127.0.0.1:${server.address.port}/driving/route/24.1,56.95;24.11,56.96")
                    .blockingGet()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun routeAnswerBecomesNavigationRoutes() {
        val response = fetch(answer("routes", "\"voiceLocale\":\"lv-LV\",") +
                ""","waypoints":[{"location":[24.1,56.95]},{"location":[24.11,56.96]}]}""")
        val routes = response.getDirections(options)

        assertEquals(1, routes.size)
        val route = routes[0]
        assertEquals("lv-LV", route.voiceLanguage())
        assertEquals(3, PolylineUtils.decode(route.geometry()!!, 6).size)
        // The fields the navigation module joins routes with are all there, the options included.
        val json = JsonUtils.stringToJsonObject(route.toJson())
        // Each key is passed as the assertion message, so a failure names the missing field.
        for (key in listOf("geometry", "legs", "duration", "distance", "voiceLocale", "routeOptions")) {
            assertTrue(key, json.has(key))
        }
        assertEquals("driving", json.getAsJsonObject("routeOptions")["profile"].asString)
        // Parsing the JSON back must give the two steps of the template's single leg.
        assertEquals(2, DirectionsRoute.fromJson(route.toJson()).legs()!![0].steps()!!.size)
    }

    @Test
    fun matchAnswerBecomesNavigationRouteWithDeviceVoice() {
        // The null tracepoint stands for a point the match left out.
        val response = fetch(answer("matchings", "\"confidence\":0.9,") +
                ""","tracepoints":[{"location":[24.1,56.95]},null,{"location":[24.11,56.96]}]}""")
        val deviceLocale = Locale.getDefault()
        // The default locale is set only around the call and restored in finally, so other tests
        // keep the device locale.
        Locale.setDefault(Locale.forLanguageTag("en-GB"))
        val routes = try {
            response.getDirections(options)
        } finally {
            Locale.setDefault(deviceLocale)
        }

        assertEquals(1, routes.size)
        assertEquals("en-GB", routes[0].voiceLanguage())
        // The last trace point gives the destination.
        assertEquals(24.11, response.waypoints.last().location[0], 1e-9)
        assertEquals(56.96, response.waypoints.last().location[1], 1e-9)
    }
}
