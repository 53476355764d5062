package eu.midetec.android.navigation.util

import android.location.Location
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import eu.midetec.android.JSBMResourceManager
import eu.midetec.engine.api.JSAPIGpsLogging
import eu.midetec.engine.location.JSLocationManager

/**
 * GPS track of one navigation session. When the settings enable GPS logging, it gathers the fixes
 * of the app's location manager from its creation on; [push] ends the gathering and uploads the
 * track as one batch.
 */
class LocationTelemetry {

    private val locations = ArrayList<Location>()
    private val locationManager: JSLocationManager? =
            if (JSBMResourceManager.sharedInstance().settings?.gpsLoggingEnabled == true)
                JSBMResourceManager.sharedInstance().jsMapboxMap?.locationManager
            else null
    private val locationDelegate = JSLocationManager.OnLocationChangedDelegate { location ->
        location?.let { locations.add(it) }
    }

    init {
        locationManager?.addOnLocationChangedDelegate(locationDelegate)
    }

    fun push() {
        locationManager?.removeOnLocationUpdatedDelegate(locationDelegate)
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
        JSAPIGpsLogging().request(batch.toString())
    }
}
