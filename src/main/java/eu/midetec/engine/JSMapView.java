/*
 * Extends the Mapbox map view so that, once the map is ready, it builds one JSMapboxMap wrapper,
 * passes readiness on to whichever callbacks were registered, and draws its own scale label and
 * bar. getMapAsync stores the caller's callback and registers this view in its place. onMapReady
 * therefore runs first: it creates the wrapper, attaches the camera-move listener and only then
 * notifies the plain and wrapper callbacks. Each camera move recomputes a rounded distance and
 * resizes the text and bar children to match. Lifecycle calls reach the wrapper after the base
 * view has handled them, and touches are reported to an optional delegate before normal handling.
 */
package eu.midetec.engine;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.views.MapViewScaleBar;

import java.util.Locale;

public class JSMapView extends MapView implements MapboxMap.OnCameraMoveListener, OnMapReadyCallback {
    private OnMapReadyCallback callback;
    /**
     * Receives the wrapper rather than the raw map; set by the second getMapAsync overload, and
     * called alongside the plain callback when both are set.
     */
    private JSMapboxMap.OnMapReadyCallback jsCallback;
    private OnTouchDelegate onTouchDelegate;

    private TextView scaleText;
    private MapViewScaleBar scaleBar;

    private MapboxMap mapboxMap;
    private JSMapboxMap jsMapboxMap;

    /**
     * Fraction that, multiplied by metres per pixel, picks the scale distance; setLabelWidth keeps
     * it between 0.1 and 1.
     */
    private float labelWidth = 0.1f;
    /**
     * Screen density read once at construction, used to turn dp margins into pixels.
     */
    private final float density = getContext().getResources().getDisplayMetrics().density;

    public JSMapView(Context context) {
        super(context);
    }

    public JSMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public JSMapView(Context context, MapboxMapOptions options) {
        super(context, options);
    }

    public void setOnTouchDelegate(OnTouchDelegate onTouchDelegate) {
        this.onTouchDelegate = onTouchDelegate;
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        // This view registers itself instead, so the wrapper exists and the camera listener is
        // attached before the caller hears that the map is ready.
        this.callback = callback;
        super.getMapAsync(this);
    }

    public void getMapAsync(JSMapboxMap.OnMapReadyCallback callback) {
        this.jsCallback = callback;
        super.getMapAsync(this);
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // Only the first ready event builds the wrapper; later ones reuse it, so its managers and
        // the receiver it registers are not created twice.
        if (this.jsMapboxMap == null)
            this.jsMapboxMap = new JSMapboxMap(ContextUtils.getActivity(this), this, mapboxMap);

        // Removing before adding keeps a single registration when onMapReady runs more than once.
        this.mapboxMap.removeOnCameraMoveListener(this);
        this.mapboxMap.addOnCameraMoveListener(this);

        if (this.callback != null)
            this.callback.onMapReady(mapboxMap);

        if (this.jsCallback != null)
            this.jsCallback.onMapReady(jsMapboxMap);

        // Draws the scale once immediately instead of waiting for the first camera move.
        onCameraMove();
    }

    @Override
    public void onCameraMove() {
        // The children are created and added on the first call, then reused on every later move.
        if (scaleText == null) {
            scaleText = (TextView) inflate(getContext(), R.layout.mapview_scalebar, null);
            scaleText.setTextColor(getResources().getColor(R.color.mapview_scalebar));

            addView(scaleText);
        }

        if (scaleBar == null) {
            scaleBar = new MapViewScaleBar(getContext());
            addView(scaleBar);
        }

        // Nothing can be measured until onMapReady has stored the map.
        if (mapboxMap == null || scaleText == null || scaleBar == null) return;

        final LatLng target = mapboxMap.getCameraPosition().target;
        if (target == null) return;

        // Metres covered by one pixel at the camera's latitude.
        final float zoomFactor = (float) mapboxMap.getProjection().getMetersPerPixelAtLatitude(target.getLatitude());

        final double dpWidth = getWidth() / density;
        // The result is read as kilometres below, e.g. labelWidth 0.1 at 20 metres per pixel gives
        // 2, shown as 2 km.
        final float desiredLabelWidth = labelWidth * zoomFactor;

        // Power of ten at or below the target, e.g. 0.37 gives 0.1 and 2 gives 1.
        float decimalPlace = (float) Math.pow(10, (float) Math.floor(Math.log10(desiredLabelWidth)));

        // Round the leading digit to 1, 2, 5 or 10
        int x = (int) (desiredLabelWidth / decimalPlace + 0.5);
        // The quotient lies in 1 to 10, so x is 1 to 10; e.g. 0.37/0.1 + 0.5 truncates to 4,
        // becomes 5, and the label is 0.5 km, while 1 stays 1.
        if (x > 5) x = 10;
        else if (x > 2) x = 5;
        else if (x > 1) x = 2;

        float meterLabelWidth = decimalPlace * x;

        final String text;
        // A kilometre or more prints whole kilometres; shorter distances print rounded metres,
        // e.g. 0.5 becomes "500 m".
        if (meterLabelWidth >= 1) {
            text = String.format(Locale.US, "%.0f %s", meterLabelWidth, "km");
        }
        else {
            text = String.format(Locale.US, "%d m", Math.round(meterLabelWidth * 1000f));
        }

        // Bar length in pixels: kilometres times 1000 gives metres, divided by metres per pixel,
        // then scaled by getWidth()/dpWidth, which equals density; e.g. 2 km at 20 m/px on density
        // 2 gives 200.
        final int width = (int) Math.round(meterLabelWidth * 1000f * getWidth() / (zoomFactor * dpWidth));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The text margin is 2 px larger than the bar's, so the text's bottom sits just above the
        // bar's bottom edge.
        params.bottomMargin = (int) (62 * density) + 2;

        scaleText.setLayoutParams(params);
        scaleText.setText(text);
        // The bar's height depends on the text's measured height, known only after layout, so it
        // is set in a one-shot listener that removes itself.
        scaleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scaleText.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The bar takes the label's width and three quarters of its height.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int) (scaleText.getHeight() * 0.75), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                params.bottomMargin = (int) (62 * density);

                scaleBar.setLayoutParams(params);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The delegate is only told that a touch happened; the event still goes on to the map.
        if (onTouchDelegate != null)
            onTouchDelegate.onTouchEvent();

        return super.onTouchEvent(motionEvent);
    }

    public float getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(float labelWidth) {
        // Out-of-range values are clamped, e.g. 5 becomes 1 and 0 becomes 0.1.
        if (labelWidth > 1)
            labelWidth = 1;
        else if (labelWidth < 0.1f)
            labelWidth = 0.1f;

        this.labelWidth = labelWidth;
    }

    @Override
    public void onResume() {
        // The base map resumes first, then the wrapper restarts location updates.
        super.onResume();

        if (jsMapboxMap != null)
            jsMapboxMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (jsMapboxMap != null)
            jsMapboxMap.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // After the base view is destroyed, the wrapper releases its location manager and route
        // delegates.
        super.onDestroy();

        if (jsMapboxMap != null)
            jsMapboxMap.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Lets an owner react to any touch on the map without consuming it.
     */
    public interface OnTouchDelegate {
        void onTouchEvent();
    }
}
