// Stand-in for the map SDK's Style: keeps layers (bottom to top), sources and images of the loaded style.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps everything in memory: layers in a list from bottom to top, sources by id in insertion
 * order, and images by name.
 */
public class Style {
    private final String uri;
    private final List<Layer> layers = new ArrayList<>();
    private final LinkedHashMap<String, Source> sources = new LinkedHashMap<>();
    private final HashMap<String, Bitmap> images = new HashMap<>();
    boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public boolean removeSource(String id) {
        return sources.remove(id) != null;
    }

    public Layer getLayer(String id) {
        int index = indexOf(id);
        return index < 0 ? null : layers.get(index);
    }

    /** The layers from the bottom one to the top one. */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public void addLayer(Layer layer) {
        insert(layer, layers.size());
    }

    /** A missing or null sibling puts the layer on top, as for addLayer. */
    public void addLayerBelow(Layer layer, String below) {
        int index = below == null ? -1 : indexOf(below);
        insert(layer, index < 0 ? layers.size() : index);
    }

    public void addLayerAbove(Layer layer, String above) {
        int index = above == null ? -1 : indexOf(above);
        insert(layer, index < 0 ? layers.size() : index + 1);
    }

    public boolean removeLayer(String id) {
        int index = indexOf(id);
        if (index < 0) return false;
        layers.remove(index);
        return true;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    /** The style as JSON, written from the layers and sources it holds now. */
    public String getJson() {
        // Only the version, each source's type (geojson or vector) and each layer's id, type and
        // source are written, whereas the SDK returns the full style JSON with paint and layout
        // properties.
        JsonObject json = new JsonObject();
        json.addProperty("version", 8);
        JsonObject sourcesJson = new JsonObject();
        for (Source source : sources.values()) {
            JsonObject sourceJson = new JsonObject();
            sourceJson.addProperty("type", source instanceof GeoJsonSource ? "geojson" : "vector");
            sourcesJson.add(source.getId(), sourceJson);
        }
        json.add("sources", sourcesJson);
        JsonArray layersJson = new JsonArray();
        for (Layer layer : layers) {
            JsonObject layerJson = new JsonObject();
            layerJson.addProperty("id", layer.getId());
            layerJson.addProperty("type", layer.getType());
            if (layer.getSourceId() != null) layerJson.addProperty("source", layer.getSourceId());
            layersJson.add(layerJson);
        }
        json.add("layers", layersJson);
        return json.toString();
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    private void insert(Layer layer, int index) {
        if (indexOf(layer.getId()) >= 0) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
