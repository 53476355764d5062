/*
 * Draws a fixed FeatureCollection on a Mapbox style through one GeoJSON source and four layers,
 * each filtered by geometry type: lines as lines, points as circles, and polygons as a fill plus a
 * separate outline. Construction sets the names of the two layers declared here and then calls
 * create(). Each create method reuses a layer the style already holds under its name rather than
 * adding a second one. Colour and opacity are kept in fields, so layers built later use the
 * current values, and setColor and setOpacity also apply them to layers that already exist.
 */
package eu.midetec.engine.datalayers.layers

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * The colour string is passed as given to every layer. The opacity defaults to 1 and is scaled
 * differently per layer.
 */
class JSGeometryLayer(
        mapView: MapView?, mapboxMap: MapboxMap?,
        private val featureCollection: FeatureCollection,
        private var color: String?, private var opacity: Float = 1f
) :
        JSBaseObjectLayer(mapView, mapboxMap) {
    /**
     * These stay null if the style was missing when the layers were built, and the setters and
     * hide/show skip them in that case.
     */
    private var circleLayer: CircleLayer? = null
    private var polygonStrokeLayer: LineLayer? = null
    private val polygonStrokeLayerName: String
    private val circleLayerName: String

    override fun createLayers() {
        createLineLayer()
        createCircleLayer()
        createPolygonLayer()
        createPolygonStrokeLayer()
    }

    private fun createLineLayer() {
        val style = mapboxMap.style ?: return

        // If the style already has a layer with this name, it is kept and reused, and no new layer
        // is added.
        lineLayer = style.getLayer(lineLayerName) as LineLayer?
        if (null != lineLayer) return

        lineLayer = LineLayer(lineLayerName, sourceName).apply {
            setProperties(
                lineColor(color),
                lineWidth(4f),
                lineOpacity(opacity))
            // LineString and MultiLineString only, so polygon outlines come from the separate
            // stroke layer and not from this one.
            setFilter(Expression.any(
                Expression.eq(Expression.geometryType(), "LineString"), 
                Expression.eq(Expression.geometryType(), "MultiLineString")
            ))
        }
        // Every layer is inserted below the same fixed layer id, so all four end up underneath
        // that layer.
        style.addLayerBelow(lineLayer!!, "apdz_v_1mlj")
    }

    private fun createCircleLayer() {
        val style = mapboxMap.style ?: return

        circleLayer = style.getLayer(circleLayerName) as CircleLayer?
        if (null != circleLayer) return

        circleLayer = CircleLayer(circleLayerName, sourceName).apply {
            // Circle fill is drawn at half the opacity and the stroke at full opacity. With
            // opacity 0.8 the fill is 0.4 and the stroke is 0.8.
            setProperties(
                circleStrokeColor(color),
                circleColor(color),
                circleStrokeOpacity(opacity),
                circleOpacity(opacity / 2),
                circleRadius(5f),
                circleStrokeWidth(3f))
            setFilter(Expression.any(
                Expression.eq(Expression.geometryType(), "Point"),
                Expression.eq(Expression.geometryType(), "MultiPoint")
            ))
        }
        style.addLayerBelow(circleLayer!!, "apdz_v_1mlj")
    }

    private fun createPolygonLayer() {
        val style = mapboxMap.style ?: return

        polygonLayer = style.getLayer(polygonLayerName) as FillLayer?
        if (null != polygonLayer) return

        polygonLayer = FillLayer(polygonLayerName, sourceName).apply {
            // The polygon fill is drawn at a third of the opacity. With opacity 0.9 the fill is
            // 0.3, while the outline stays at 0.9.
            setProperties(
                fillOpacity(opacity / 3),
                fillColor(color))
            setFilter(Expression.any(
                Expression.eq(Expression.geometryType(), "Polygon"),
                Expression.eq(Expression.geometryType(), "MultiPolygon")
            ))
        }
        style.addLayerBelow(polygonLayer!!, "apdz_v_1mlj")
    }

    private fun createPolygonStrokeLayer() {
        val style = mapboxMap.style ?: return
        
        polygonStrokeLayer = style.getLayer(polygonStrokeLayerName) as LineLayer?
        if (null != polygonStrokeLayer) return

        // Uses the same colour, width and opacity as the line layer, but is filtered to polygon
        // geometries, so it draws their outlines above the fill.
        polygonStrokeLayer = LineLayer(polygonStrokeLayerName, sourceName).apply {
            setProperties(
                lineColor(color),
                lineWidth(4f),
                lineOpacity(opacity))
            setFilter(Expression.any(
                Expression.eq(Expression.geometryType(), "Polygon"),
                Expression.eq(Expression.geometryType(), "MultiPolygon")
            ))
        }
        style.addLayerBelow(polygonStrokeLayer!!, "apdz_v_1mlj")
    }

    override fun createSources() {
        val style = mapboxMap.style ?: return
        val source = style.getSource(sourceName) as GeoJsonSource?
        if (null == source) {
            val geoJsonOptions = GeoJsonOptions()
            // A tolerance of 0 turns off geometry simplification, so shapes are drawn with all
            // their vertices at every zoom.
            geoJsonOptions.withTolerance(0.0f)
            style.addSource(GeoJsonSource(sourceName, featureCollection, geoJsonOptions))
        } else {
            // An existing source is given the same collection again, without being added a second
            // time.
            source.setGeoJson(featureCollection)
        }
    }

    fun remove() {
        val style = mapboxMap.style ?: return
        // The layers are removed before the source, because a style does not remove a source that
        // its layers still use.
        style.removeLayer(lineLayerName)
        style.removeLayer(circleLayerName)
        style.removeLayer(polygonLayerName)
        style.removeLayer(polygonStrokeLayerName)
        style.removeSource(sourceName)
    }

    fun setColor(color: String) {
        // The field is updated first, so layers created later pick up the new colour too.
        this.color = color
        lineLayer?.setProperties(lineColor(color))
        polygonLayer?.setProperties(fillColor(color))
        polygonStrokeLayer?.setProperties(lineColor(color))
        circleLayer?.setProperties(circleStrokeColor(color), circleColor(color))
    }

    fun setOpacity(opacity: Float) {
        this.opacity = opacity
        lineLayer?.setProperties(lineOpacity(opacity))
        polygonLayer?.setProperties(fillOpacity(opacity / 3))
        polygonStrokeLayer?.setProperties(lineOpacity(opacity))
        circleLayer?.setProperties(circleOpacity(opacity / 2), circleStrokeOpacity(opacity))
    }

    override fun hide() {
        // Only the two layers declared in this class are changed here.
        polygonStrokeLayer?.setProperties(visibility("none"))
        circleLayer?.setProperties(visibility("none"))
        super.hide()
    }

    override fun show() {
        polygonStrokeLayer?.setProperties(visibility("visible"))
        circleLayer?.setProperties(visibility("visible"))
        super.show()
    }

    companion object {
        const val KEY_LABEL_FIELD = "label" // text to display in the label
        const val BASE_POLYGONLAYER2 = "js-polygonlayer2-"
        const val BASE_CIRCLELAYER = "js-circlelayer-"
    }

    init {
        // Both names are set before create() runs, since the create and remove methods look layers
        // up by these names.
        polygonStrokeLayerName = BASE_POLYGONLAYER2 + hashCode
        circleLayerName = BASE_CIRCLELAYER + hashCode
        create()
    }
}
