package eu.midetec.android.offline;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.midetec.android.R;
import eu.midetec.android.subscription.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapsActivity extends FragmentActivity
{
    /**
     * Read directly by updateRegionViews, which needs it to be non-null.
     */
    OfflineMapsService service;
    private CheckBox offlineModeBox;
    /**
     * Kept in a field so the same connection object can be passed to unbindService.
     */
    private ServiceConnection serviceConnection = new RegionServiceConnection(this);
    /**
     * Set as soon as the bind is requested; onDestroy checks it before unbinding.
     */
    private boolean bound;
    /**
     * Removed from LocalBroadcastManager in onDestroy.
     */
    BroadcastReceiver regionsReceiver = new RegionsReceiver(this);

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_maps);

        // With a subscription the "unavailable" view is hidden and "loading" stays; without one
        // "loading" is hidden instead.
        if (SubscriptionManager.getInstance(this).isAvailable()) {
            findViewById(R.id.unavailable).setVisibility(View.GONE);
        } else {
            findViewById(R.id.loading).setVisibility(View.GONE);
        }

        // service stays null until the connection callback sets it. onDestroy unbinds whenever the
        // bind was requested.
        bindService(new Intent(this, OfflineMapsService.class), serviceConnection, BIND_AUTO_CREATE);
        bound = true;
        loadRegions();

        // Saved state
        SharedPreferences prefs = getSharedPreferences("offline_maps", MODE_PRIVATE);
        offlineModeBox = (CheckBox)findViewById(R.id.offline_mode);
        // Defaults to unchecked when nothing has been saved.
        offlineModeBox.setChecked(prefs.getBoolean("offline_mode", false));

        if (Build.VERSION.SDK_INT >= 14) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override protected void onDestroy()
    {
        // The receiver is removed before the service binding is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(regionsReceiver);

        if (bound) {
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, including up/home, navigates back and is reported as handled.
        onBackPressed();
        return true;
    }

    public void onRegionClick(View view)
    {
        // Start or stop downloading the selected region
        startService(new Intent("ACTION_DOWNLOAD", Uri.parse("region://" + view.getTag()), this, OfflineMapsService.class));
    }

    public void onOfflineModeClick(View view)
    {
        // Remember offline mode state in preferences
        offlineModeBox.toggle();
        SharedPreferences prefs = getSharedPreferences("offline_maps", MODE_PRIVATE);
        SharedPreferences.Editor prefsE = prefs.edit();
        prefsE.putBoolean("offline_mode", offlineModeBox.isChecked());
        prefsE.commit();
    }

    public void onClearCacheClick(View view)
    {
        // Shown as a support fragment tagged "confirm".
        new ClearCacheDialog(this).show(getSupportFragmentManager(), "confirm");
    }

    // Show the service's regions, fetching them in background first if they are not known yet
    static void updateRegionViews(OfflineMapsActivity activity)
    {
        // Static and reading the service field directly, so it must be called only after the
        // service is set.
        OfflineMapsService service = activity.service;
        List regions;

        // A null list means regions are not known yet: a fetch thread starts and no rows change on
        // this call.
        if (service.regions == null) {
            new Thread(new RegionsFetcher(service)).start();
            regions = null;
        } else {
            // Copying gives the loop below a fixed snapshot even if the service's list changes
            // meanwhile.
            regions = new ArrayList(service.regions);
        }

        if (regions != null) {
            if (regions.size() > 0) {
                activity.findViewById(R.id.loading).setVisibility(View.GONE);
                activity.findViewById(R.id.description).setVisibility(View.VISIBLE);
                ViewGroup group = (ViewGroup)activity.findViewById(R.id.regions);
                int i = 0;

                for (Region region : (List<Region>)regions) {
                    // Region rows follow the first three children of the group
                    View row = group.getChildAt(i + 3);

                    if (row == null) {
                        row = LayoutInflater.from(activity).inflate(R.layout.row_offline_map_region, group, false);
                        row.setTag(Integer.valueOf(i));
                        group.addView(row);
                    }

                    ((TextView)row.findViewById(R.id.name)).setText(region.name);

                    // Progress -1 means no download is running, so the downloaded flag chooses the
                    // text; otherwise, for example, progress 42 shows the downloading text
                    // followed by ": 42%".
                    if (region.progress == -1) {
                        ((TextView)row.findViewById(R.id.state))
                                .setText(region.downloaded ? R.string.offline_maps_map_downloaded
                                : R.string.offline_maps_map_available);
                    } else {
                        ((TextView)row.findViewById(R.id.state))
                                .setText(activity.getString(R.string.offline_maps_map_downloading) + ": " + region.progress + "%");
                    }

                    // Identity check against the last list element; only that row hides its
                    // divider.
                    if (regions.get(regions.size() - 1) == region) {
                        row.findViewById(R.id.divider).setVisibility(View.GONE);
                    }

                    i++;
                }
            } else {
                activity.findViewById(R.id.regions);
            }
        }
    }

    final void loadRegions()
    {
        // Called once from onCreate to start LoadRegionsTask with this activity.
        new LoadRegionsTask(this).execute();
    }

}
