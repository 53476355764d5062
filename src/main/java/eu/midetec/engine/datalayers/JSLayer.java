/*
 * Abstract base for a map data layer that tracks whether it should be visible and rebuilds itself
 * whenever the map style changes. Subclasses create sources and layers and extend show and hide;
 * after a style change the rebuild runs on the main thread and then reapplies the stored
 * visibility.
 */
package eu.midetec.engine.datalayers;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.styles.JSStyleManager;

/**
 * Holds information about map layers
 */
public abstract class JSLayer implements JSStyleManager.OnStyleChangedDelegate {

    protected Boolean isShown;
    protected MapboxMap mapboxMap;
    protected String hashCode;

    protected JSLayer(MapboxMap map) {
        mapboxMap = map;
        hashCode = Integer.toHexString(System.identityHashCode(this));
        isShown = false;
    }

    /**
     * Should be called after initialising layer and should include all functions
     * and other things required to display layer
     */
    public abstract void create();

    public abstract void createSources();

    public abstract void createLayers();

    public abstract boolean onMapClicked(LatLng tapPoint);

    public abstract void emptyMapPlaceClicked();

    public void show() {
        isShown = true;
    }

    public void hide() {
        isShown = false;
    }

    /**
     * Calls show or hide again from the stored flag, so subclass overrides put visibility back
     * after sources and layers are recreated.
     */
    public void showIfNeeded() {
        if (isShown) {
            show();
        } else {
            hide();
        }
    }

    public Boolean isShown() {
        return isShown;
    }

    @Override
    public void onStyleChanged(JSStyle style, String caller) {
        // Posted to the main looper so the rebuild runs on the UI thread whatever thread delivers
        // the style change; sources are created before the layers that read from them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                createSources();
                createLayers();
                showIfNeeded();
            }
        });
    }
}
