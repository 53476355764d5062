package eu.midetec.android.navigation.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute
import com.mapbox.services.android.navigation.v5.models.RouteOptions
import java.util.Locale

/**
 * Answer of the routing server to a route request ("routes", "waypoints") or a map-matching
 * request ("matchings", "tracepoints").
 */
data class NavigationRouteResponse(
        val code: String,
        val routes: List<JsonObject>?,
        val matchings: List<JsonObject>?,
        @SerializedName(value = "waypoints", alternate = ["tracepoints"])
        val waypoints: List<Waypoint>
) {
    data class Waypoint(val location: List<Double>)
}

/**
 * The routes or matchings of the answer as navigation routes, each carrying the request's
 * options and a voice locale: the server's, or the device's when the server names none.
 */
fun NavigationRouteResponse.getDirections(options: RouteOptions): List<DirectionsRoute> {
    val optionsJson = Gson().toJsonTree(options)
    return (routes ?: matchings ?: emptyList()).mapIndexed { index, answer ->
        val route = answer.deepCopy()
        route.addProperty("routeIndex", index.toString())
        if (!route.has("voiceLocale")) {
            route.addProperty("voiceLocale", Locale.getDefault().toLanguageTag())
        }
        route.add("routeOptions", optionsJson)
        DirectionsRoute.fromJson(route.toString())
    }
}
