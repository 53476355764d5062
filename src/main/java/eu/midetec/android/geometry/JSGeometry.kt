/*
 * Keeps one stored GeoJSON file's display settings in sync with its JSON record and its map layer,
 * and gives the file's lines a navigation form. Setting color, opacity or visibility writes the
 * new value back into the wrapped JsonObject and, once a layer exists, applies it to the layer.
 * initGeometry must run first: it parses the file from the app's "geometries" folder and computes
 * the bounds. initLayer then uses the parsed features to add the layer, and moveCameraToGeometry
 * uses the bounds. getEncodedNavigationGeometry joins the coordinates of LineString and
 * MultiLineString features, thins them, and encodes them as a polyline.
 */
package eu.midetec.android.geometry

import android.content.Context
import android.graphics.Color
import android.location.Location
import com.google.gson.JsonObject
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.turf.TurfMeasurement
import eu.midetec.android.utils.GeoUtils
import eu.midetec.engine.JSMapboxMap
import eu.midetec.engine.api.JSJsonItem
import eu.midetec.engine.datalayers.JSLayerItem
import eu.midetec.engine.datalayers.layers.JSGeometryLayer
import java.io.File

class JSGeometry(jsonObject: JsonObject): JSJsonItem(jsonObject) {

    val fileName = jsonObject.get("fileName").asString
    /**
     * Falls back to fileName when the record has no "name" key.
     */
    val name = jsonObject.get("name")?.asString ?: fileName
    /**
     * Before initLayer has created the layer, only the field and the JSON record change; initLayer
     * later passes the stored color to the new layer.
     */
    var color = jsonObject.get("color").asString
        set(value) {
            field = value
            geomLayer?.setColor(value)
            jsonObject.addProperty("color", value)
        }
    private var opacity = jsonObject.get("opacity").asFloat
        set(value) {
            field = value
            geomLayer?.setOpacity(value)
            jsonObject.addProperty("opacity", value)
        }
    /**
     * The layer is shown only when isVisible is true and forceHide is false; the forceHide setter
     * and initLayer apply the same rule.
     */
    var isVisible = jsonObject.get("isVisible").asBoolean
        set(value) {
            field = value
            if (!value || forceHide) {
                geomLayer?.hide()
            } else {
                geomLayer?.show()
            }
            jsonObject.addProperty("isVisible", value)
        }

    /**
     * getEncodedNavigationGeometry reads coordinates from exactly these two types, so the two
     * lists must stay matched.
     */
    private val navigableTypes = arrayOf("LineString", "MultiLineString")

    /**
     * Unlike the other settings, this flag is not written into the JSON record, so it lasts only
     * as long as this instance.
     */
    var forceHide = false
        set(value) {
            field = value
            if (value || !isVisible) {
                geomLayer?.hide()
            } else {
                geomLayer?.show()
            }
        }

    private var geomFeatureCollection: FeatureCollection? = null
    private var geomLayer: JSGeometryLayer? = null
    /**
     * Set as soon as initLayer passes its checks, which can be before the style callback has
     * assigned geomLayer.
     */
    var isInitialized: Boolean = false
        private set

    private var bounds: LatLngBounds? = null

    /**
     * For "route.geojson", fileName becomes "route.geojson" and name becomes "route".
     */
    constructor(file: File): this(file.name, file.nameWithoutExtension)

    /**
     * Combines the hex color and the opacity into one ARGB int. For example, "#00b300" at opacity
     * 0.5 gives alpha round(127.5) = 128, so the value is 0x8000B300. The setter reverses this:
     * alpha 128 gives opacity 128/255 ≈ 0.502, and the low 24 bits give "#00B300".
     */
    var colorValue: Int
        get() = setColorAlpha(Color.parseColor(color), opacity)
        set(value) {
            opacity = Color.alpha(value) / 255f
            color = String.format("#%06X", 0xFFFFFF and value)
        }

