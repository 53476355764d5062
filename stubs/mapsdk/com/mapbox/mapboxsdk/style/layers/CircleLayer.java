// Stand-in for the map SDK's CircleLayer: a circle layer drawing the features of one source.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super("circle", layerId, sourceId);
    }
}
