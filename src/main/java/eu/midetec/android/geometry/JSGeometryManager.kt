/*
 * Keeps the app's map geometries as files in a directory under the app's files dir, mirrored into
 * a zip backup, and holds the matching JSGeometry objects in `geometries`. loadGeometries extracts
 * the zip into the directory, loads configured entries whose files exist, and then adopts any
 * leftover files. importGeometry converts GeoJSON, GPX, KML or KMZ content into a new .geojson
 * file and adds it. Both import and delete then rewrite the zip and push the list to user
 * preferences. The map references from setMapRefs are passed to every initLayer call, and are null
 * until it has run.
 */
package eu.midetec.android.geometry

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView

import eu.midetec.android.JSBMResourceManager
import eu.midetec.android.usertypes.JSBMUserTypeManager
import eu.midetec.android.utils.ZipUtils
import eu.midetec.engine.JSMapboxMap
import eu.midetec.engine.localization.JSLocalizer

import io.ticofab.androidgpxparser.parser.GPXParser

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

import timber.log.Timber

class JSGeometryManager {

    /**
     * Null until setMapRefs runs, and passed to initLayer as-is in that state.
     */
    private var mapView: MapView? = null
    private var jsMapboxMap: JSMapboxMap? = null
    /**
     * Replaced by a fresh list on each loadGeometries call. Configured entries come first, then
     * files found only on disk.
     */
    var geometries = ArrayList<JSGeometry>()
        private set

    /**
     * Any existing layer is removed before initLayer, so calling this again, for example with a
     * new map, does not leave two layers for one geometry.
     */
    fun setMapRefs(mapView: MapView, jsMapboxMap: JSMapboxMap) {
        this.mapView = mapView
        this.jsMapboxMap = jsMapboxMap
        for (geometry in geometries) {
            if (geometry.hasLayer()) {
                geometry.removeMapLayer()
            }
            geometry.initLayer(mapView, jsMapboxMap)
        }
    }

    fun loadGeometries(geometryList: ArrayList<JSGeometry>, context: Context) {
        val geometryDir = File(context.filesDir, GEOMETRY_DIR_NAME)
        if (!geometryDir.exists()) {
            geometryDir.mkdirs()
        }
        // The zip is the one updateFileBackup writes. It is extracted over the directory before
        // scanning, so its files are included in the scan.
        val geometryZip = File(context.filesDir, GEOMETRY_ZIPPED_NAME)
        if (geometryZip.exists()) {
            ZipUtils.unzip(geometryZip, geometryDir)
        }
        geometries = ArrayList()
        val loadedGeometrieNames = ArrayList<String>()
        for (geometry in geometryList) {
            try {
                // A configured entry whose file is absent is skipped without logging and is
                // dropped from `geometries`.
                val fileExists = File(geometryDir, geometry.fileName).exists()
                if(!fileExists) {
                    continue
                }
                // Without premium, every configured geometry is force-hidden. Geometries adopted
                // in the directory scan below are not given this flag here.
                val isStandard = !JSBMUserTypeManager.sharedInstance().isPremium
                geometry.forceHide = isStandard
                // Invisible geometries are kept without initGeometry; loadUninitializedGeometry
                // can initialize them later.
                if (geometry.isVisible) {
                    val didSucceed = geometry.initGeometry(context)
                    if (!didSucceed) {
                        // Throwing sends the failure to the catch, so the geometry is neither
                        // added nor recorded as loaded.
                        throw Exception("geometry init failed")
                    }
                    geometry.initLayer(mapView, jsMapboxMap)
                }
                geometries.add(geometry)
                loadedGeometrieNames.add(geometry.fileName)
            } catch (e: Exception) {
                Timber.e(e, "failed to init geometry " + geometry.fileName)
            }
        }
        // Second pass: every file not recorded as loaded becomes a geometry built from the file
        // alone. This includes the file of a configured entry whose initialization failed above.
        val directoryFiles = geometryDir.listFiles()
        if(directoryFiles != null) {
            for (file in directoryFiles) {
                if(!loadedGeometrieNames.contains(file.name)) {
                    try {
                        val geometry = JSGeometry(file)
                        val didSucceed = geometry.initGeometry(context)
                        if (!didSucceed) {
                            throw Exception("geometry init failed")
                        }
                        geometry.initLayer(mapView, jsMapboxMap)
                        geometries.add(geometry)
                    } catch (e: Exception) {
                        Timber.e(e, "failed to init geometry without config ${file.name}")
                    }
                }
            }
        }
    }

