package eu.midetec.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Image button with indexed looks. Each state is a drawable, optionally tinted; setState shows one
 * of them. The button starts locked: it is dimmed and gives clicks to the listener from
 * setClickListener only after unlock.
 */
public class JSLockableButton extends ImageView {

    private final List<Drawable> states = new ArrayList<>();
    private boolean locked = true;
    private View.OnClickListener clickListener;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JSLockableButton(Context context) {
        this(context, null);
    }

    public JSLockableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0.5f);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setShadowLayer(4, 0, 0, Color.WHITE);
        labelPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locked && clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    public void lock() {
        locked = true;
        setAlpha(0.5f);
    }

    public void unlock() {
        locked = false;
        setAlpha(1f);
    }

    /**
     * The first state added is shown at once.
     */
    public void addState(Drawable drawable) {
        states.add(drawable);
        if (states.size() == 1) {
            setState(0);
        }
    }

    /**
     * Adds the drawable tinted with the colour. It is mutated first, so other drawables from the
     * same resource keep their look.
     */
    public void addState(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        addState(tinted);
    }

    public void setState(int index) {
        setImageDrawable(states.get(index));
    }

    /**
     * The placeholder art carries no picture of what the button does, so its description is written on it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - labelPaint.ascent() - labelPaint.descent()) / 2f, labelPaint);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
