package eu.midetec.android.navigation.util

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress
import eu.midetec.android.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fills the bottom sheet's trip texts: time, distance and arrival for the whole route and for the
 * current leg.
 */
class DataFormatter(private val mainActivity: MainActivity) {

    private val arrivalFormat = SimpleDateFormat("HH:mm", Locale.US)

    fun setDataToTextView(routeProgress: RouteProgress) {
        val legProgress = routeProgress.currentLegProgress()
        with(mainActivity.bottomSheetBinding) {
            bsbTimeFull.text = formatDuration(routeProgress.durationRemaining())
            bsbDistanceFull.text = formatDistance(routeProgress.distanceRemaining())
            bsbTimeArrival.text = formatArrival(routeProgress.durationRemaining())
            if (legProgress != null) {
                bsbTimeLeg.text = formatDuration(legProgress.durationRemaining())
                bsbDistanceLeg.text = formatDistance(legProgress.distanceRemaining())
                bsbTimeArrivalLeg?.text = formatArrival(legProgress.durationRemaining())
            }
        }
    }

    /**
     * Seconds as "h:mm" from one hour on, otherwise as "m min"; 3720 s gives "1:02".
     */
    private fun formatDuration(seconds: Double): String {
        val minutes = Math.round(seconds / 60).toInt()
        return if (minutes >= 60) String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
        else "$minutes min"
    }

    /**
     * Metres as kilometres with one decimal from 1 km on, otherwise as whole metres.
     */
    private fun formatDistance(meters: Double): String {
        return if (meters >= 1000) String.format(Locale.US, "%.1f km", meters / 1000)
        else String.format(Locale.US, "%d m", Math.round(meters))
    }

    private fun formatArrival(seconds: Double): String {
        return arrivalFormat.format(Date(System.currentTimeMillis() + (seconds * 1000).toLong()))
    }
}
