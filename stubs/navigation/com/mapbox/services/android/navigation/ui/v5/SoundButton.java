// Stand-in for the navigation SDK UI: a plain sound button inside the instruction banner.
package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SoundButton extends Button {
    public SoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Sound");
        }
    }
}
