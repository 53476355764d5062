/*
 * Adds a traffic toggle and a speed-camera toggle to a dropdown bar and ties them to two map data
 * layers. A tap flips a stored boolean preference and then shows or hides the matching layer.
 * Visibility callbacks from the layers set each button's state, so the buttons follow the layers
 * rather than the taps directly. Premium changes lock or unlock both buttons on the main thread.
 */
package eu.midetec.android.datalayers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.android.views.JSDropdownBar;
import eu.midetec.android.views.JSLockableButton;
import eu.midetec.engine.datalayers.JSLayerManager;
import eu.midetec.engine.datalayers.layers.JSBaseObjectLayer;

import timber.log.Timber;

public class JSBMDataLayerDropdownController implements JSBMUserTypeManager.OnPremiumChangedDelegate {
    private JSLockableButton buttonTraffic;
    private JSLockableButton buttonSpeedcameras;
    private JSLayerManager layerManager;
    private JSDropdownBar dropdownView;
    private JSBMUserPreferences preferences;


    public JSBMDataLayerDropdownController(JSDropdownBar dropdownView, JSLayerManager layerManager) {
        this.dropdownView = dropdownView;
        this.layerManager = layerManager;
        preferences = JSBMResourceManager.sharedInstance().getUserPreferences();
        Context context = dropdownView.getContext();

        // Each button gets two states: state 0 is the plain white icon, and state 1 is the same
        // icon tinted with jsActiveColor. The visibility callbacks select state 1 when the layer
        // is visible.
        buttonTraffic = new JSLockableButton(context);
        buttonTraffic.unlock();
        buttonTraffic.addState(AppCompatResources.getDrawable(context,R.drawable.mainscreen_traffic_jam_white));
        buttonTraffic.addState(AppCompatResources.getDrawable(context, R.drawable.mainscreen_traffic_jam_white), context.getResources().getColor(R.color.jsActiveColor));
        buttonTraffic.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default here must match the one in showTrafficIfNeeded. For example, with no
                // stored value this reads false, toggle becomes true, it is stored and pushed, and
                // the traffic layer is shown.
                boolean toggle = !preferences.getBoolean("layer_traffic", false);
                preferences.put("layer_traffic", toggle).push();
                showTrafficIfNeeded();
            }
        });
        dropdownView.addButton(buttonTraffic);

        buttonSpeedcameras = new JSLockableButton(context);
        buttonSpeedcameras.unlock();
        buttonSpeedcameras.addState(AppCompatResources.getDrawable(context, R.drawable.mainscreen_traffic_radar_white));
        buttonSpeedcameras.addState(AppCompatResources.getDrawable(context, R.drawable.mainscreen_traffic_radar_white), context.getResources().getColor(R.color.jsActiveColor));
        buttonSpeedcameras.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speed cameras default to true, unlike traffic, so the first tap stores false and
                // hides the layer.
                boolean toggle = !preferences.getBoolean("layer_speedcameras", true);
                preferences.put("layer_speedcameras", toggle).push();
                showSpeedcamerasIfNeeded();
            }
        });
        dropdownView.addButton(buttonSpeedcameras);

        // If a layer is not registered under this name, no callback is added and its button never
        // changes state.
        JSBaseObjectLayer speedcamerasLayer =  this.layerManager.getBaseLayer("datalayers_speedcameras");
        if(speedcamerasLayer != null) {
            speedcamerasLayer.addOnLayerVisibilityChangedDelegate(new JSBaseObjectLayer.OnLayerVisibilityChangedDelegate() {
                @Override
                public void onLayerVisibilityChanged(JSBaseObjectLayer layer, boolean visible) {
                    if(visible) {
                        buttonSpeedcameras.setState(1);
                    }else{
                        buttonSpeedcameras.setState(0);
                    }
                }
            });
        }
        JSBaseObjectLayer trafficJamLayer =  this.layerManager.getBaseLayer("datalayers_traffic");
        if(trafficJamLayer != null) {
            trafficJamLayer.addOnLayerVisibilityChangedDelegate(new JSBaseObjectLayer.OnLayerVisibilityChangedDelegate() {
                @Override
                public void onLayerVisibilityChanged(JSBaseObjectLayer layer, boolean visible) {
                    if(visible) {
                        buttonTraffic.setState(1);
                    }else{
                        buttonTraffic.setState(0);
                    }
                }
            });
        }
    }

    /**
     * Reapplies both stored preferences to the layers; the constructor does not call this itself.
     */
    public void showIfNeeded() {
        Timber.e("sl SHOWIFNEEDED !!!");
        showSpeedcamerasIfNeeded();
        showTrafficIfNeeded();
    }

    public void showSpeedcamerasIfNeeded() {
        if(preferences.getBoolean("layer_speedcameras", true)) {
            layerManager.showLayer("datalayers_speedcameras");
        }else{
            layerManager.hideLayer("datalayers_speedcameras");
        }
    }

    public void showTrafficIfNeeded() {

        if(preferences.getBoolean("layer_traffic", false)) {
            layerManager.showLayer("datalayers_traffic");
        }else{
            layerManager.hideLayer("datalayers_traffic");
        }
    }

    /**
     * The UI work is posted to the main looper, so the result is the same whichever thread reports
     * the change.
     */
    @Override
    public void onPremiumChanged(final boolean premium) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Losing premium hides both layers whatever the preferences say, but it leaves the
                // preferences unchanged. When premium returns, showIfNeeded restores the choices
                // the user made earlier.
                if (!premium) {
                    buttonTraffic.lock();
                    buttonSpeedcameras.lock();
                    layerManager.hideLayer("datalayers_traffic");
                    layerManager.hideLayer("datalayers_speedcameras");
                    dropdownView.animateClose();
                } else {
                    buttonTraffic.unlock();
                    buttonSpeedcameras.unlock();
                    showIfNeeded();
                }
            }
        });
    }
}
