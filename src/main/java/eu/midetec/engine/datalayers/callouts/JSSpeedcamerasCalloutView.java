/*
 * Shows a speed camera's "name" and "description" in the shared base callout template. Both text
 * views have their line limits lifted so long texts wrap in full, and the getters read back the
 * displayed text.
 */
package eu.midetec.engine.datalayers.callouts;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.geojson.Feature;

import eu.midetec.engine.R;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.JSCalloutDelegate;
import eu.midetec.engine.utils.JsonUtils;

public class JSSpeedcamerasCalloutView extends JSCallout
{
    // Outlets

    protected TextView title;
    protected TextView subtitle;

    // Constructors

    public JSSpeedcamerasCalloutView(Context context, Feature feature, JSCalloutDelegate delegate)
    {
        super(context, feature, delegate);
    }

    // Callout lifecycle

    @Override
    public void initViews()
    {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.template_basecallout, this);

        this.title = (TextView)findViewById(R.id.basecallout_title);
        // Integer.MAX_VALUE removes any max-lines cap the template sets, so the title and subtitle
        // grow to fit every line.
        this.title.setMaxLines(Integer.MAX_VALUE);
        this.subtitle = findViewById(R.id.basecallout_subtitle);
        this.subtitle.setMaxLines(Integer.MAX_VALUE);

        super.initViews();
    }

    @Override
    public void updateViews()
    {
        String title = JsonUtils.getString(this.featureProperties, "name");
        String subtitle = JsonUtils.getString(this.featureProperties, "description");

        // Set properties

        this.title.setText(title);

        // An empty description leaves the subtitle text untouched and makes the view INVISIBLE,
        // which hides it but keeps its space in the layout. A non-empty description is set without
        // any change to visibility.
        if(!subtitle.isEmpty())
            this.subtitle.setText(subtitle);
        else
            this.subtitle.setVisibility(INVISIBLE);
    }

    // Properties

    public String getTitle()
    {
        // Returns what is on screen, that is the "name" text set by updateViews, not the property
        // itself.
        return title.getText().toString();
    }

    public String getSubtitle()
    {
        return subtitle.getText().toString();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int parentWidth = ((ViewGroup)getParent()).getWidth();
        int parentHeight = ((ViewGroup)getParent()).getHeight();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
    }
}
