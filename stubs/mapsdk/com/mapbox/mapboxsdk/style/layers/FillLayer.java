// Stand-in for the map SDK's FillLayer: a fill layer drawing the features of one source.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super("fill", layerId, sourceId);
    }
}