    /**
     * Returns false when no geometry has that file name, or when initGeometry returns false or
     * throws.
     */
    fun loadUninitializedGeometry(fileName: String, context: Context): Boolean {
        val geometry = getGeometry(fileName) ?: return false
        try {
            var didSucceed = geometry.initGeometry(context)
            if (didSucceed) {
              geometry.initLayer(mapView, jsMapboxMap)
              return true
            }
        } catch(e: Exception) {
            Timber.e(e, "failed to initialize geometry $fileName")
        }
        return false
    }

    fun importGeometry(uri: Uri, context: Context): Boolean {
        var geometryDestFile: File? = null
        try {
            val contentResolver = context.contentResolver
            // Size in MB is bytes/1024/1024. For example, 15,728,640 bytes gives 15.0, which
            // exceeds the limit of 10 and is rejected. A null descriptor counts as 0 and passes.
            val geometrySize = contentResolver.openAssetFileDescriptor(uri, "r").use { it?.length ?: 0L }.toFloat() / 1024 / 1024
            if (geometrySize > MAX_GEOMETRY_FILE_SIZE) {
                var errorText = JSLocalizer.L("geometry_file_size_too_large")
                errorText = String.format(Locale.US, errorText, MAX_GEOMETRY_FILE_SIZE)
                Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
                return false
            }
            // File(it).name keeps only the last path segment of the display name. A missing
            // display name aborts the import with false.
            val fileName = queryName(contentResolver, uri)?.let { File(it).name } ?: return false
            // A name with no dot makes lastIndexOf return -1, so substring(0, -1) throws and the
            // catch shows the failure toast.
            val baseName = fileName.substring(0, fileName.lastIndexOf('.'))
            val fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1)
            val geometryImportDir = File("${context.filesDir}/$GEOMETRY_DIR_NAME")
            if (!geometryImportDir.exists()) {
                geometryImportDir.mkdirs()
            }
            // The output always ends in .geojson whatever the input format. For "route.gpx" the
            // name tried is route.geojson, then route_1.geojson, route_2.geojson and so on until
            // one is free.
            geometryDestFile = File(geometryImportDir, "$baseName.geojson")
            var availabilityCheckCounter = 1
            while (geometryDestFile!!.exists()) {
                geometryDestFile = File(geometryImportDir, baseName + "_" + availabilityCheckCounter++ + ".geojson")
            }
            // The extension is matched exactly as written in the file name, so the when below
            // compares it case-sensitively.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val geojsonGeometries = when (fileExtension) {
                    "geojson", "json" -> this.importGeoJson(inputStream)
                    "gpx" -> this.importGpx(inputStream)
                    "kml" -> this.importKml(inputStream)
                    "kmz" -> this.importKmz(inputStream, context)
                    else -> null
                }
                // Writes the file only when conversion produced a collection that serializes.
                geojsonGeometries?.toJson()?.also { geometryDestFile.writeText(it) }
            }
            // baseName becomes the geometry's display name, while the stored file name may carry a
            // _N suffix.
            val geometry = JSGeometry(geometryDestFile.name, baseName)
            val didSucceed = geometry.initGeometry(context)
            if (!didSucceed) {
                throw Exception("geometry init failed")
            }
            geometry.initLayer(mapView, jsMapboxMap)
            geometries.add(geometry)
            if (jsMapboxMap != null) {
              geometry.moveCameraToGeometry(jsMapboxMap!!, false)
            }
            // The backup and preferences change only after the geometry has been initialized and
            // added.
            updateFileBackup(context)
            updatePreferences()
            return true
        } catch (ex: Exception) {
            Timber.e(ex, "failed to import geometry ${geometryDestFile?.name}")
            Toast.makeText(context, JSLocalizer.L("geometry_failed_to_load"), Toast.LENGTH_SHORT).show()
            geometryDestFile?.delete()
        }
        return false
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's cursor.
     */
    private fun queryName(resolver: ContentResolver, uri: Uri): String? {
        val returnCursor: Cursor = resolver.query(uri, null, null, null, null)!!
        val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        returnCursor.moveToFirst()
        val name: String? = returnCursor.getString(nameIndex)
        returnCursor.close()
        return name
    }

    /**
     * Linear scan that returns the first geometry with an equal file name.
     */
    fun getGeometry(fileName: String): JSGeometry? {
        for (geometry in geometries) {
            if (geometry.fileName == fileName) {
                return geometry
            }
        }
        return null
    }

    /**
     * An unknown name does nothing. Otherwise the geometry leaves the list before removeSelf, so
     * the backup and preferences written afterwards no longer contain it.
     */
    fun deleteGeometry(fileName: String, context: Context, jsMapboxMap: JSMapboxMap) {
        val geometry = getGeometry(fileName)
        if (geometry != null) {
            geometries.remove(geometry)
            geometry.removeSelf(context, jsMapboxMap)
            updateFileBackup(context)
            updatePreferences()
        }
    }

    /**
     * Pushes the whole current list, including geometries whose files were not initialized.
     */
    fun updatePreferences() {
        JSBMResourceManager.sharedInstance().userPreferences.setGeometries(geometries).push()
    }

    /**
     * Rewrites the zip from every file currently in the directory. If listing fails, the old zip
     * stays as it is.
     */
    private fun updateFileBackup(context: Context) {
        val zipGeometry = File(context.filesDir, GEOMETRY_ZIPPED_NAME)
        val directoryFiles = File(context.filesDir, GEOMETRY_DIR_NAME).listFiles() ?: return
        ZipUtils.zip(zipGeometry, directoryFiles.toList())
    }

    /**
     * Reads the whole stream into one UTF-8 string before parsing.
     */
    private fun importGeoJson(inputStream: InputStream): FeatureCollection? {
        val geojsonString = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
        return FeatureCollection.fromJson(geojsonString)
    }

    private fun importKml(inputStream: InputStream): FeatureCollection? {
        return KmlParser(inputStream).parseGeometries()
    }

    /**
     * The KMZ is extracted into a temporary cache folder. Only the first .kml entry found is
     * parsed, with a case-insensitive extension match. The folder is deleted afterwards, and null
     * is returned if no KML is present.
     */
    private fun importKmz(inputStream: InputStream, context: Context): FeatureCollection? {
        val outputDir = File(context.cacheDir, "kmzTemp")
        ZipUtils.unzip(inputStream, outputDir)

        var featureCollection: FeatureCollection? = null
        outputDir.listFiles()?.let { entries ->
            for (entry in entries) {
                if (entry.extension.lowercase(Locale.ROOT) == "kml") {
                    featureCollection = KmlParser(FileInputStream(entry)).parseGeometries()
                    break
                }
            }

        }
        outputDir.deleteRecursively()
        return featureCollection
    }

    /**
     * Each track segment and each route becomes one LineString, and each waypoint becomes one
     * Point. All of them go into a single collection, and null is returned when the parser yields
     * nothing.
     */
    private fun importGpx(inputStream: InputStream): FeatureCollection? {
        val parser = GPXParser()
        val gpx = parser.parse(inputStream) ?: return null

        // parse GPX file structure into FeatureCollection
        val features = arrayListOf<Feature>()
        // track
        for (track in gpx.tracks) {
            for (trackSegment in track.trackSegments) {
                val geometryPoints = arrayListOf<Point>()
                for (trackPoint in trackSegment.trackPoints) {
                    geometryPoints.add(Point.fromLngLat(trackPoint.longitude, trackPoint.latitude))
                }
                val feature = Feature.fromGeometry(LineString.fromLngLats(geometryPoints))
                features.add(feature)
            }
        }
        // route
        for (route in gpx.routes) {
            val geometryPoints = arrayListOf<Point>()
            for (routePoint in route.routePoints) {
                geometryPoints.add(Point.fromLngLat(routePoint.longitude, routePoint.latitude))
            }
            val feature = Feature.fromGeometry(LineString.fromLngLats(geometryPoints))
            features.add(feature)
        }
        // waypoint
        for (waypoint in gpx.wayPoints) {
            features.add(Feature.fromGeometry(Point.fromLngLat(waypoint.longitude, waypoint.latitude)))
        }
        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Applies the flag to every geometry in the list, whether or not it has been initialized.
     */
    fun forceHideAllGeometries(forceHide: Boolean) {
        for (geom in geometries) {
            geom.forceHide = forceHide
        }
    }

    companion object {
        /**
         * Compared against the size in MB computed during import, and also inserted into the size
         * error message.
         */
        const val MAX_GEOMETRY_FILE_SIZE = 10 // MB
        const val GEOMETRY_DIR_NAME = "geometries"
        const val GEOMETRY_ZIPPED_NAME = "geometries.zip"
    }
}
