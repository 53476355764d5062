/*
 * Builds one optional map overlay from a JSON description holding its name, line and point source
 * URLs, color, widths, dash length and edition flags, and later switches its line and circle
 * layers on or off. The constructor only reads JSON, so lineLayer and pointLayer must be assigned
 * from outside before updateVisibility is called. Visibility combines this layer's own visible
 * flag with a global overlay switch and the current zoom.
 */
package eu.midetec.engine.styles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

public class JSExtraLayer {
    private String name;
    private String lineUrl;
    private String pointUrl;
    private String color;
    private float lineWidth;
    private float dashLength;
    private float pointRadius;
    private boolean paidVersion;
    private boolean dpdVersion;
    /**
     * Starts false in the constructor, so the overlay stays hidden until something sets it.
     */
    public boolean visible;

    public LineLayer lineLayer;
    public CircleLayer pointLayer;

    /**
     * Keys name, urls.line, urls.points, color, lineWidth, pointRadius and paidVersion are
     * required: a missing one makes get return null and the chained call throw. dpdVersion
     * defaults to false and dashLength to 0 when absent.
     */
    public JSExtraLayer(JsonObject obj) {
        this.name = obj.get("name").getAsString();
        this.lineUrl = obj.get("urls").getAsJsonObject().get("line").getAsString();
        this.pointUrl = obj.get("urls").getAsJsonObject().get("points").getAsString();
        this.color = obj.get("color").getAsString();
        this.lineWidth = obj.get("lineWidth").getAsFloat();
        this.pointRadius = obj.get("pointRadius").getAsFloat();
        this.paidVersion = obj.get("paidVersion").getAsBoolean();
        this.visible = false;
        JsonElement dpd = obj.get("dpdVersion");
        this.dpdVersion = (dpd != null && dpd.getAsBoolean());
        JsonElement dashLength = obj.get("dashLength");
        this.dashLength = (dashLength != null ? dashLength.getAsFloat() : 0f);
    }

    public void updateVisibility(double zoom, boolean showOverlays) {
        boolean showLayers = visible && showOverlays;
        lineLayer.setProperties(showLayers ? PropertyFactory.visibility(Property.VISIBLE) : PropertyFactory.visibility(Property.NONE));
        // Points appear only when zoom is strictly above 7, so at zoom 7.0 the line shows without
        // its points and at 7.5 both show.
        if (showLayers && zoom > 7d) {
            pointLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
        } else {
            pointLayer.setProperties(PropertyFactory.visibility(Property.NONE));
        }
    }

    public String getName() {
        return name;
    }

    public String getLineUrl() {
        return lineUrl;
    }

    public String getPointUrl() {
        return pointUrl;
    }

    public String getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public Float[] getDashLength() {
        // A length of 0 or less means a solid line and yields null; a length of 4 yields {4, 4}.
        return dashLength <= 0 ? null : new Float[] {dashLength, dashLength};
    }

    public float getPointRadius() {
        return pointRadius;
    }

    public boolean isPaidVersion() {
        return paidVersion;
    }

    public boolean isDpdVersion() {
        return dpdVersion;
    }
}
