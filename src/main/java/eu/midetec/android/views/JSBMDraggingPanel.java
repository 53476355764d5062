package eu.midetec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The main screen's panel for a dragged map point: its coordinates and the actions on it, as laid
 * out in activity_main.
 */
public class JSBMDraggingPanel extends LinearLayout {

    public JSBMDraggingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
