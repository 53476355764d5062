package eu.midetec.engine.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import eu.midetec.engine.R;

/**
 * The bar under the map's scale label: a base line as wide as the labelled distance, with a tick
 * at each end. JSMapView sizes and places it.
 */
public class MapViewScaleBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapViewScaleBar(Context context) {
        super(context);
        paint.setColor(getResources().getColor(R.color.mapview_scalebar));
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = paint.getStrokeWidth() / 2;
        float width = getWidth();
        float height = getHeight();
        canvas.drawLine(half, 0, half, height, paint);
        canvas.drawLine(width - half, 0, width - half, height, paint);
        canvas.drawLine(0, height - half, width, height - half, paint);
    }
}
