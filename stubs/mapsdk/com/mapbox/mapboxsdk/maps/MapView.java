// Stand-in for the map SDK's MapView: a plain FrameLayout (no renderer) that hands out its MapboxMap and turns taps and pans into map gestures.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
    private MapboxMap mapboxMap;
    private final CopyOnWriteArrayList<OnDidFinishLoadingStyleListener> didFinishLoadingStyleListeners = new CopyOnWriteArrayList<>();
    private PointF downPoint;
    private PointF lastPoint;
    private boolean moving;

    public MapView(Context context) {
        super(context);
        initialize();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        // The options are ignored here; the SDK's MapView applies them, such as the starting
        // camera.
        initialize();
    }

    private void initialize() {
        // A plain land colour stands for the map the SDK would draw.
        setBackgroundColor(Color.rgb(0xEE, 0xEC, 0xE4));
    }

    /** Hands the map to the callback on the main looper, as the SDK does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posted every time, even once the map exists, whereas the SDK calls back at once when its
        // map is already ready.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mapboxMap == null) {
                mapboxMap = new MapboxMap(this);
            }
            callback.onMapReady(mapboxMap);
        });
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        didFinishLoadingStyleListeners.add(listener);
    }

    void notifyDidFinishLoadingStyle() {
        for (OnDidFinishLoadingStyleListener listener : didFinishLoadingStyleListeners) {
            listener.onDidFinishLoadingStyle();
        }
    }

    /** A tap clicks the map; a one-finger drag past the move threshold pans it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mapboxMap == null) {
            return super.onTouchEvent(event);
        }
        PointF point = new PointF(event.getX(), event.getY());
        // Only taps and one-finger pans are handled, and UiSettings is not consulted; the SDK also
        // handles pinch, rotate, tilt, double tap and fling, and skips gestures the settings
        // disable.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPoint = point;
                lastPoint = point;
                moving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (downPoint == null) return true;
                if (!moving) {
                    float threshold = Math.max(mapboxMap.getGesturesManager().getMoveGestureDetector().getMoveThreshold(),
                            ViewConfiguration.get(getContext()).getScaledTouchSlop());
                    if (Math.hypot(point.x - downPoint.x, point.y - downPoint.y) <= threshold) return true;
                    moving = true;
                    mapboxMap.getGesturesManager().getMoveGestureDetector().setPointersCount(event.getPointerCount());
                    mapboxMap.onMoveBegin();
                }
                mapboxMap.onMove(point.x - lastPoint.x, point.y - lastPoint.y);
                lastPoint = point;
                return true;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    mapboxMap.onMoveEnd();
                } else if (downPoint != null) {
                    mapboxMap.onTap(point);
                }
                downPoint = null;
                moving = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (moving) mapboxMap.onMoveEnd();
                downPoint = null;
                moving = false;
                return true;
            default:
                return true;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        didFinishLoadingStyleListeners.clear();
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
