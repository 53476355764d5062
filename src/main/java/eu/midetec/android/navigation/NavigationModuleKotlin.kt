/*
 * Runs turn-by-turn navigation on top of the host activity's map. It builds either a directions
 * request from the collected route points or a map-matching request from a supplied geometry,
 * fetches the route on a background thread, starts the navigation engine with the first route
 * returned and draws it. The class registers itself with the engine as progress, milestone,
 * off-route and navigation-event listener, so those callbacks update the banner, speed and street
 * views, play voice prompts, and trigger reroutes or a delayed stop near arrival.
 * setupNavigationModule must run before any start method, because it creates the engine that
 * requests, location updates and teardown all use. Route state is shared with the activity and
 * with static fields on the application class, and stopNavigation and updateViews reset it.
 */
package eu.midetec.android.navigation

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.services.android.navigation.ui.v5.SoundButton
import com.mapbox.services.android.navigation.ui.v5.camera.DynamicCamera
import com.mapbox.services.android.navigation.ui.v5.camera.NavigationCamera
import com.mapbox.services.android.navigation.ui.v5.map.NavigationMapboxMap
import com.mapbox.services.android.navigation.ui.v5.voice.NavigationSpeechPlayer
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechPlayerProvider
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone
import com.mapbox.services.android.navigation.v5.milestone.Milestone
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute
import com.mapbox.services.android.navigation.v5.models.RouteOptions
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions
import com.mapbox.services.android.navigation.v5.navigation.NavigationEventListener
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress
import com.mapbox.services.android.navigation.v5.snap.SnapToRoute
import com.mapbox.services.android.navigation.v5.utils.DistanceFormatter
import eu.midetec.android.BMApplication
import eu.midetec.android.MainActivity
import eu.midetec.android.R
import eu.midetec.android.geometry.JSGeometry
import eu.midetec.android.navigation.api.NetworkAdapter
import eu.midetec.android.navigation.data.Destination
import eu.midetec.android.navigation.data.NavigationRouteResponse
import eu.midetec.android.navigation.data.getDirections
import eu.midetec.android.navigation.util.DataFormatter
import eu.midetec.android.navigation.util.LocationLayerChangedDelegate
import eu.midetec.android.navigation.util.LocationTelemetry
import eu.midetec.android.navigation.util.SnapToRouteWhenClose
import eu.midetec.android.usertypes.JSBMUserTypeManager
import eu.midetec.engine.localization.JSLocalizer
import eu.midetec.engine.navigation.JSRoute
import eu.midetec.engine.utils.JsonUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.net.URLEncoder
import retrofit2.http.Url
import timber.log.Timber

/**
 * Takes the activity whose views, map and engine fields it reads and writes, and the base URL to
 * which the profile and request path are appended.
 */
