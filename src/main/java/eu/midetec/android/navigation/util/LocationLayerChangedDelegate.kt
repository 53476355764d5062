package eu.midetec.android.navigation.util

/**
 * Shows or hides the app's own location marker while navigation draws the user's position.
 */
interface LocationLayerChangedDelegate {
    fun showLocationLayer()
    fun hideLocationLayer()
}
