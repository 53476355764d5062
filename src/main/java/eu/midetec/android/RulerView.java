/*
 * Draws a map scale bar whose length is a round distance of 1, 2 or 5 times a power of ten meters,
 * labelled in m or km. setMetersPerPixel and every layout pass call invalidate, which this class
 * overrides to recompute the bar length and label before asking for a redraw. onDraw then strokes
 * the bar and the label twice, white and wide and then black and narrow, so they stay readable on
 * any map.
 */
package eu.midetec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RulerView extends View {

    private float density = getContext().getResources().getDisplayMetrics().density;

    private double metersPerPixel;
    private int scaleLength;
    private String scaleLabel;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips drawing until invalidate has computed a label.
        if (scaleLength < 0 || scaleLabel == null) {
            return;
        }

        float height = getHeight();
        // The bar sits 2 dp in from the left and 2 dp above the bottom, with 1 dp end ticks above
        // and below it.
        float x = 2 * density;
        float y = height - x;
        float l = scaleLength + x;

        Path path = new Path();

        // Left side
        path.moveTo(x, y - 1 * density);
        path.lineTo(x, y + 1 * density);

        // Center
        path.moveTo(x, y);
        path.lineTo(l, y);

        // Right side
        path.moveTo(l, y - 1 * density);
        path.lineTo(l, y + 1 * density);

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setStrokeWidth(2 * density);
        canvas.drawPath(path, paint);

        paint.setARGB(0xff, 0x00, 0x00, 0x00);
        paint.setStrokeWidth(1 * density);
        canvas.drawPath(path, paint);

        paint = new Paint();

        paint.setAntiAlias(true);
        // The text is sized to almost the full view height.
        paint.setTextSize(height - 2 * density);

        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * density);
        canvas.drawText(scaleLabel, 3 * density, height - 4 * density, paint);

        paint.setARGB(0xff, 0x00, 0x00, 0x00);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(scaleLabel, 3 * density, height - 4 * density, paint);
    }

    public void setMetersPerPixel(double mpp) {
        metersPerPixel = mpp;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        invalidate();
    }

    /**
     * Every invalidate, including those from the framework, recomputes the scale from the current
     * width.
     */
    @Override
    public void invalidate() {
        float width = getWidth();

        // Ruler starts 2 dp in from the left and keeps at least 3 dp from the right side
        width -= 5 * density;

        double length = metersPerPixel * width;

        double a = Math.log10(length);

        double b = Math.floor(a);

        // The fractional part of the base-10 log picks the mantissa: at least log10(5) gives 5, at
        // least log10(2) gives 2, otherwise 1.
        double digit = a - b;

        double order = Math.pow(10.0, b);

        // Despite its name this holds a distance in meters; with 300 px usable at 10 m/px, 3000 m
        // has log 3.477, so it becomes 2000 m, a 200 px bar labelled "2 km".
        double pixels;
        if (digit >= 0.69897) {
            pixels = order * 5;
        } else if (digit >= 0.30102) {
            pixels = order * 2;
        } else {
            pixels = order;
        }

        scaleLength = (int)Math.round(pixels / metersPerPixel);

        if (pixels < 1000) {
            scaleLabel = String.format("%.0f m", pixels);
        } else {
            scaleLabel = String.format("%.0f km", pixels / 1000);
        }

        super.invalidate();
    }

}