class NavigationModuleKotlin(
        private val mainActivity: MainActivity,
        private var navigationApiString: String
) : ProgressChangeListener, MilestoneEventListener, OffRouteListener, NavigationEventListener {

    /**
     * STANDARD requests a route between routePoints through the route endpoint; MATCH snaps a
     * supplied geometry through the match endpoint.
     */
    enum class NavigationType {
        STANDARD, MATCH
    }

    /**
     * START always sends a request and then runs startNavigation; REROUTE restarts the running
     * engine with the new route and redraws it, without moving the camera again.
     */
    enum class NavigationRequestMode {
        REROUTE, START
    }

    /*
    Map of navigation with route line
    */
    private var navigationMap: NavigationMapboxMap?
        get() = mainActivity.navigationMapboxMap
        set(value) {
            // The map is kept on the activity, so MyLocationEngineCallback, which holds only the
            // activity, updates the same instance.
            mainActivity.navigationMapboxMap = value
        }
    private lateinit var assetManager: AssetManager
    private lateinit var dataFormatter: DataFormatter
    /**
     * Holds the route being navigated. For START, a non-null value makes getRoutesAndStart reuse
     * it instead of sending a request.
     */
    private var route: DirectionsRoute? = null
    /**
     * Heading tolerance in degrees, sent together with the origin bearing in the bearings
     * parameter.
     */
    private val bearingTolerance = 90
    /**
     * Becomes true only after the engine has started with a route; onRunning and
     * prepareAndStartNavigation read it.
     */
    var navigationRunning = false
        private set
    /**
     * Ordered coordinates for STANDARD requests, with index 0 as the origin; userOffRoute
     * overwrites that origin and updateViews(false) empties the list.
     */
    private val routePoints = ArrayList<Point>()
    /**
     * Compared with "driving" and "cargo" to decide whether speed views are shown and which
     * not-found message is used.
     */
    private var navigationMode = "driving"
    private var routeVoiceLanguage = ""
    private val density: Float = mainActivity.applicationContext.resources.displayMetrics.density
    /**
     * Queue of asset file names; initMediaPlayer plays the head and removes it when playback
     * completes.
     */
    private val listVoiceLv: MutableList<String> = mutableListOf()
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Counts consecutive responses whose code is not "Ok"; an "Ok" response resets it.
     */
    private var countBadDataRequest = 0
    /**
     * Counts consecutive exceptions while handling an "Ok" response. The first three failures each
     * retry the request, and the fourth resets the count and stops navigation.
     */
    private var countExceptionRequest = 0
    /**
     * Latest progress from the engine, read by MyLocationEngineCallback to snap raw locations to
     * the route.
     */
    private var lastRouteProgress: RouteProgress? = null
    private val arrivalStopHandler = Handler(Looper.getMainLooper())
    /**
     * Prevents onProgressChange from posting a second delayed stop while one is already queued.
     */
    private var arrivalStopPending = false
    private val arrivalStopRunnable = Runnable { stopNavigation() }
    /**
     * Each start pushes the previous collector and replaces it with a fresh one.
     */
    private var locationTelemetry: LocationTelemetry = LocationTelemetry()
    /**
     * Lazy, so the dimension resources are read only when the first overview is shown.
     */
    private val routeOverviewPadding: IntArray by lazy {
        buildRouteOverviewPadding()
    }
    private var geometryToRouteAlong: JSGeometry? = null
    /**
     * False while the user is still being routed to the first point of the geometry; it becomes
     * true once progress enters a later leg of the combined route.
     */
    private var startPointReachedInRouteAlong = true
    /**
     * Read again on every access. When true, the map is switched to connected only while the
     * NavigationMapboxMap is being created.
     */
    private val disconnectMapWhenPossible
        get() = JSBMUserTypeManager.sharedInstance().isDpd
    private var locationLayerChangedDelegate: LocationLayerChangedDelegate? = null
    var navigationType = NavigationType.STANDARD
        private set
    /**
     * Holds the network subscriptions, which onDestroyHelper clears so that no response handler
     * runs after teardown.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val cameraTrackingChangedListener = object : OnCameraTrackingChangedListener {
        override fun onCameraTrackingChanged(currentMode: Int) {
            // Empty on purpose
        }

        // Called when the user pans the map away from tracking; the recenter click handler hides
        // the button again.
        override fun onCameraTrackingDismissed() {
            mainActivity.activityBinding.recenterButton.visibility = View.VISIBLE
        }
    }
    /**
     * Kept on the activity, so the location callback reads this engine and its snap engine.
     */
    var navigation: MapboxNavigation
        get() = mainActivity.mapboxNavigation
        set(value) {
            mainActivity.mapboxNavigation = value
        }
    private val applicationContext = mainActivity.applicationContext

    /**
     * Holds the activity only weakly, so the engine's reference to the callback does not keep the
     * activity alive.
     */
    private val locationListenerCallback =
            MyLocationEngineCallback(mainActivity)

    /**
     * Affects only requests built after this call.
     */
    fun setNavigationApiString(apiString: String) {
        navigationApiString = apiString
    }

    fun setLocationLayerDelegate(locationLayerChangedDelegate: LocationLayerChangedDelegate) {
        this.locationLayerChangedDelegate = locationLayerChangedDelegate
    }

    /**
     * Fits the camera to the whole route, using padding that keeps it clear of the instruction
     * banner, and collapses the bottom sheet.
     */
    private fun showOverview() {
        navigationMap?.showRouteOverview(routeOverviewPadding)
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Creates the engine with off-route thresholds of 10 m for both right-direction and
     * wrong-direction travel, attaches listeners, and wires the buttons.
     */
    fun setupNavigationModule() {
        initViews()
        assetManager = mainActivity.assets

        val options = MapboxNavigationOptions.builder()
                .offRouteMinimumDistanceMetersBeforeRightDirection(10.0)
                .offRouteMinimumDistanceMetersBeforeWrongDirection(10.0)
                .build()
        // DynamicCamera is attached only if the activity already has its map at this point;
        // otherwise the engine keeps its own camera.
        navigation = MapboxNavigation(applicationContext, options).also { nav ->
            mainActivity.mapboxMap?.let { map ->
                nav.cameraEngine = DynamicCamera(map)
            }
        }

        // onDestroyHelper removes the off-route, progress and milestone listeners before it
        // destroys the engine.
        navigation.apply {
            addProgressChangeListener(this@NavigationModuleKotlin)
            addMilestoneEventListener(this@NavigationModuleKotlin)
            addOffRouteListener(this@NavigationModuleKotlin)
            addNavigationEventListener(this@NavigationModuleKotlin)
        }

        // Wired after the engine exists, because the stop button reaches navigation.stopNavigation
        // through stopNavigation.
        initListeners()
    }

    private fun initListeners() {
        with(mainActivity) {
            bottomSheetBinding.bsbRouteButton.setOnClickListener {
                this@NavigationModuleKotlin.showOverview()
            }
            activityBinding.recenterButton.setOnClickListener {
                activityBinding.recenterButton.visibility = View.GONE
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                this@NavigationModuleKotlin.updateCameraOnNavigationStateChange(true)
            }

            // Restores the map buttons and the plain route layer, then tears navigation down.
            bottomSheetBinding.bsbStopButton.setOnClickListener {
                activityBinding.groupButtonMap.visibility = View.VISIBLE
                showRouteLayer()
                this@NavigationModuleKotlin.stopNavigation()
                checkInternet()
            }

            activityBinding.igisNavigationButton.setOnClickListener {
                activityBinding.igisNavigationButton.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Starts STANDARD navigation from the activity's route points, with the last known location as
     * origin. It does nothing while a MATCH navigation is running.
     */
    fun prepareAndStartNavigation() {

        // Check + return if there is an active "rubber-band" navigation task
        if (navigationRunning && navigationType == NavigationType.MATCH) return
        // Always reset to standard navigation when using this method
        navigationType = NavigationType.STANDARD
        // STANDARD has no geometry start to reach, so the flag is set to skip the approach-leg
        // logic.
        startPointReachedInRouteAlong = true
        cancelArrivalStop()

        startLocationUpdates()
        locationTelemetry.push()
        locationTelemetry = LocationTelemetry()
        // Clears the stored UUID string in the "file_state" preferences before a new trip.
        mainActivity.getSharedPreferences("file_state", Context.MODE_PRIVATE)
                .edit()
                .putString("sp_uuid_string", "")
                .apply()
        route = null
        routePoints.clear()
        routePoints.addAll(mainActivity.pointsFromNavigation)
        navigationMode = mainActivity.routeManager.currentRoute.mode

        // Use the current location as the origin point
        mainActivity.getLastLocation()?.let {
            val originPoint = Point.fromLngLat(it.longitude, it.latitude)
            // If the first waypoint is not the current location, the location is prepended as a
            // new origin, so [A,B] becomes [loc,A,B]. Otherwise the placeholder is replaced, so
            // [cur,B] becomes [loc,B].
            if (!(mainActivity.routeManager.currentRoute.includedWaypoints[0] as JSRoute.Leg).isCurrentLocation) {
                routePoints.add(0, originPoint)
            } else if (routePoints.isNotEmpty()) {
                routePoints[0] = originPoint
            }
            // Stored for the bearings parameter of the request.
            currentBearingLocation = it.bearing.toInt()
        }

        // A route needs at least two points; with fewer, stopNavigation resets the UI instead.
        if (routePoints.size > 1) {
            preparationToGetNavigationRoute()
        } else {
            stopNavigation()
        }
        mainActivity.updateZoomButtonVisibility(true)
    }

    /**
     * Hides map controls and the preview route. When clearStateButtonLocation returns false, the
     * request waits one second before it is sent.
     */
    private fun preparationToGetNavigationRoute() {
        mainActivity.activityBinding.groupButtonMap.visibility = View.INVISIBLE
        mainActivity.hideRouteLayer()
        val state = mainActivity.clearStateButtonLocation()
        if (state) {
            getRoutesAndStart(NavigationRequestMode.START)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                getRoutesAndStart(NavigationRequestMode.START)
            }, 1000)
        }
    }

    private fun addFinishMarker(point: LatLng) {
        navigationMap?.addDestinationMarker(Point.fromLngLat(point.longitude, point.latitude))
    }

    /**
     * The returned order is left, top, right, bottom. Top is the banner height plus the buffer;
     * for example, a 100 px banner and a 20 px buffer give 120.
     */
    private fun buildRouteOverviewPadding(): IntArray {
        val resources = mainActivity.resources
        val leftRightPadding = resources.getDimension(R.dimen.left_right_padding_overview).toInt()
        val buffer = resources.getDimension(R.dimen.route_overview_buffer_padding).toInt()
        val topPadding = (resources.getDimension(R.dimen.instruction_layout_height) + buffer).toInt()
        val bottomPadding = resources.getDimension(R.dimen.bottom_padding_overview).toInt()
        return intArrayOf(leftRightPadding, topPadding, leftRightPadding, bottomPadding)
    }

    /**
     * Uses the cached route, or else the first entry in the application's route list, to start the
     * engine, camera tracking and route drawing. With no route, it only asks for a last location
     * when the fine-location permission is granted.
     */
    private fun startNavigation() {
        mainActivity.hideLocationMarkerMap()
        val mapboxMap = mainActivity.mapboxMap
        mapboxMap?.let { safeMapboxMap ->
            safeMapboxMap.moveCamera(CameraUpdateFactory.zoomTo(16.0))
            // The navigation map is created once and reused across later trips.
            if (navigationMap == null) {
                if (disconnectMapWhenPossible) Mapbox.setConnected(true)
                mainActivity.mapView?.let { safeMapView ->
                    navigationMap = NavigationMapboxMap(safeMapView, safeMapboxMap)
                }
                if (disconnectMapWhenPossible) Mapbox.setConnected(false)
            }
        }
        if (BMApplication.destinationPoint != null)
            addFinishMarker(LatLng(BMApplication.destinationPoint.lat, BMApplication.destinationPoint.lon))

        // route is filled from the shared list only when it is still null.
        if (!BMApplication.listDirectionRouteResponse.isNullOrEmpty() || route != null) {
            if (route == null)
                route = BMApplication.listDirectionRouteResponse[0]

            route?.let { currentRoute ->
                navigation.startNavigation(currentRoute)
                navigationRunning = true
                // Passes engine progress to the map, so the drawn route and the camera follow the
                // trip.
                navigationMap?.addProgressChangeListener(navigation)
                navigationMap?.addOnCameraTrackingChangedListener(cameraTrackingChangedListener)
                updateCameraOnNavigationStateChange(true)
                drawRouteMap(currentRoute)
            }
            updateViews(true)
        } else {
            // Without a route, the last location goes to locationListenerCallback, which only
            // moves the location marker.
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                @SuppressLint("MissingPermission")
                navigation.locationEngine.getLastLocation(locationListenerCallback)
            }
        }
    }

    /**
     * The order matters: stopNavigation still uses the engine, so it runs before the listeners are
     * removed and onDestroy is called. Clearing disposables first keeps pending responses from
     * restarting navigation.
     */
    fun onDestroyHelper() {
        mediaPlayer?.release()
        mediaPlayer = null
        disposables.clear()
        navigation.locationEngine.removeLocationUpdates(locationListenerCallback)
        stopNavigation()
        with(navigation) {
            removeOffRouteListener(this@NavigationModuleKotlin)
            removeProgressChangeListener(this@NavigationModuleKotlin)
            removeMilestoneEventListener(this@NavigationModuleKotlin)
            onDestroy()
        }
        mainActivity.speechPlayer?.onDestroy()
    }

    /**
     * Requests updates every 1 s at the lowest-power priority. Deliveries may be batched for up to
     * 5 s, and they arrive on the main looper.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val request = LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_NO_POWER)
                .setMaxWaitTime(DEFAULT_MAX_WAIT_TIME)
                .build()
        navigation.locationEngine.requestLocationUpdates(
                request,
                locationListenerCallback,
                mainActivity.mainLooper
        )
    }

    /**
     * Reads routeVoiceLanguage, so it must run after drawRouteMap has set that value.
     */
    private fun initializeSpeechPlayer() {
        val speechPlayerConfig = SpeechPlayerProvider(
                mainActivity.application,
                routeVoiceLanguage,
                false
        )
        mainActivity.speechPlayer = NavigationSpeechPlayer(speechPlayerConfig)
    }

    /**
     * Uses "en-US" when the route has no voice language, and shows the overview 500 ms after
     * drawing.
     */
    private fun drawRouteMap(route: DirectionsRoute?) {
        if (route == null) return
        navigationMap?.drawRoute(route)
        routeVoiceLanguage = route.voiceLanguage() ?: "en-US"
        initializeSpeechPlayer()
        // Show the route overview shortly after the route is drawn
        mainActivity.handlerStart.postDelayed({
            showOverview()
        }, 500)
    }

    /**
     * Called from the arrival runnable, the stop button, failed requests, onRunning and teardown.
     * It resets the engine, camera, views and the shared route and destination state.
     */
    private fun stopNavigation() {
        cancelArrivalStop()
        navigationRunning = false
        navigationMap?.resetPadding()
        updateCameraOnNavigationStateChange(false)
        updateViews(false)
        navigation.stopNavigation()
        navigationMap?.let { map ->
            map.retrieveCamera()?.onStop()
            map.removeRoute()
        }
        // Zero padding lets the ordinary map camera use the whole view again.
        mainActivity.mapboxMap?.moveCamera(CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, 0.0))
        mainActivity.activityBinding?.bottomSheetBehaviorId?.bsbContainerHorizontalBar?.visibility =
                View.VISIBLE
        mainActivity.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        locationLayerChangedDelegate?.showLocationLayer()
        BMApplication.listDirectionRouteResponse.clear()
        route = null
        BMApplication.destinationPoint = null
    }

    /**
     * Writes longitude before latitude and separates points with semicolons. For example,
     * (13.1,52.5) and (13.2,52.6) give "13.1,52.5;13.2,52.6".
     */
    private fun routePointsToString(points: List<Point>): String {
        return buildString {
            points.forEachIndexed { index, point ->
                append(point.longitude())
                append(",")
                append(point.latitude())
                if (index + 1 < points.size) {
                    append(";")
                }
            }
        }
    }

    /**
     * Bearing of the last known location in degrees, truncated to an integer.
     */
    private var currentBearingLocation: Int = 0

    /**
     * Only the first coordinate gets a bearing; the others get empty entries. For example, bearing
     * 45 with three route points gives "45,90;;".
     */
    private fun bearingsToString(bearing: Int): String {
        return buildString {
            append(bearing)
            append(",")
            append(bearingTolerance)
            repeat(routePoints.size - 1) {
                append(";")
            }
        }
    }

    /**
     * The request runs on the IO scheduler, and results arrive on the main thread, so the handlers
     * can touch views.
     */
    private fun getNavigationRoute(@Url fileUrl: String): Single<NavigationRouteResponse> {
        return NetworkAdapter.apiService.getNavigationRoute(fileUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds the request URL for the current mode, fetches it, stores the result and then starts
     * or restarts navigation. With appendToEndOfRoute set, the fetched route is joined onto the
     * current route instead of replacing it.
     */
    private fun getRoutesAndStart(mode: NavigationRequestMode, appendToEndOfRoute: Boolean = false) {
        // A cached route is reused for START, but REROUTE and append requests always go to the
        // network.
        if (mode != NavigationRequestMode.REROUTE && route != null && !appendToEndOfRoute) {
            startNavigation()
            return
        } else if (
                (navigationType == NavigationType.STANDARD && routePoints.size < 2) ||
                (navigationType == NavigationType.MATCH && geometryToRouteAlong == null)
        ) {
            // Returns silently when no route can be built: fewer than two points for STANDARD, or
            // no geometry for MATCH.
            return
        }

        // The snap engine is chosen per request. MATCH before the start is reached uses the full
        // geometry; once it is reached, it uses the part relative to the last location, and a null
        // result there ends the call.
        val encodedNavigationGeometry: String? = if (navigationType == NavigationType.MATCH) {
            navigation.setSnapEngine(SnapToRouteWhenClose())
            if (startPointReachedInRouteAlong) {
                // Geometry relative to the last known location
                geometryToRouteAlong!!.getEncodedNavigationGeometry(mainActivity.lastLocation) ?: return
            } else {
                geometryToRouteAlong!!.getEncodedNavigationGeometry()
            }
        } else {
            navigation.setSnapEngine(SnapToRoute())
            null
        }

        var navigationTypeThisRequest = navigationType

        // Before the start of the geometry is reached, route from the current location
        // to the first point of the geometry; the full geometry is appended afterwards.
        if (navigationType == NavigationType.MATCH
                && !startPointReachedInRouteAlong
                && !appendToEndOfRoute) {
            // The approach leg is a STANDARD request from the current location to the first
            // geometry point, decoded at precision 5. If there is no location, navigation stops.
            navigationTypeThisRequest = NavigationType.STANDARD
            routePoints.clear()
            val lastLocation = mainActivity.lastLocation ?: run {
                stopNavigation()
                return
            }
            routePoints.add(Point.fromLngLat(lastLocation.longitude, lastLocation.latitude))
            routePoints.add(PolylineUtils.decode(encodedNavigationGeometry!!, 5)[0])
        }

        // Extra query parameters from the current route's options
        val optionsAddition = mainActivity.routeManager.currentRoute.routeOptions?.entries?.joinToString("&") {
            "${it.key}=${it.value}"
        } ?: "&"
        val requestString = if (navigationTypeThisRequest == NavigationType.MATCH) {
            val encodedGeometry = URLEncoder.encode(encodedNavigationGeometry!!, Charsets.UTF_8.name())
            // Marks only the first and the last coordinate as waypoints, so the match has one leg.
            // For example, a 12-point geometry gives "waypoints=0;11".
            val lastLegWaypoint = PolylineUtils.decode(encodedNavigationGeometry, 5).size - 1 // Indices start at 0
            // The match profile is limited to walking or driving, while the STANDARD path uses
            // modeNavigation as given.
            val profile = if (mainActivity.modeNavigation == "walking") {
                "walking"
            } else {
                "driving"
            }
            navigationApiString + "/" + profile + "/match/" +
                    "polyline($encodedGeometry)?" +
                    "overview=full&geometries=polyline6&annotations=true&steps=true" +
                    "&lang=${mainActivity.currentLangShortName}&" +
                    "waypoints=0;$lastLegWaypoint&" + optionsAddition
        } else {
            navigationApiString +
                    "/" + mainActivity.modeNavigation + "/route/" + routePointsToString(routePoints) +
                    "?bearings=" + bearingsToString(currentBearingLocation) +
                    "&overview=full&geometries=polyline6&annotations=true&steps=true" +
                    "&lang=${mainActivity.currentLangShortName}&" + optionsAddition
        }

        Timber.d("NAVIGATION REQUEST: $requestString")

        // These options go to getDirections. Their coordinates are routePoints, and they enable
        // voice and banner instructions.
        val options = RouteOptions
                .builder()
                .coordinates(routePoints)
                .baseUrl("")
                .user("")
                .profile("driving")
                .accessToken("")
                .requestUuid("")
                .voiceInstructions(true)
                .bannerInstructions(true)
                .build()

        val navigationRoute = getNavigationRoute(requestString)
        disposables.add(
                navigationRoute.subscribe(
                        {
                            if (it.code == "Ok") {
                                countBadDataRequest = 0
                                // Append requests keep the current route so that appendToRoute can
                                // extend it.
                                if (!appendToEndOfRoute) {
                                    BMApplication.listDirectionRouteResponse.clear()
                                    route = null
                                }
                                BMApplication.destinationPoint = null
                                clearFinishMarker()

                                try {
                                    it.getDirections(options).apply {
                                        // An empty list ends handling here, and navigation is not
                                        // started.
                                        if (isEmpty()) return@subscribe

                                        // For MATCH, the destination comes from the last
                                        // waypoint's [longitude, latitude] array; otherwise it is
                                        // the last route point.
                                        if (navigationTypeThisRequest == NavigationType.MATCH)
                                            it.waypoints.last().location.let { location ->
                                                BMApplication.destinationPoint = Destination(
                                                        location[0].toDouble(),
                                                        location[1].toDouble()
                                                )
                                            }
                                        else
                                            BMApplication.destinationPoint = Destination(routePoints.last().longitude(),
                                                    routePoints.last().latitude())

                                        if (appendToEndOfRoute) {
                                            appendToRoute(this[0])
                                        } else {
                                            BMApplication.listDirectionRouteResponse.addAll(this)
                                            route = BMApplication.listDirectionRouteResponse[0]
                                        }

                                        // After the approach leg arrives, the call recurses with
                                        // append set. That second call skips the approach rewrite,
                                        // requests the match geometry, and appends it; then the
                                        // START branch runs startNavigation with the combined
                                        // route.
                                        if (!appendToEndOfRoute && !startPointReachedInRouteAlong && navigationType == NavigationType.MATCH)
                                            getRoutesAndStart(mode, true)
                                        else {
                                            if (mode == NavigationRequestMode.START) {
                                                startNavigation()
                                            } else {
                                                if (BMApplication.destinationPoint != null)
                                                    addFinishMarker(LatLng(BMApplication.destinationPoint.lat, BMApplication.destinationPoint.lon))
                                                // On reroute, clearing offRouteRequested allows
                                                // userOffRoute to request again, and the route line
                                                // is redrawn.
                                                navigation.startNavigation(route!!)
                                                offRouteRequested = false
                                                navigationMap?.removeRoute()
                                                navigationMap?.drawRoute(route!!)
                                                updateViews(true)
                                            }
                                        }
                                        countExceptionRequest = 0
                                    }
                                } catch (e: Exception) {
                                    // Any exception from parsing, appending or starting lands
                                    // here. The same request is retried while fewer than four
                                    // failures have been counted.
                                    countExceptionRequest++
                                    Timber.e(e)
                                    Toast.makeText(
                                            mainActivity,
                                            if (navigationMode == "cargo") {
                                                JSLocalizer.L("route_not_found_cargo")
                                            } else {
                                                JSLocalizer.L("route_not_found")
                                            },
                                            Toast.LENGTH_SHORT

                                    ).show()
                                    when {
                                        countExceptionRequest < 4 -> {
                                            getRoutesAndStart(mode, appendToEndOfRoute)
                                        }
                                        else -> {
                                            countExceptionRequest = 0
                                            stopNavigation()
                                        }
                                    }
                                }
                            } else {
                                // A response code other than "Ok" shows the not-found message and
                                // stops at once, without retrying.
                                countBadDataRequest++
                                Toast.makeText(
                                        mainActivity,
                                        if (navigationMode == "cargo") {
                                            JSLocalizer.L("route_not_found_cargo")
                                        } else {
                                            JSLocalizer.L("route_not_found")
                                        },
                                        Toast.LENGTH_SHORT

                                ).show()
                                stopNavigation()
                            }
                        },
                        {
                            Toast.makeText(
                                    mainActivity,
                                    JSLocalizer.L("route_server_error"),
                                    Toast.LENGTH_SHORT
                            ).show()
                            // Network or transport errors stop navigation after showing the
                            // server-error message.
                            stopNavigation()
                        }
                )
        )
    }

    /**
     * Appends [secondRoute] to the end of the current route, joining geometry and legs
     * and summing duration and distance.
     */
    private fun appendToRoute(secondRoute: DirectionsRoute) {
        route?.let {
            // Geometries are decoded at precision 6, to match the polyline6 requested. The point
            // lists are concatenated without removing duplicates.
            val firstDecoded = PolylineUtils.decode(it.geometry()!!, 6)
            val secondDecoded = PolylineUtils.decode(secondRoute.geometry()!!, 6)
            val newGeometry = PolylineUtils.encode((firstDecoded + secondDecoded), 6)

            val firstRouteJson = JsonUtils.stringToJsonObject(it.toJson())
            val secondRouteJson = JsonUtils.stringToJsonObject(secondRoute.toJson())

            val newRouteJson = JsonObject().apply {
                addProperty("geometry", newGeometry)

                val currentLegs = firstRouteJson.getAsJsonArray("legs")
                // The second route's legs follow the first route's, so progress reaches leg index
                // 1 when the appended part begins; onProgressChange uses that to mark the geometry
                // start as reached.
                currentLegs.addAll(secondRouteJson.getAsJsonArray("legs"))

                add("legs", currentLegs)
                addProperty("duration", firstRouteJson["duration"].asDouble + secondRouteJson["duration"].asDouble)
                addProperty("distance", firstRouteJson["distance"].asDouble + secondRouteJson["distance"].asDouble)
                // Voice locale and route options are taken from the first route. Of the first
                // route's other fields, only geometry, legs, duration and distance are rebuilt
                // here.
                addProperty("routeIndex", 0)
                addProperty("voiceLocale", firstRouteJson["voiceLocale"].asString)
                add("routeOptions", firstRouteJson.getAsJsonObject("routeOptions"))
            }

            val newRoute = DirectionsRoute.fromJson(newRouteJson.toString())
            route = newRoute
            // The shared list is replaced by a list holding only the combined route.
            BMApplication.listDirectionRouteResponse = arrayListOf(newRoute)
        }
    }

    /**
     * Sets navigation widgets to their idle state. Distances are formatted in metric units with
     * the current language and a rounding step of 10.
     */
    private fun initViews() {
        mainActivity.startNavigationTrip.visibility = View.VISIBLE
        mainActivity.activityBinding.instructionView.visibility = View.GONE
        mainActivity.activityBinding.instructionView.setDistanceFormatter(
                DistanceFormatter(mainActivity, JSLocalizer.sharedInstance().currentLanguage.shortName,
                        "metric", 10)
        )
        mainActivity.bottomSheetBinding.bsbFirstPanel.visibility = View.GONE
        mainActivity.bottomSheetBinding.bsbSecondPanel.visibility = View.GONE
        mainActivity.setTopPanelVisibility(View.GONE)
        mainActivity.activityBinding.recenterButton.let {
            it.visibility = View.GONE
            it.unlock()
            // Context.getColor exists only from API 23, so older versions read the color through
            // resources.
            it.addState(
                    AppCompatResources.getDrawable(applicationContext, R.drawable.mainscreen_currentlocation_white),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) applicationContext.getColor(R.color.jsInactiveColor)
                    else applicationContext.resources.getColor(R.color.jsInactiveColor)
            )
        }

        dataFormatter = DataFormatter(mainActivity)
        with(mainActivity.activityBinding.instructionView) {
            findViewById<TextView>(R.id.stepDistanceText).setTextColor(
                    Color.WHITE
            )
            findViewById<TextView>(R.id.stepPrimaryText).setTextColor(
                    Color.WHITE
            )
            findViewById<SoundButton>(R.id.soundLayout).visibility = View.GONE
        }
    }

    /**
     * The started branch runs only while navigationRunning is true. Any other call hides the
     * navigation widgets and clears route points, the route, the shared list and the markers.
     */
    private fun updateViews(started: Boolean) {
        if (started && navigationRunning) {
            mainActivity.startNavigationTrip.visibility = View.INVISIBLE
            // The banner is shown unless the "state_banner" preference is false; a missing key
            // counts as true.
            if (applicationContext.getSharedPreferences("file_state", Context.MODE_PRIVATE)
                            .getBoolean("state_banner", true)) {
                mainActivity.activityBinding.instructionView.visibility = View.VISIBLE
            } else {
                mainActivity.activityBinding.instructionView.visibility = View.GONE
            }
            mainActivity.bottomSheetBinding.bsbFirstPanel.visibility = View.VISIBLE
            mainActivity.bottomSheetBinding.bsbSecondPanel.visibility = View.VISIBLE
            mainActivity.bottomSheetBinding.bsbContainerHorizontalBar.visibility = View.VISIBLE
            mainActivity.setTopPanelVisibility(View.VISIBLE)
            mainActivity.updateZoomButtonVisibility(true)
        } else {
            mainActivity.activityBinding.nameCurrentStreet.visibility = View.INVISIBLE
            mainActivity.activityBinding.speedCurrent.visibility = View.GONE
            mainActivity.activityBinding.speedLimitLayout.visibility = View.GONE

            mainActivity.activityBinding.groupButtonMap.visibility = View.VISIBLE
            mainActivity.showLocationMarkerMap()

            routePoints.clear()
            mainActivity.deleteMapRoute()
            mainActivity.showRouteLayer()

            mainActivity.activityBinding.instructionView.let {
                it.hideInstructionList()
            }

            BMApplication.listDirectionRouteResponse.clear()
            route = null
            clearFinishMarker()
            mainActivity.activityBinding.instructionView.visibility = View.GONE
            mainActivity.bottomSheetBinding.bsbFirstPanel.visibility = View.GONE
            mainActivity.bottomSheetBinding.bsbSecondPanel.visibility = View.GONE
            mainActivity.setTopPanelVisibility(View.GONE)
            mainActivity.activityBinding.recenterButton.visibility = View.GONE
            mainActivity.stateOffGPS = false
            mainActivity.uiActualStateInternetGPS()
            mainActivity.updateZoomButtonVisibility(false)
        }
    }

    /**
     * Start zooms to 16, tilts to 40 degrees and follows GPS. Stop disables tracking, returns the
     * renderer to normal and hides the navigation location.
     */
    private fun updateCameraOnNavigationStateChange(navigationStarted: Boolean) {
        navigationMap?.let { map ->
            if (navigationStarted) {
                mainActivity.mapboxMap?.moveCamera(CameraUpdateFactory.zoomTo(16.0))
                mainActivity.mapboxMap?.moveCamera(CameraUpdateFactory.tiltTo(40.0))
                map.resetPadding()
                map.updateCameraTrackingMode(NavigationCamera.NAVIGATION_TRACKING_MODE_GPS)
                map.updateLocationLayerRenderMode(RenderMode.GPS)
                map.updateLocationVisibilityTo(true)
            } else {
                map.updateCameraTrackingMode(NavigationCamera.NAVIGATION_TRACKING_MODE_NONE)
                map.updateLocationLayerRenderMode(RenderMode.NORMAL)
                map.updateLocationVisibilityTo(false)
            }
        }
    }

    private fun clearFinishMarker() {
        navigationMap?.clearMarkers()
    }

    /**
     * Removes any queued arrival stop, so a later trip near the same spot is not ended by an old
     * timer.
     */
    private fun cancelArrivalStop() {
        arrivalStopHandler.removeCallbacks(arrivalStopRunnable)
        arrivalStopPending = false
    }

    /**
     * Hides the delegate's location layer when the raw location is within 20 m of its snapped
     * position. It shows the layer when the distance is larger or when location, progress or
     * snapping is missing.
     */
    private fun setLocationElementVisibility(location: Location?, progress: RouteProgress?) {
        if (location == null || progress == null) {
            locationLayerChangedDelegate?.showLocationLayer()
            return
        }

        val snappedLocation = navigation.snapEngine.getSnappedLocation(location, progress)
        val locDist = snappedLocation?.let { location.distanceTo(it) }
        if (locDist != null && locDist <= 20f) {
            locationLayerChangedDelegate?.hideLocationLayer()
        } else {
            locationLayerChangedDelegate?.showLocationLayer()
        }
    }

    /**
     * Updates trip views on each progress tick and queues the arrival stop. A null progress is
     * ignored.
     */
    override fun onProgressChange(location: Location?, routeProgress: RouteProgress?) {
        // Return early or increment before start point reached in in-route matching
        if (routeProgress == null) return
        // With a combined MATCH route, reaching leg 1 means the approach leg is done. Later
        // reroutes then use the geometry relative to the location and the 10 s throttle.
        if (navigationType == NavigationType.MATCH && !startPointReachedInRouteAlong && routeProgress.legIndex() > 0)
            startPointReachedInRouteAlong = true

        with(mainActivity.activityBinding) {
            instructionView.findViewById<SoundButton>(R.id.soundLayout).visibility = View.GONE
            setLocationElementVisibility(mainActivity.lastLocation, routeProgress)
            lastRouteProgress = routeProgress
            if (navigationMode == "driving"
                    || navigationMode == "cargo") {
                val limit = routeProgress.currentLegProgress()?.currentLegAnnotation()?.maxspeed()?.speed()
                if (limit != null) {
                    speedLimitValue.text = limit.toString()
                    speedLimitLayout.visibility = View.VISIBLE
                } else {
                    speedLimitLayout.visibility = View.GONE
                }
            }
        }

        dataFormatter.setDataToTextView(routeProgress)

        // Below 30 m remaining, navigation stops after 2.5 s. Only one delayed stop is pending
        // at a time.
        if (routeProgress.distanceRemaining() < 30 && !arrivalStopPending) {
            arrivalStopPending = true
            arrivalStopHandler.postDelayed(arrivalStopRunnable, 2500)
        }

        mainActivity.activityBinding.instructionView.updateDistanceWith(routeProgress)

        var location = routeProgress.currentLegProgress()?.currentStep()?.name()
        // A name made only of spaces counts as missing and hides the street label.
        if (location.isNullOrEmpty() || location.replace(" ", "").isEmpty()) {
            mainActivity.activityBinding.nameCurrentStreet.visibility = View.INVISIBLE
        } else {
            mainActivity.activityBinding.nameCurrentStreet.apply {
                text = location
                visibility = View.VISIBLE
            }
        }


        // The factor 3600/1000 converts metres per second to km/h; for example, 13.9 becomes 50.
        // The 1.4 threshold hides the display below about 5 km/h.
        if (mainActivity.lastSpeed > 1.4 && (navigationMode == "driving" ||
                        navigationMode == "cargo")) {
            mainActivity.activityBinding.speedCurrent.visibility = View.VISIBLE
            val currentSpeed = (mainActivity.lastSpeed * 3600 / 1000).toInt()
            mainActivity.activityBinding.speedCurrentValue.text = "$currentSpeed"
            // Without a speed limit, 500 is used, so the alarm background appears only when a
            // limit is known.
            val speedAlarmLimit = routeProgress.currentLegProgress()?.currentLegAnnotation()?.maxspeed()?.speed() ?: 500
            if (currentSpeed > speedAlarmLimit) {
                mainActivity.activityBinding.speedCurrentBackground.background = ResourcesCompat.getDrawable(mainActivity.resources, R.drawable.round_alarm, null)
            } else {
                mainActivity.activityBinding.speedCurrentBackground.background = ResourcesCompat.getDrawable(mainActivity.resources, R.drawable.round, null)
            }
        } else {
            mainActivity.activityBinding.speedCurrent.visibility = View.INVISIBLE
        }
    }

    /**
     * Plays the head of listVoiceLv from the "soundLV" asset folder through a new player. On
     * completion, it removes the head and recurses for the next file, releasing each player.
     */
    private fun initMediaPlayer() {
        try {
            val asset = assetManager.openFd("soundLV/" + listVoiceLv[0])
            mediaPlayer = MediaPlayer().also {
                it.setAudioAttributes(
                        AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                .build()
                )
                it.setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                asset.close()
                it.setOnCompletionListener { _ ->
                    if (listVoiceLv.count() > 0) {
                        listVoiceLv.removeAt(0)
                    }

                    when (listVoiceLv.count() > 0) {
                        true -> {
                            it.release()
                            initMediaPlayer()
                        }
                        else -> {
                            it.release()
                            mediaPlayer = null
                        }
                    }
                }
                it.prepare()
                it.start()
            }
        } catch (e: Exception) {
            Toast.makeText(mainActivity, "${listVoiceLv[0]}\ndebug Voice error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Banner milestones update the instruction view. Voice milestones play either local audio
     * files or text-to-speech, and only when the "state_sound" preference is not false.
     */
    override fun onMilestoneEvent(
            routeProgress: RouteProgress?,
            instruction: String?,
            milestone: Milestone?
    ) {
        when (milestone) {
            is BannerInstructionMilestone -> {
                mainActivity.activityBinding.instructionView.let {
                    it.updateBannerInstructionsWith(milestone)
                    // The right padding is 55 dp converted to pixels; for example, a density of
                    // 2.0 gives 110 px.
                    it.findViewById<TextView>(R.id.stepPrimaryText).setPadding(0, 0, (55 * density).toInt(), 0)
                }
            }
            is VoiceInstructionMilestone -> {
                if (mainActivity.applicationContext.getSharedPreferences("file_state", Context.MODE_PRIVATE)
                                .getBoolean("state_sound", true)) {
                    // With no route voice language or "lv-LV", the announcement is split on ";"
                    // into asset file names. A list containing that one named file is skipped,
                    // which leaves the current playback running.
                    if (route?.voiceLanguage() == null || route?.voiceLanguage() == "lv-LV") {
                        val announcements: List<String>? = milestone.announcement?.split(";")
                        announcements?.let { announcementList ->
                            if (announcementList.isEmpty()) return
                            val prepared = mutableListOf<String>()
                            prepared.addAll(announcementList)
                            if (prepared.isNotEmpty() && !prepared.contains("8continue/turpiniet-taisni.wav")) {
                                mediaPlayer?.stop()
                                mediaPlayer?.release()
                                listVoiceLv.clear()
                                listVoiceLv.addAll(prepared)
                                initMediaPlayer()
                            }
                        }
                    } else {
                        // Other languages go to the speech player created in drawRouteMap.
                        mainActivity.speechPlayer.play(
                                SpeechAnnouncement.builder()
                                        .announcement(milestone.announcement)
                                        .build()
                        )
                    }
                }
            }
        }
    }

    /**
     * Moves the navigation map's location marker on each location fix, snapping it to the route
     * once progress exists. Fixes that arrive while the activity is changing configuration are
     * dropped.
     */
    private class MyLocationEngineCallback(activity: MainActivity) :
            LocationEngineCallback<LocationEngineResult> {

        private val activityRef = WeakReference(activity)

        override fun onSuccess(result: LocationEngineResult) {
            activityRef.get()?.takeIf { !it.isChangingConfigurations }?.let { safeActivity ->
                safeActivity.navigationMapboxMap?.let { map ->
                    val snappedLocation = if (safeActivity.navigationModuleKotlin.lastRouteProgress != null)
                        safeActivity.mapboxNavigation
                                .snapEngine.getSnappedLocation(
                                        result.lastLocation,
                                        safeActivity.navigationModuleKotlin.lastRouteProgress
                                )
                    else result.lastLocation
                    map.updateLocation(snappedLocation)
                }
            }
        }

        override fun onFailure(exception: Exception) {
            Timber.i(exception)
        }
    }


    /**
     * Stops the engine whenever any intent is received, as long as the engine is still reachable.
     */
    private class NavBroadcastReceiver(navigation: MapboxNavigation) : BroadcastReceiver() {
        private val weakNavigation = WeakReference(navigation)

        override fun onReceive(context: Context, intent: Intent) {
            weakNavigation.get()?.stopNavigation()
        }
    }

    // Reroute interceptor logic
    private var offRouteRequestTime = 0L
    private var offRouteRequested = false
    /**
     * Requests at most one reroute at a time, because offRouteRequested is set here and cleared
     * only after a successful reroute.
     */
    override fun userOffRoute(location: Location?) {
        if (location == null) return
        // if routing linearly, update starting point as user location, if not embedded, set point.
        if ((routePoints.size > 1 || navigationType == NavigationType.MATCH) && mainActivity.lastLocation != null && !offRouteRequested) {
            // Once on the geometry, MATCH reroutes are limited to one every 10 s. Otherwise the
            // current location replaces the origin point.
            if (navigationType == NavigationType.MATCH && startPointReachedInRouteAlong) {
                // only start match route if > 10 seconds since last request on match route
                if (System.currentTimeMillis() < offRouteRequestTime + 10_000) return
            } else {
                val originPoint = Point.fromLngLat(location.longitude, location.latitude)
                routePoints[0] = originPoint
            }
            currentBearingLocation = location.bearing.toInt()
            offRouteRequestTime = System.currentTimeMillis()
            offRouteRequested = true
            getRoutesAndStart(NavigationRequestMode.REROUTE)
        }
    }

    /**
     * Stops the module when the engine reports that it is no longer running while a trip is marked
     * as running.
     */
    override fun onRunning(running: Boolean) {
        // If not running and currently running, stop.
        if (!running && navigationRunning) stopNavigation()
    }

    /**
     * Restarts the stored geometry and heads to its start point again if the start had not been
     * reached.
     */
    fun resumeNavigationAlongGeometry() {
        geometryToRouteAlong?.let { geometry ->
            prepareAndStartNavigationAlongGeometry(geometry, !startPointReachedInRouteAlong, navigationMode)
        }
    }

    /**
     * Starts MATCH navigation along the geometry. When navigationToStartPoint is true, the user is
     * first routed from the current location to the geometry's first point.
     */
    fun prepareAndStartNavigationAlongGeometry(
            geometry: JSGeometry,
            navigationToStartPoint: Boolean,
            mode: String = "driving"
    ) {
        geometryToRouteAlong = geometry
        startPointReachedInRouteAlong = !navigationToStartPoint
        cancelArrivalStop()
        navigationMode = mode
        navigationType = NavigationType.MATCH
        startLocationUpdates()
        locationTelemetry.push()
        locationTelemetry = LocationTelemetry()

        route = null
        routePoints.clear()
        mainActivity.updateZoomButtonVisibility(true)
        mainActivity.activityBinding.groupButtonMap.visibility = View.INVISIBLE
        mainActivity.hideRouteLayer()
        getRoutesAndStart(NavigationRequestMode.START)
    }

    /**
     * Interval and maximum wait used by startLocationUpdates.
     */
    companion object {
        /**
         * Default interval to activate location updates in milliseconds
         */
        const val DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L

        /**
         * Default max wait time to receive location updates in milliseconds
         */
        const val DEFAULT_MAX_WAIT_TIME = 5000L
    }
}
