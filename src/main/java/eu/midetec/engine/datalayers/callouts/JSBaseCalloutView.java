/*
 * Shows a two-line callout for a map feature. initViews inflates the shared base template and
 * binds the title and subtitle views. updateViews then fills those views from the feature's
 * "title" and "subtitle" properties, and the getters read back what is currently on screen.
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

public class JSBaseCalloutView extends JSCallout
{
    // Outlets

    protected TextView title;
    protected TextView subtitle;

    // Constructors

    public JSBaseCalloutView(Context context, Feature feature, JSCalloutDelegate delegate)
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
        this.subtitle = findViewById(R.id.basecallout_subtitle);

        super.initViews();
    }

    @Override
    public void updateViews()
    {
        String title = JsonUtils.getString(this.featureProperties, "title");
        String subtitle = JsonUtils.getString(this.featureProperties, "subtitle");

        // Set properties

        this.title.setText(title);
        // An empty subtitle falls back to the title, so a feature with title "Harbour" and no
        // subtitle shows "Harbour" on both lines.
        this.subtitle.setText(subtitle.isEmpty() ? title : subtitle);
    }

    // Properties

    public String getTitle()
    {
        // Returns the text on the view rather than the property, so it reflects whatever
        // updateViews last set, including the title fallback in the subtitle.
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
