/*
 * Callbacks that a search callout sends for its navigate, remove, more and corrections controls.
 */
package eu.midetec.engine.datalayers.callouts;

import com.mapbox.geojson.Feature;

import eu.midetec.engine.datalayers.JSCalloutDelegate;

public interface JSSearchCalloutDelegate extends JSCalloutDelegate
{
    void onNavigateClicked(JSSearchCalloutView callout);
    void onRemoveClicked(JSSearchCalloutView callout);
    void onMoreClicked(JSSearchCalloutView callout);
    void onCorrectionsClicked(JSSearchCalloutView callout, Feature feature);
}
