package eu.midetec.android.utils

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfException
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.models.LineIntersectsResult
import kotlin.math.abs
import kotlin.math.max

/**
 * Helpers for matching a position against a polyline made of longitude/latitude points.
 */
class GeoUtils {
    companion object {
        private const val DIST_KEY = "dist"
        private const val INDEX_KEY = "index"

        /**
         * Takes two line segments and determines if they intersect.
         *
         * @param line1StartX double representing the X coordinate of the start of the first line.
         * @param line1StartY double representing the Y coordinate of the start of the first line.
         * @param line1EndX double representing the X coordinate of the end of the first line.
         * @param line1EndY double representing the Y coordinate of the end of the first line.
         * @param line2StartX double representing the X coordinate of the start of the second
         * line.
         * @param line2StartY double representing the Y coordinate of the start of the second
         * line.
         * @param line2EndX double representing the X coordinate of the end of the second line.
         * @param line2EndY double representing the Y coordinate of the end of the second line.
         * @return {@link LineIntersectsResult} representing the result of the lines intersecting
         * check. Null is returned in case the two lines don't collide.
         */
        private fun lineIntersects(
            line1StartX: Double,
            line1StartY: Double,
            line1EndX: Double,
            line1EndY: Double,
            line2StartX: Double,
            line2StartY: Double,
            line2EndX: Double,
            line2EndY: Double
        ): LineIntersectsResult? {
            // Both flags start false; the intersection coordinates stay unset until the lines are
            // known not to be parallel.
            var result = LineIntersectsResult.builder().onLine1(false).onLine2(false).build()

            // This is the cross product of the two direction vectors; zero means the lines are
            // parallel or collinear.
            val denominator = (line2EndY - line2StartY) * (line1EndX - line1StartX) -
                (line2EndX - line2StartX) * (line1EndY - line1StartY)

            // Lines are parallel
            if (denominator == 0.0) {
                return if (result.horizontalIntersection() != null && result.verticalIntersection() != null) {
                    result
                } else {
                    // The lines don't collide
                    null
                }
            }

            // a and b first hold the offset between the two start points. Below they become the
            // fractions along line1 and line2.
            var a = line1StartY - line2StartY
            var b = line1StartX - line2StartX
            val numerator1 = (line2EndX - line2StartX) * a -
                (line2EndY - line2StartY) * b
            val numerator2 = (line1EndX - line1StartX) * a - (line1EndY - line1StartY) * b
            // Example: line1 (0,0)-(2,0) and line2 (1,-1)-(1,1) give denominator 4 and both
            // numerators 2, so a = b = 0.5 and the crossing is (1,0).
            a = numerator1 / denominator
            b = numerator2 / denominator

            // Intersection X,Y
            result = result.toBuilder().horizontalIntersection(line1StartX + a * (line1EndX - line1StartX)).build()
                .toBuilder().verticalIntersection(line1StartY + a * (line1EndY - line1StartY)).build()

            //if line1 is a segment and line2 is infinite, the coordinates must be within [0,1]
            if (a > 0 && a < 1) {
                // The bounds are strict, so a touch exactly at an endpoint does not count. The
                // caller measures segment endpoints on its own.
                result = result.toBuilder().onLine1(true).build()
            }

            //if line2 is a segment and line1 is infinite, the coordinates must be within [0,1]
            if (b > 0 && b < 1) {
                result = result.toBuilder().onLine2(true).build()
            }

            // if line1 and line2 are segments, the coordinates must be within [0,1]
            return if (result.onLine1() && result.onLine2()) {
                result
            } else null

        }

        /**
         * Returns the tail of coords starting at the segment nearest to pt, preferring segments
         * whose bearing is within 45 degrees of bearing. A null bearing leaves only plain
         * nearness. The result is a subList view of coords. Fewer than two points throws
         * TurfException.
         */
        fun trimLineStartOnPointMatchingBearing(pt: Point, coords: List<Point>, bearing: Float?): List<Point> {
            if (coords.size < 2) {
                throw TurfException("Turf nearestPointOnLine requires a List of Points made up of at least 2 coordinates.")
            }

            // The sentinel at infinite distance guarantees the first measured point replaces it.
            var closest =
                Feature.fromGeometry(Point.fromLngLat(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY))
            closest.addNumberProperty(DIST_KEY, Double.POSITIVE_INFINITY)

            var minMatchDistance: Feature? = null

            // Segment i runs from coords[i] to coords[i + 1]. Every candidate stores i, so a match
            // anywhere on the segment keeps coords[i] in the result.
            for (i in 0 until coords.size - 1) {
                val start = Feature.fromGeometry(coords[i])
                val stop = Feature.fromGeometry(coords[i + 1])
                val startPoint = start.geometry() as Point
                start.addNumberProperty(DIST_KEY, TurfMeasurement.distance(pt, startPoint, "kilometers"))
                val stopPoint = stop.geometry() as Point
                stop.addNumberProperty(DIST_KEY, TurfMeasurement.distance(pt, stopPoint, "kilometers"))

                val distStartPoint: Double = start.properties()!!.get(DIST_KEY).asDouble
                val distEndPoint: Double = stop.properties()!!.get(DIST_KEY).asDouble
                // The probe is sized by the farther endpoint so it can reach across the segment.
                // The intersection is computed on raw longitude/latitude as a plane.
                val lineDistance = max(distStartPoint, distEndPoint)
                val bearingHeading = TurfMeasurement.bearing(startPoint, stopPoint)
                val startRightPointBearing = Feature.fromGeometry(
                    TurfMeasurement.destination(
                        pt, lineDistance, bearingHeading + 90, "kilometers"
                    )
                )
                val startLeftPointBearing = Feature.fromGeometry(
                    TurfMeasurement.destination(
                        pt, lineDistance, bearingHeading - 90, "kilometers"
                    )
                )
                val startRightPoint = startRightPointBearing.geometry() as Point
                val startLeftPoint = startLeftPointBearing.geometry() as Point

                // This probe crosses the segment at the foot of the perpendicular from pt. It
                // gives null when that foot lies outside the segment.
                val intersect = lineIntersects(
                    startRightPoint.longitude(), startRightPoint.latitude(),
                    startLeftPoint.longitude(), startLeftPoint.latitude(),
                    startPoint.longitude(), startPoint.latitude(),
                    stopPoint.longitude(), stopPoint.latitude()
                )

                var intersectPosition: Feature? = null
                if (intersect != null) {
                    intersectPosition = Feature.fromGeometry(
                        Point.fromLngLat(
                            intersect.horizontalIntersection()!!,
                            intersect.verticalIntersection()!!
                        )
                    )
                    intersectPosition!!.addNumberProperty(
                        DIST_KEY,
                        TurfMeasurement.distance(pt, intersectPosition.geometry() as Point, "kilometers")
                    )
                }

                var bearingDifference: Double? = null
                if(bearing != null) {
                    // This folds the difference into -180..180, then takes its absolute value.
                    // Example: heading 170 and bearing -170 give 340, then -20, then 20.
                    bearingDifference = (bearingHeading - bearing) % 360
                    while(bearingDifference > 180) {
                        bearingDifference -= 360
                    }
                    while(bearingDifference < -180) {
                        bearingDifference += 360
                    }
                    bearingDifference = abs(bearingDifference)
                }
                // Comparisons are strict, so on equal distances the earlier segment index wins.
                for (pointFeature in arrayOf(start, stop, intersectPosition)) {
                    if (pointFeature != null) {
                        val distance: Double = pointFeature.getNumberProperty(DIST_KEY) as Double
                        if (distance < closest.getNumberProperty(DIST_KEY) as Double) {
                            closest = pointFeature
                            closest.addNumberProperty(INDEX_KEY, i)
                        }

                        if (bearingDifference != null && bearingDifference < 45) {
                            if (minMatchDistance == null || distance < minMatchDistance.getNumberProperty(DIST_KEY) as Double) {
                                minMatchDistance = pointFeature
                                minMatchDistance.addNumberProperty(INDEX_KEY, i)
                            }
                        }
                    }
                }
            }

            // Order of preference: a bearing match within 0.5 km, then any point within 0.05 km,
            // then a bearing match at any distance, then the nearest point.
            if(minMatchDistance != null && (minMatchDistance.getNumberProperty(DIST_KEY) as Double) < 0.5) {
                return coords.subList(minMatchDistance.getNumberProperty(INDEX_KEY) as Int, coords.size)
            }
            if((closest.getNumberProperty(DIST_KEY) as Double) < 0.05) {
                return coords.subList(closest.getNumberProperty(INDEX_KEY) as Int, coords.size)
            }
            if(minMatchDistance != null) {
                return coords.subList(minMatchDistance.getNumberProperty(INDEX_KEY) as Int, coords.size)
            }
            return coords.subList(closest.getNumberProperty(INDEX_KEY) as Int, coords.size)
        }
    }
}
