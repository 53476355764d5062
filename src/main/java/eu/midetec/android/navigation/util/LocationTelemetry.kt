package eu.midetec.android.navigation.util

import android.location.Location
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import eu.midetec.android.JSBMResourceManager
import eu.midetec.engine.api.JSAPIGpsLogging
import eu.midetec.engine.location.JSLocationManager

/**
 * GPS track of one navigation session. When the settings enable GPS logging, it gathers the fixes
 * of the app's location manager from its creation on, at most one per "interval_ms" of the
 * settings' gpsLoggingParameters, and uploads them in batches of "batch_size"; [push] ends the
 * gathering and uploads the rest.
 */
class LocationTelemetry {

    private val locations = ArrayList<Location>()
    private val settings = JSBMResourceManager.sharedInstance().settings
    private val locationManager: JSLocationManager? =
            if (settings?.gpsLoggingEnabled == true)
                JSBMResourceManager.sharedInstance().jsMapboxMap?.locationManager
            else null
    private val intervalMs = settings?.getGpsLoggingParameters()?.get("interval_ms") ?: 0
    private val batchSize = settings?.getGpsLoggingParameters()?.get("batch_size") ?: 0
    private val api = JSAPIGpsLogging()
    private var lastTime = 0L
    private val locationDelegate = JSLocationManager.OnLocationChangedDelegate { location ->
        if (location != null && location.time - lastTime >= intervalMs) {
            lastTime = location.time
            locations.add(location)
            if (batchSize > 0 && locations.size >= batchSize) send()
        }
    }

    init {
        locationManager?.addOnLocationChangedDelegate(locationDelegate)
    }

    fun push() {
        locationManager?.removeOnLocationUpdatedDelegate(locationDelegate)
        send()
    }

    private fun send() {
        if (locations.isEmpty()) return
        // Each fix as {"lat", "lon", "time" (ms), "speed" (m/s), "bearing", "accuracy" (m)}
        val batch = JsonArray()
        for (location in locations) {
            batch.add(JsonObject().apply {
                addProperty("lat", location.latitude)
                addProperty("lon", location.longitude)
                addProperty("time", location.time)
                addProperty("speed", location.speed)
                addProperty("bearing", location.bearing)
                addProperty("accuracy", location.accuracy)
            })
        }
        locations.clear()
        api.request(batch.toString())
    }
}
