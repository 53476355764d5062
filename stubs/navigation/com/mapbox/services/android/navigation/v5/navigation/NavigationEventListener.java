// Stand-in for the navigation SDK: told when navigation starts or stops running.
package com.mapbox.services.android.navigation.v5.navigation;

public interface NavigationEventListener {
    void onRunning(boolean running);
}
