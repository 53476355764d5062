/*
 * Shows a search-result callout with a subtitle, a routing button and more, remove and corrections
 * controls. initViews inflates the search template, binds the views and forwards each click to the
 * JSSearchCalloutDelegate given to the constructor. updateViews sets the texts and adjusts the
 * layout from the "subtitle" and "route_unavalibe" feature properties.
 */
package eu.midetec.engine.datalayers.callouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.geojson.Feature;

import eu.midetec.engine.R;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.utils.JsonUtils;

public class JSSearchCalloutView extends JSCallout
{
    private boolean isDpdUser;
    /**
     * Stored with the search-specific type so the four click callbacks can be called without a
     * cast. A null delegate turns every click into a no-op.
     */
    private JSSearchCalloutDelegate delegate;

    // Outlets

    protected TextView subtitle;
    protected ImageView moreImage;
    protected ImageView removeImage;
    protected TextView navigateButton;
    protected ImageView correctionsButton;

    // Constructors

    public JSSearchCalloutView(Context context, Feature feature, boolean isDpdUser, JSSearchCalloutDelegate delegate)
    {
        super(context, feature, delegate);

        this.isDpdUser = isDpdUser;
        this.delegate = delegate;
    }

    // Callout lifecycle

    @Override
    public void initViews()
    {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.template_searchcallout, this);

        this.subtitle = findViewById(R.id.searchcallout_subtitle);
        this.moreImage = findViewById(R.id.searchcallout_more);
        this.removeImage = findViewById(R.id.searchcallout_remove);
        this.navigateButton = findViewById(R.id.searchcallout_navigate);
        this.correctionsButton = findViewById(R.id.searchcallout_corrections);

        // More image action

        this.moreImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(delegate != null)
                    delegate.onMoreClicked(JSSearchCalloutView.this);
            }
        });

        // Remove image action

        this.removeImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(delegate != null)
                    delegate.onRemoveClicked(JSSearchCalloutView.this);
            }
        });

        // Navigate button action

        this.navigateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(delegate != null)
                    delegate.onNavigateClicked(JSSearchCalloutView.this);
            }
        });

        // Corrections action

        this.correctionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Like the other listeners, this checks for null first, then passes the callout's
                // feature along with the view.
                if(delegate != null)
                    delegate.onCorrectionsClicked(JSSearchCalloutView.this, feature);
            }
        });

        super.initViews();
    }

    @Override
    public void updateViews()
    {
        updateFeatureProperties();

        String subtitle = JsonUtils.getString(this.featureProperties, "subtitle");
        // When this flag is true, the navigate button is set GONE at the end of the method and
        // takes no space.
        boolean routeUnavailable = JsonUtils.getBoolean(this.featureProperties, "route_unavalibe");

        // Set strings

        this.subtitle.setText(subtitle);
        // The button label always comes from the localizer, never from the feature.
        this.navigateButton.setText(JSLocalizer.L("search_beginRouting"));

        // Padding for remove button

        this.removeImage.setPadding(0, 0, 0, 0);

        // Subtitle height

        if(subtitle.isEmpty())
        {
            // An empty subtitle collapses its view to zero height; a non-empty one sets the height
            // back to WRAP_CONTENT.
            this.subtitle.getLayoutParams().height = 0;
            // The 5dp bottom padding is added only here. The unconditional reset to zero just
            // above stops it from carrying over to a later update that has a subtitle.
            this.removeImage.setPadding(0, 0, 0, ContextUtils.calculatePixelsForDP(getContext(), 5));
        }
        else
            this.subtitle.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Route unavailable

        this.navigateButton.setVisibility(routeUnavailable ? GONE : VISIBLE);
    }

    // Public methods

    public String getSubtitle()
    {
        // Reads the property rather than the TextView, so the result does not depend on
        // updateViews having run.
        return JsonUtils.getString(this.featureProperties, "subtitle");
    }
}
