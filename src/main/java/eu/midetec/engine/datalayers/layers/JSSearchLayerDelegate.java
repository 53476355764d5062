/*
 * Receives the four callout button actions that JSSearchLayer forwards, each with the callout view
 * whose feature is the current search result.
 */
package eu.midetec.engine.datalayers.layers;

import com.mapbox.geojson.Feature;

import eu.midetec.engine.datalayers.callouts.JSSearchCalloutView;

public interface JSSearchLayerDelegate {
    void onMoreClicked(JSSearchCalloutView calloutView);
    void onRemoveClicked(JSSearchCalloutView calloutView);
    void onNavigateClicked(JSSearchCalloutView calloutView);
    void onCorrectionsClicked(JSSearchCalloutView calloutView, Feature referenceFeature);
}
