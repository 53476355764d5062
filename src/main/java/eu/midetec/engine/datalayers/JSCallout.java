/*
 * Abstract map callout view built around one GeoJSON feature: the constructor stores the feature
 * and delegate and reads the feature's properties and id, subclasses draw it in updateViews, and
 * clicks and layout passes are reported back to the delegate. Coordinates, cadastre data and
 * search text are set from outside and only stored here.
 */
package eu.midetec.engine.datalayers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import eu.midetec.engine.api.JSAPIReverseGeocodeCadastralItem;
import eu.midetec.engine.utils.JsonUtils;

public abstract class JSCallout extends RelativeLayout {

    protected JSCalloutDelegate delegate;
    protected Feature feature;
    protected JsonObject featureProperties;
    protected String identifier;
    protected LatLng coordinates;
    protected JSAPIReverseGeocodeCadastralItem cadastreInfo;
    protected String searchText;

    public JSCallout(Context context, Feature feature, JSCalloutDelegate delegate) {
        super(context);
        this.feature = feature;
        this.delegate = delegate;
        // This empty object is replaced straight away by updateFeatureProperties, which takes the
        // feature's own properties.
        featureProperties = new JsonObject();
        updateFeatureProperties();
        // Placeholder position (0, 0) until setCoordinates is called.
        coordinates = new LatLng(0, 0);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The constructor does not call this, so clicks reach the delegate only after initViews has
     * run; with a null delegate a click does nothing.
     */
    public void initViews() {

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.onCalloutClicked(JSCallout.this);
                }
            }
        });
    }

    /**
     * Rereads the properties object and the identifier from its "id" key; call again after the
     * feature's properties change.
     */
    public void updateFeatureProperties() {
        featureProperties = feature.properties();
        identifier = JsonUtils.getString(featureProperties, "id");
    }

    public abstract void updateViews();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass lays out the children first, so the delegate sees the callout's final
        // size and position.
        super.onLayout(changed, l, t, r, b);
        if (delegate != null) {
            delegate.onCalloutLayoutChange(this);
        }
    }

    public void setCadastreInfo(JSAPIReverseGeocodeCadastralItem cadastreInfo) {
        this.cadastreInfo = cadastreInfo;
    }

    public JSAPIReverseGeocodeCadastralItem getCadastreInfo() {
        return cadastreInfo;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public Feature getFeature() {
        return feature;
    }

    public JsonObject getFeatureProperties() {
        return featureProperties;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    public LatLng getCoordinates() {
        return coordinates;
    }
}
