// Stand-in for the navigation SDK UI: a plain button that brings the camera back to the user's position.
package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RecenterButton extends Button {
    public RecenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Recenter");
        }
    }
}
