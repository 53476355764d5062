/*
 * Shows one stop of a route as a callout. updateViews rebuilds a JSRoute.Leg from the feature's
 * "routestop_json" object and derives a numbered title, a localized time-and-distance subtitle and
 * the add/remove icon from it, all governed by the "routestop_hideinfo" flag. Clicks on the more
 * and remove images are passed to every delegate in the matching list, and callers manage those
 * lists through the add/remove methods. The constructor creates the lists, while initViews
 * attaches the click listeners.
 */
package eu.midetec.engine.datalayers.callouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;

import eu.midetec.engine.R;
import eu.midetec.engine.api.JSAPIRouteItem;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.JSCalloutDelegate;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.utils.JsonUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSRouteStopCalloutView extends JSCallout
{
    // Outlets

    protected TextView title;
    protected TextView subtitle;
    protected ImageView moreImage;
    protected ImageView removeImage;

    // Variables

    public CopyOnWriteArrayList<OnMoreClickedDelegate> onMoreClickedDelegates;
    public CopyOnWriteArrayList<OnRemoveClickedDelegate> onRemoveClickedDelegates;

    // Nested types

    public interface OnMoreClickedDelegate
    {
        void onMoreClicked(JSRouteStopCalloutView view);
    }

    public interface OnRemoveClickedDelegate
    {
        void onRemoveClicked(JSRouteStopCalloutView view);
    }

    // Constructors

    public JSRouteStopCalloutView(Context context, Feature feature, JSCalloutDelegate delegate)
    {
        super(context, feature, delegate);

        // Initial properties

        this.delegate = delegate;
        // Both delegate lists are copy-on-write, so a delegate may add or remove listeners from
        // inside its own callback: the click loops iterate over a snapshot and cannot hit a
        // ConcurrentModificationException.
        this.onMoreClickedDelegates = new CopyOnWriteArrayList<>();
        this.onRemoveClickedDelegates = new CopyOnWriteArrayList<>();
    }

    // Callout lifecycle

    @Override
    public void initViews()
    {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.template_routestopcallout, this);

        this.title = (TextView)findViewById(R.id.routestopcallout_title);
        this.subtitle = findViewById(R.id.routestopcallout_subtitle);
        this.moreImage = (ImageView)findViewById(R.id.routestopcallout_more);
        this.removeImage = (ImageView)findViewById(R.id.routestopcallout_rightimage);

        // More image action

        this.moreImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each registered delegate is called in list order with this callout as the
                // argument.
                for(OnMoreClickedDelegate delegate : onMoreClickedDelegates)
                    delegate.onMoreClicked(JSRouteStopCalloutView.this);
            }
        });

        // Remove image action

        this.removeImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                for(OnRemoveClickedDelegate delegate : onRemoveClickedDelegates)
                    delegate.onRemoveClicked(JSRouteStopCalloutView.this);
            }
        });

        super.initViews();
    }

    @Override
    public void updateViews()
    {
        updateFeatureProperties();

        JsonObject routeStopProperties = JsonUtils.getJsonObject(this.featureProperties, "routestop_json");
        boolean hideInfo = JsonUtils.getBoolean(this.featureProperties, "routestop_hideinfo");
        // The leg is parsed from the "routestop_json" object. A current-location leg is titled
        // with the localized "route_currentLocation" label instead of its own name.
        JSRoute.Leg leg = new JSRoute.Leg(routeStopProperties);

        // Set title and subtitle

        String title = leg.isCurrentLocation() ? JSLocalizer.L("route_currentLocation") : leg.name;

        // includedSequence is zero-based and -1 means no position, so a leg with includedSequence
        // 2 gets the title "(3) Name". With hideInfo no number is added.
        if(leg.includedSequence != -1 && !hideInfo)
            title = "(" + (leg.includedSequence + 1) + ") " + title;

        String subtitle = "";

        if(!hideInfo)
        {
            // Each value is taken from the leg's per-path arrays at index selectedPath. A null or
            // empty array gives -1, which the checks below treat as unknown.
            int meters = leg.meters == null || leg.meters.length == 0 ? -1 : leg.meters[leg.selectedPath];
            int minutes = leg.minutes == null || leg.minutes.length == 0 ? -1 : leg.minutes[leg.selectedPath];
            int intermediateMeters = leg.totalMeters == null || leg.totalMeters.length == 0 ? -1 : leg.totalMeters[leg.selectedPath];
            int intermediateMinutes = leg.totalMinutes == null || leg.totalMinutes.length == 0 ? -1 : leg.totalMinutes[leg.selectedPath];

            // The first included stop shows only the localized "starts here" text, with no time or
            // distance.
            if(leg.includedSequence == 0)
                subtitle = JSLocalizer.L("route_waypoint_startsHere");
            else
            {
                // The no-info text appears only when both distance and time are -1. If just one of
                // them is -1, the formatting branch still runs with that -1.
                boolean hasNoInfo = meters == -1 && minutes == -1;

                if(leg.isNotIncluded)
                    subtitle = JSLocalizer.L("route_waypoint_notIncluded");
                else if(hasNoInfo)
                    subtitle = JSLocalizer.L("route_waypoint_noInfo");
                else
                {
                    // When the leg's values equal the total values, only one time-and-distance
                    // part is built. Otherwise the total part is formatted first and stored in
                    // subtitle.
                    boolean pathToNextWaypointIsTotalPathMeters = meters == intermediateMeters && minutes == intermediateMinutes;

                    if(!pathToNextWaypointIsTotalPathMeters)
                    {
                        // The km template is used when getInKilometers returns 1 or more. Below
                        // that, the metre template prints the raw metre count.
                        double kilometers = JSAPIRouteItem.getInKilometers(intermediateMeters);
                        String distance = kilometers >= 1 ? JSLocalizer.formatDecimal(JSLocalizer.L("route_distance_km"), kilometers) : String.format(Locale.US, JSLocalizer.L("route_distance_m"), intermediateMeters);
                        int hours = JSAPIRouteItem.getHoursPart(intermediateMinutes);
                        int minutesPart = JSAPIRouteItem.getMinutesPart(intermediateMinutes);
                        String timeAndDistance;

                        // With hours above zero and a nonzero minute part, both are shown; with a
                        // zero minute part, only hours. With no hours, only the minute template is
                        // used, so a zero time still prints it.
                        if(hours > 0)
                        {
                            if(minutesPart > 0)
                                timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_time_h&min"), hours, minutesPart);
                            else
                                timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_time_h"), hours);
                        }
                        else
                            timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_time_min"), minutesPart);

                        timeAndDistance = String.format(JSLocalizer.L("route_distance_time"), timeAndDistance, distance);

                        subtitle = timeAndDistance;
                    }

                    // The same distance and time formatting is applied to the leg's own meters and
                    // minutes at selectedPath.
                    double kilometers = JSAPIRouteItem.getInKilometers(meters);
                    String distance = kilometers >= 1 ? JSLocalizer.formatDecimal(JSLocalizer.L("route_distance_km"), kilometers) : String.format(Locale.US, JSLocalizer.L("route_distance_m"), meters);
                    int hours = JSAPIRouteItem.getHoursPart(minutes);
                    int minutesPart = JSAPIRouteItem.getMinutesPart(minutes);
                    String timeAndDistance;

                    if(hours > 0)
                    {
                        if(minutesPart > 0)
                            timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_time_h&min"), hours, minutesPart);
                        else
                            timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_time_h"), hours);
                    }
                    else
                        timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_time_min"), minutesPart);

                    timeAndDistance = String.format(Locale.US, JSLocalizer.L("route_distance_time"), timeAndDistance, distance);

                    // The plain snippet wraps only the leg part. "snippet2" puts the total part
                    // already held in subtitle first and the leg part second.
                    if(pathToNextWaypointIsTotalPathMeters)
                        subtitle = String.format(Locale.US, JSLocalizer.L("route_distance_time_snippet"), timeAndDistance);
                    else
                        subtitle = String.format(Locale.US, JSLocalizer.L("route_distance_time_snippet2"), subtitle, timeAndDistance);
                }
            }
        }

        this.title.setText(title);
        // With hideInfo the subtitle string is still empty here; the view is set GONE at the end
        // of the method, so it takes no layout space.
        this.subtitle.setText(subtitle);

        // Remove/add image

        if(leg.isCurrentLocation())
        {
            // Reached only for the current-location leg. With hideInfo the image becomes an empty
            // 15dp box; otherwise it is a 42dp icon showing add when the leg is not included and
            // remove when it is. Other legs always get the remove icon and keep their existing
            // layout params.
            if(hideInfo)
            {
                int size = ContextUtils.calculatePixelsForDP(getContext(), 15);

                this.removeImage.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                this.removeImage.setImageDrawable(null);
            }
            else
            {
                int size = ContextUtils.calculatePixelsForDP(getContext(), 42);

                this.removeImage.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                this.removeImage.setImageResource(leg.isNotIncluded ? R.drawable.ic_icon_add_izvelne_poicallout : R.drawable.ic_icon_remove_izvelne_poicallout);
            }
        }
        else
            this.removeImage.setImageResource(R.drawable.ic_icon_remove_izvelne_poicallout);

        // hideInfo

        this.subtitle.setVisibility(hideInfo ? GONE : VISIBLE);
    }

    // Public methods

    public void addOnMoreClickedDelegate(OnMoreClickedDelegate delegate)
    {
        // Null is ignored here, so this method never puts a null entry into the list that the
        // click loop walks.
        if(delegate == null)
            return;

        this.onMoreClickedDelegates.add(delegate);
    }

    public void removeOnMoreClickedDelegate(OnMoreClickedDelegate delegate)
    {
        this.onMoreClickedDelegates.remove(delegate);
    }

    public void removeOnMoreClickedDelegates()
    {
        // After clearing, a tap on the more image calls nothing.
        this.onMoreClickedDelegates.clear();
    }

    public void addOnRemoveClickedDelegate(OnRemoveClickedDelegate delegate)
    {
        this.onRemoveClickedDelegates.add(delegate);
    }

    public void removeOnRemoveClickedDelegate(OnRemoveClickedDelegate delegate)
    {
        this.onRemoveClickedDelegates.remove(delegate);
    }

    public void removeOnRemoveClickedDelegates()
    {
        this.onRemoveClickedDelegates.clear();
    }

    public int getWaypointSequence()
    {
        // Reads "routestop_sequence" straight from the feature properties; this is separate from
        // the leg's includedSequence used in the title.
        return JsonUtils.getInt(this.featureProperties, "routestop_sequence");
    }

    public boolean isWaypointCurrentLocation()
    {
        // Builds a fresh Leg from "routestop_json" on every call, the same way updateViews does,
        // so the answer follows the current featureProperties.
        JsonObject routeStopProperties = JsonUtils.getJsonObject(this.featureProperties, "routestop_json");
        JSRoute.Leg leg = new JSRoute.Leg(routeStopProperties);

        return leg.isCurrentLocation();
    }
}
