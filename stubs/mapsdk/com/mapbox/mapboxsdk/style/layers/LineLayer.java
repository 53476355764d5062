// Stand-in for the map SDK's LineLayer: a line layer drawing the features of one source.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super("line", layerId, sourceId);
    }
}
