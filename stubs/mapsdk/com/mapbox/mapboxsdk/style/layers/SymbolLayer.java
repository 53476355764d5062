// Stand-in for the map SDK's SymbolLayer: a symbol layer drawing the features of one source.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super("symbol", layerId, sourceId);
    }
}
