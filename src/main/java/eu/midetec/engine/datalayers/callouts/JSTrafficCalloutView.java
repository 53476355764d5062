/*
 * Shows traffic data as four stacked text rows: name, normal drive time, current drive time and
 * date. updateViews empties the content layout and turns the "normal_drive_time" and "drive_time"
 * second counts into localized minute/second strings. It then adds a new 12sp TextView in the
 * callout text colour for each row.
 */
package eu.midetec.engine.datalayers.callouts;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.geojson.Feature;

import eu.midetec.engine.R;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.JSCalloutDelegate;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.JsonUtils;
import eu.midetec.engine.utils.StringUtils;

import java.util.Locale;

public class JSTrafficCalloutView extends JSCallout
{
    // Outlets

    protected LinearLayout contentLayout;

    // Constructors

    public JSTrafficCalloutView(Context context, Feature feature, JSCalloutDelegate delegate)
    {
        super(context, feature, delegate);
    }

    // Callout lifecycle

    @Override
    public void initViews()
    {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.template_trafficcallout, this);

        this.contentLayout = findViewById(R.id.trafficcallout_content);

        super.initViews();
    }

    @Override
    public void updateViews()
    {
        // Clearing first stops repeated updateViews calls from stacking extra rows; each call
        // rebuilds all four rows.
        this.contentLayout.removeAllViews();

        String name = JsonUtils.getString(this.featureProperties, "name");
        int normalDriveTime = JsonUtils.getInt(this.featureProperties, "normal_drive_time");
        int driveTime = JsonUtils.getInt(this.featureProperties, "drive_time");
        String date = JsonUtils.getString(this.featureProperties, "date");

        // Integer division splits the seconds. For example, 125 gives 2 minutes and 5 seconds and
        // picks the "min&sec" template, and 120 picks the "min" template. 45 gives 0 minutes and
        // the "sec" template, and 0 gives the unknown text.
        int normalDriveTimeMinutes = normalDriveTime / 60;
        int normalDriveTimeSeconds = normalDriveTime - (normalDriveTimeMinutes * 60);
        String normalDriveTimeString = normalDriveTime != 0 ? (normalDriveTimeMinutes > 0 ? (normalDriveTimeSeconds > 0 ? String.format(Locale.US, JSLocalizer.L("traffic_drive_time_min&sec"), normalDriveTimeMinutes, normalDriveTimeSeconds) : String.format(Locale.US, JSLocalizer.L("traffic_drive_time_min"), normalDriveTimeMinutes)) : String.format(Locale.US, JSLocalizer.L("traffic_drive_time_sec"), normalDriveTimeSeconds)) : JSLocalizer.L("traffic_drive_time_unknown");

        int driveTimeMinutes = driveTime / 60;
        int driveTimeSeconds = driveTime - (driveTimeMinutes * 60);
        // The same split and template choice is applied to the current drive time.
        String driveTimeString = driveTime != 0 ? (driveTimeMinutes > 0 ? (driveTimeSeconds > 0 ? String.format(Locale.US, JSLocalizer.L("traffic_drive_time_min&sec"), driveTimeMinutes, driveTimeSeconds) : String.format(Locale.US, JSLocalizer.L("traffic_drive_time_min"), driveTimeMinutes)) : String.format(Locale.US, JSLocalizer.L("traffic_drive_time_sec"), driveTimeSeconds)) : JSLocalizer.L("traffic_drive_time_unknown");
        // One colour resource is read once and shared by all four rows.
        int textColor = getResources().getColor(R.color.trafficcallout_text);

        // Name

        TextView nameView = new TextView(getContext());
        nameView.setText(name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameView.setTextColor(textColor);
        this.contentLayout.addView(nameView);

        // Normal drive time

        TextView normalDriveTimeView = new TextView(getContext());
        // The localized template goes through StringUtils.parseiOSStringToAndroid before
        // String.format inserts the time string built above.
        normalDriveTimeView.setText(String.format(Locale.US, StringUtils.parseiOSStringToAndroid(JSLocalizer.L("traffic_normal_drive_time")), normalDriveTimeString));
        normalDriveTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        normalDriveTimeView.setTextColor(textColor);
        this.contentLayout.addView(normalDriveTimeView);

        // Drive time

        TextView driveTimeView = new TextView(getContext());
        driveTimeView.setText(String.format(Locale.US, StringUtils.parseiOSStringToAndroid(JSLocalizer.L("traffic_drive_time")), driveTimeString));
        driveTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        driveTimeView.setTextColor(textColor);
        this.contentLayout.addView(driveTimeView);

        // Date

        TextView dateView = new TextView(getContext());
        // The date is inserted as the raw "date" property string, with no parsing or reformatting.
        dateView.setText(String.format(Locale.US, StringUtils.parseiOSStringToAndroid(JSLocalizer.L("traffic_date")), date));
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        dateView.setTextColor(textColor);
        this.contentLayout.addView(dateView);
    }
}
