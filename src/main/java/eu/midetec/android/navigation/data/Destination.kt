package eu.midetec.android.navigation.data

/**
 * The end point of the route being navigated; longitude comes first, as in route coordinates.
 */
data class Destination(val lon: Double, val lat: Double)