    fun setColorAlpha(color: Int, factor: Float): Int {
        // A factor of 1.0 gives alpha 255; 0.0 gives alpha 0.
        return Color.argb(Math.round(255 * factor), Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Default record for a new geometry: green, visible, fully opaque.
     */
    constructor(fileName: String, name: String): this(JsonObject().apply {
        addProperty("fileName", fileName)
        addProperty("name", name)
        addProperty("color", "#00b300")
        addProperty("isVisible", true)
        addProperty("opacity", 1.0f)
    })

    fun hasLayer(): Boolean {
        return geomLayer != null
    }

    /**
     * The same id names the layer item in initLayer and is passed to removeLayerItem in
     * removeSelf.
     */
    private val layerId: String
        get() = "datalayers_geometry_$fileName"

    /**
     * Does nothing when either map argument is null or no features have been loaded. The layer is
     * created inside the getStyle callback, so visibility is applied there, right after geomLayer
     * is assigned.
     */
    fun initLayer(mapView: MapView?, jsMapboxMap: JSMapboxMap?) {
        if (mapView == null || jsMapboxMap == null) { return }
        val geomCollection = this.geomFeatureCollection ?: return
        val jsLayerItem = JSLayerItem(null, mapView.context, "layers")
        jsLayerItem.identifier = layerId
        jsLayerItem.type = ""
        jsLayerItem.url = ""
        jsLayerItem.periodicUpdateTime = 0
        jsMapboxMap.mapboxMap.getStyle { _ ->
            geomLayer = jsMapboxMap.layerManager.addGeometryLayer(jsLayerItem, geomCollection, color, opacity)
            if (!isVisible || forceHide) {
                geomLayer?.hide()
            } else {
                geomLayer?.show()
            }
        }
        isInitialized = true
    }

    /**
     * Returns false if the file is missing, its extension is not exactly "geojson" or "json",
     * parsing gives null, or the collection has no features. Only on success are the features
     * stored and the bounds recomputed.
     */
    fun initGeometry(context: Context): Boolean {
        val path = File(context.filesDir.toString() + "/geometries")
        val file = File(path, fileName)
        if (!file.exists()) { return false }
        if (file.extension !in arrayOf( "geojson", "json")) { return false }
        val newGeoJsonCollection = FeatureCollection.fromJson(file.readText()) ?: return false

        if ((newGeoJsonCollection.features()?.size ?: 0) == 0) {
            return false
        }
        this.geomFeatureCollection = newGeoJsonCollection
        findBounds()
        return true
    }

    /**
     * Removes the map layer, deletes the stored file if it exists, and removes the layer item
     * registered under layerId.
     */
    fun removeSelf(context: Context, jsMapboxMap: JSMapboxMap) {
        geomLayer?.remove()
        val path = File(context.filesDir.toString() + "/geometries")
        if (!path.exists()) {
            path.mkdir()
        }
        val file = File(path, fileName)
        if (file.exists()) {
            file.delete()
        }
        jsMapboxMap.layerManager.removeLayerItem(layerId)
    }

    /**
     * Only the map layer is removed; the stored file and the layer item remain.
     */
    fun removeMapLayer() {
        geomLayer?.remove()
    }

    /**
     * Does nothing while bounds is null, that is, until initGeometry has succeeded. Uses 50 px
     * padding and an 1800 ms animation.
     */
    fun moveCameraToGeometry(jsMapboxMap: JSMapboxMap, animate: Boolean = true) {
        bounds?.let { bounds ->
            if (animate) {
                jsMapboxMap.mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50), 1800)
            } else {
                jsMapboxMap.mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
            }
        }
    }

