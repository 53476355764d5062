/*
 * Builds a vertical bar whose text handle toggles a hidden column of buttons. The open flag drives
 * the toggle, and both animations fade the same column. Each animation cancels the other, so a
 * late close cannot hide a column that was just reopened.
 */
package eu.midetec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.midetec.android.R;

/**
 * A column of toggle buttons under a handle. Tapping the handle opens or closes the column with a
 * fade.
 */
public class JSDropdownBar extends LinearLayout {

    private static final long ANIMATION_DURATION = 200;

    private final LinearLayout buttonsLayout;
    /**
     * Set at the start of each animation, so a tap in the middle of a fade reverses it.
     */
    private boolean open;

    public JSDropdownBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        TextView handle = new TextView(context);
        handle.setBackgroundResource(R.drawable.mainscreen_dropdown);
        handle.setGravity(Gravity.CENTER);
        handle.setText("Layers");
        handle.setTextColor(getResources().getColor(R.color.jsText, null));
        handle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) {
                    animateClose();
                } else {
                    animateOpen();
                }
            }
        });
        addView(handle, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.map_button_size)));

        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(VERTICAL);
        // The column starts hidden, matching open being false.
        buttonsLayout.setVisibility(GONE);
        addView(buttonsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addButton(JSLockableButton button) {
        // Each added button gets the handle's height.
        buttonsLayout.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.map_button_size)));
    }

    private void animateOpen() {
        open = true;
        // Cancelling also drops a pending close's end action, which would otherwise set the column
        // GONE after it reopens.
        buttonsLayout.animate().cancel();
        // Alpha goes to 0 before the column is shown, so it fades in rather than appearing at full
        // opacity.
        buttonsLayout.setAlpha(0f);
        buttonsLayout.setVisibility(VISIBLE);
        buttonsLayout.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    public void animateClose() {
        open = false;
        buttonsLayout.animate().cancel();
        // Visibility changes only when the fade ends, so the buttons stay visible while they fade
        // out.
        buttonsLayout.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                buttonsLayout.setVisibility(GONE);
            }
        }).start();
    }
}
