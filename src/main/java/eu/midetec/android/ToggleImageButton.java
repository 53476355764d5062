/*
 * Image button that keeps a checked flag and swaps between two background drawables read from
 * styled attributes 0 (unchecked) and 1 (checked). It registers itself as its own click listener
 * and overrides setOnClickListener to store the caller's listener instead. A click goes to that
 * stored listener if one is set, and in that case the state does not toggle. Otherwise the click
 * toggles the state and reports it to the checked-change listener.
 */
package eu.midetec.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class ToggleImageButton extends ImageButton implements View.OnClickListener {

    boolean checked;

    private Drawable uncheckedDrawable;
    private Drawable checkedDrawable;

    private OnCheckedChangeListener onCheckedChangeListener;
    private OnClickListener clickListener;

    public ToggleImageButton(Context context) {
        this(context, null);
    }

    public ToggleImageButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ToggleImageButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        TypedArray a = context.obtainStyledAttributes(attributeSet, Styleables.ToggleImageButton);

        uncheckedDrawable = a.getDrawable(0);
        checkedDrawable = a.getDrawable(1);
        a.recycle();

        // Starts unchecked so the unchecked background is applied at once.
        setChecked(false);

        // Uses the base setter directly, because the override only stores the listener.
        super.setOnClickListener(this);
    }

    /**
     * Updates the background only; the checked-change listener is not called from here.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        if (isChecked) {
            setBackgroundDrawable(checkedDrawable);
        } else {
            setBackgroundDrawable(uncheckedDrawable);
        }
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public OnClickListener getOnClickListener() {
        return clickListener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * An external click listener takes over the click entirely, so neither the toggle nor the
     * checked-change callback happens.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(this);
        } else {
            setChecked(!checked);
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

}
