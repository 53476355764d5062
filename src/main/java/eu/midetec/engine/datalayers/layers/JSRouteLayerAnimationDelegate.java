/*
 * Callback contract with one method, onComplete, which receives a Feature.
 */
package eu.midetec.engine.datalayers.layers;

import com.mapbox.geojson.Feature;

public interface JSRouteLayerAnimationDelegate {
    void onComplete(Feature feature);
}
