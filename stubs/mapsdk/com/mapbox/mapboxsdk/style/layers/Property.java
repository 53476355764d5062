// Stand-in for the map SDK's Property: the constant values of layer properties.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Holds only a few of the SDK's constants, with matching values.
 */
public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
    public static final String CIRCLE_PITCH_ALIGNMENT_MAP = "map";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
    public static final String SYMBOL_PLACEMENT_LINE = "line";
    public static final String TEXT_ANCHOR_BOTTOM_LEFT = "bottom-left";

    private Property() {
    }
}