    /**
     * Builds a box per geometry type from all its coordinates. A single point gives a box with no
     * size, so it is widened by 0.001° on each side: for example, lat 48.0, lng 11.0 gives corners
     * (47.999, 10.999) and (48.001, 11.001).
     */
    private fun getBoundsOfGeom(geom: Geometry): LatLngBounds? {
        val bounds = LatLngBounds.Builder()
        when (geom.type()) {
            "Point" -> {
                val point = (geom as Point)
                bounds.include(LatLng(point.latitude() - 0.001, point.longitude() - 0.001))
                bounds.include(LatLng(point.latitude() + 0.001, point.longitude() + 0.001))
            }
            "MultiPoint" -> {
                val points = (geom as MultiPoint).coordinates()
                points.forEach {
                    bounds.include(LatLng(it.latitude(), it.longitude()))
                }
            }
            "LineString" -> {
                val lineString = (geom as LineString).coordinates()
                lineString.forEach {
                    bounds.include(LatLng(it.latitude(), it.longitude()))
                }
            }
            "MultiLineString" -> {
                (geom as MultiLineString).coordinates().forEach { points ->
                    points.forEach {
                        bounds.include(LatLng(it.latitude(), it.longitude()))
                    }
                }
            }
            "Polygon" -> {
                (geom as Polygon).coordinates().forEach { points ->
                    points.forEach {
                        bounds.include(LatLng(it.latitude(), it.longitude()))
                    }
                }
            }
            "MultiPolygon" -> {
                (geom as MultiPolygon).coordinates().forEach { triples ->
                    triples.forEach { points ->
                        points.forEach {
                            bounds.include(LatLng(it.latitude(), it.longitude()))
                        }
                    }
                }
            }
            "GeometryCollection" -> {
                (geom as GeometryCollection).geometries().forEach {
                    // Nested geometries are measured recursively, and the corners of each child's
                    // box are added to this box.
                    getBoundsOfGeom(it)?.toLatLngs()?.let { points ->
                        bounds.includes(points.toList())
                    }
                }
            }
        }
        return bounds.build()
    }

    /**
     * The stored bounds are the union of each feature's box; features without a geometry are
     * skipped.
     */
    private fun findBounds() {
        val bounds = LatLngBounds.Builder()
        val geomFeatures = geomFeatureCollection?.features()
        if (geomFeatures == null || geomFeatures.size == 0) return

        geomFeatures.forEach { feature ->
            val geom = feature.geometry() ?: return@forEach
            getBoundsOfGeom(geom)?.toLatLngs()?.let { latLngs ->
                bounds.includes(latLngs.toList())
            }
        }

        this.bounds = bounds.build()
    }

    fun getEncodedNavigationGeometry(): String? {
        return getEncodedNavigationGeometry(null)
    }

    /**
     * Coordinates from all line features are joined in feature order, and MultiLineString parts
     * are flattened end to end. Other geometry types add nothing.
     */
    fun getEncodedNavigationGeometry(startLocation: Location?): String? {
        if (!getCanBeNavigated()) { return null }

        // collect all coordinates
        val coordinates = mutableListOf<Point>()
        var startPoint: Point? = null
        if (startLocation != null) {
            startPoint = Point.fromLngLat(startLocation.longitude, startLocation.latitude)
        }

        geomFeatureCollection?.features()?.forEach { feature ->
            val geom = feature.geometry() ?: return@forEach
            val lineCoordinates = when (geom.type()) {
                "LineString" -> (geom as LineString).coordinates()
                "MultiLineString" -> (geom as MultiLineString).coordinates().flatten()
                else -> listOf<Point>()
            }
            coordinates.addAll(lineCoordinates)
        }

        // trim the line start at the start point, matching its bearing
        val bearing = if (startLocation != null && startLocation.hasBearing()) startLocation.bearing else null
        val trimmedCoordinates = if (startPoint != null)
            GeoUtils.trimLineStartOnPointMatchingBearing(startPoint, coordinates, bearing)
            else coordinates

        // remove too close points
        val newCoordinates = mutableListOf<Point>()
        // Starting from (0,0) means the first point is kept unless it lies within the threshold of
        // that origin. TurfMeasurement.distance uses kilometres by default, so each kept point is
        // more than 250 m from the previous kept one. For example, points every 100 m keep 0 m and
        // 300 m and drop 100 m and 200 m.
        var lastPoint = Point.fromLngLat(0.0, 0.0)
        trimmedCoordinates.forEach { point ->
            if (TurfMeasurement.distance(point, lastPoint) > 0.25) {
                newCoordinates.add(point)
                lastPoint = point
            }
        }
        // This happens when the line features hold no coordinates, or when trimming or thinning
        // removes them all.
        if (newCoordinates.isEmpty()) {
            return null
        }
        // return as encoded string
        return PolylineUtils.encode(newCoordinates, 5)
    }

    /**
     * Returns true at the first LineString or MultiLineString feature; returns false when nothing
     * is loaded or no feature matches.
     */
    fun getCanBeNavigated(): Boolean {
        geomFeatureCollection?.features()?.forEach { feature ->
            if (feature.geometry()?.type() in navigableTypes) {
                return true
            }
        }
        return false
    }
}
