/*
 * Streams a KML document through a pull parser and turns each placemark's geometries into GeoJSON
 * features. A stack of open element names tells where each name or coordinates text sits.
 * Geometries gather per placemark and become features, all tagged with the placemark's name, when
 * the placemark closes. Polygon rings gather separately until their polygon closes.
 */
package eu.midetec.android.geometry

import android.util.Xml
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Reads the placemarks of a KML document. Every Point, LineString and Polygon of a placemark
 * (also inside a MultiGeometry) becomes its own feature, named after the placemark.
 */
class KmlParser(private val inputStream: InputStream) {

    /**
     * Null when the document holds no geometry.
     */
    fun parseGeometries(): FeatureCollection? {
        val parser = Xml.newPullParser()
        // With namespace processing off, a tag such as kml:Placemark keeps its prefix, and the
        // name is cut after the colon below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(inputStream, null)

        val features = arrayListOf<Feature>()
        val path = ArrayList<String>()
        val geometries = arrayListOf<Geometry>()
        var placemarkName: String? = null
        // Rings of the polygon being read; reset at each Polygon start.
        var rings: MutableList<List<Point>>? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name.substringAfter(':')
                when (name) {
                    "Placemark" -> {
                        placemarkName = null
                        geometries.clear()
                    }
                    "Polygon" -> rings = mutableListOf()
                }
                // Only a name directly inside Placemark counts, so a name element deeper in the
                // placemark is skipped.
                if (name == "name" && path.lastOrNull() == "Placemark") {
                    placemarkName = parser.nextText().trim()
                } else if (name == "coordinates") {
                    val points = parseCoordinates(parser.nextText())
                    when (path.lastOrNull()) {
                        "Point" -> points.firstOrNull()?.let { geometries.add(it) }
                        "LineString" -> if (points.size > 1) geometries.add(LineString.fromLngLats(points))
                        // The outer boundary comes first in a GeoJSON polygon, the holes after it.
                        "LinearRing" -> if (path.contains("outerBoundaryIs")) rings?.add(0, points) else rings?.add(points)
                    }
                } else {
                    // Only elements whose text is not read with nextText are pushed. For name and
                    // coordinates, nextText leaves the parser on their end tag, which next() steps
                    // over, so they are never popped either.
                    path.add(name)
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Pops the element that just closed; a closing Placemark turns every geometry
                // gathered since its start into a feature.
                when (path.removeLastOrNull()) {
                    "Polygon" -> rings?.takeIf { it.isNotEmpty() }?.let { geometries.add(Polygon.fromLngLats(it)) }
                    "Placemark" -> for (geometry in geometries) {
                        features.add(Feature.fromGeometry(geometry).apply {
                            placemarkName?.let { addStringProperty("name", it) }
                        })
                    }
                }
            }
            event = parser.next()
        }
        return if (features.isEmpty()) null else FeatureCollection.fromFeatures(features)
    }

    /**
     * KML writes "longitude,latitude[,altitude]" tuples separated by white space.
     */
    private fun parseCoordinates(text: String): List<Point> {
        // Example: " 10.5,45.2,0  11,46 " gives the points (10.5, 45.2) and (11, 46). A tuple with
        // fewer than two values or a non-number is dropped, and blank text yields no points.
        return text.trim().split(Regex("\\s+")).mapNotNull { tuple ->
            val values = tuple.split(",")
            if (values.size < 2) return@mapNotNull null
            val lon = values[0].toDoubleOrNull() ?: return@mapNotNull null
            val lat = values[1].toDoubleOrNull() ?: return@mapNotNull null
            Point.fromLngLat(lon, lat)
        }
    }
}
