/*
 * Parses KML documents built inside a fixed wrapper and checks the GeoJSON feature collection that
 * results. A point becomes one feature, each geometry in a MultiGeometry becomes a feature of its
 * own, polygon rings come out outer first, and a document without geometry gives null.
 */
package eu.midetec.android.geometry

import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KmlParserTest {

    /**
     * Wraps the body in a KML 2.2 document with a named Document and parses it from the UTF-8
     * bytes that byteInputStream produces by default.
     */
    private fun parse(body: String) = KmlParser("""<?xml version="1.0" encoding="UTF-8"?>
        <kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Trip</name>$body</Document></kml>"""
            .byteInputStream()).parseGeometries()

    @Test
    fun placemarksBecomeFeatures() {
        // The LineString's coordinates span a line break, so tuples must be split on any
        // whitespace: three tuples give three points.
        val collection = parse("""
            <Placemark><name>Camp</name><Point><coordinates>24.1,56.9,0</coordinates></Point></Placemark>
            <Placemark><name>Trail</name><MultiGeometry>
              <LineString><coordinates>24.1,56.9 24.2,56.95
                24.3,57.0</coordinates></LineString>
              <Polygon>
                <innerBoundaryIs><LinearRing><coordinates>24.12,56.92 24.13,56.92 24.13,56.93 24.12,56.92</coordinates></LinearRing></innerBoundaryIs>
                <outerBoundaryIs><LinearRing><coordinates>24.1,56.9 24.2,56.9 24.2,57.0 24.1,56.9</coordinates></LinearRing></outerBoundaryIs>
              </Polygon>
            </MultiGeometry></Placemark>""")!!.features()!!

        // Three features: Camp's point, then the trail's line and polygon as separate features.
        assertEquals(3, collection.size)
        assertEquals("Camp", collection[0].getStringProperty("name"))
        assertEquals(24.1, (collection[0].geometry() as Point).longitude(), 0.0)
        assertEquals(56.9, (collection[0].geometry() as Point).latitude(), 0.0)
        assertEquals("Trail", collection[1].getStringProperty("name"))
        assertEquals(3, (collection[1].geometry() as LineString).coordinates().size)
        // The outer boundary leads even when the file lists the hole first.
        val rings = (collection[2].geometry() as Polygon).coordinates()
        assertEquals(2, rings.size)
        // Point 1 of the first ring is 24.2,56.9 from the outer boundary; the inner ring's point 1
        // would have been 24.13.
        assertEquals(24.2, rings[0][1].longitude(), 0.0)
    }

    @Test
    fun fileWithoutGeometryGivesNull() {
        assertNull(parse("<Folder><name>Empty</name></Folder>"))
    }
}
