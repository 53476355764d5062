// Stand-in for the map SDK's GeoJsonSource: keeps the features it was given; a file: URI is read.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GeoJsonSource extends Source {
    private URI uri;
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, URI uri, GeoJsonOptions options) {
        super(id);
        setUri(uri);
    }

    public synchronized void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection == null ? null : featureCollection.features();
        features = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Remote data is not fetched by this stand-in (it draws nothing); local files are loaded.
     */
    public void setUri(URI uri) {
        this.uri = uri;
        features = new ArrayList<>();
        if (uri != null && "file".equals(uri.getScheme())) {
            try {
                setGeoJson(FeatureCollection.fromJson(new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8)));
            } catch (IOException | RuntimeException e) {
                Timber.e(e);
            }
        }
    }

    public URI getUri() {
        return uri;
    }

    /** The features currently held, in the order given. */
    public synchronized List<Feature> getFeatures() {
        return new ArrayList<>(features);
    }
}
