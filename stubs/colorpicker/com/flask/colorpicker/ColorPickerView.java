// Stand-in for the colour picker library: a grid of colour swatches (hues across, light to dark down) to tap one.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = 10;
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setRenderer(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        invalidate();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /** Column density is a grey ramp; the others are hues, from pale at the top through full to dark. */
    private int colorAt(int column, int row) {
        float t = row / (float) (density - 1);
        if (column == density) {
            return Color.HSVToColor(new float[]{0, 0, 1 - t});
        }
        float hue = 360f * column / density;
        return t < 0.5f
                ? Color.HSVToColor(new float[]{hue, 2 * t, 1})
                : Color.HSVToColor(new float[]{hue, 1, 1 - (t - 0.5f) * 1.6f});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * density / (density + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) (density + 1);
        for (int column = 0; column <= density; column++) {
            for (int row = 0; row < density; row++) {
                int color = colorAt(column, row);
                float left = column * cell;
                float top = row * cell;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                // FLOWER draws square cells and CIRCLE round ones in the same grid, where the
                // library draws a colour wheel in the chosen style.
                if (wheelType == WHEEL_TYPE.CIRCLE) {
                    canvas.drawCircle(left + cell / 2, top + cell / 2, cell * 0.45f, paint);
                } else {
                    canvas.drawRect(left + 1, top + 1, left + cell - 1, top + cell - 1, paint);
                }
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(cell / 10);
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(left + cell / 2, top + cell / 2, cell * 0.4f, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float cell = getWidth() / (float) (density + 1);
            int column = (int) Math.max(0, Math.min(density, event.getX() / cell));
            int row = (int) Math.max(0, Math.min(density - 1, event.getY() / cell));
            selectedColor = colorAt(column, row);
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
