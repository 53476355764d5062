/*
 * Draws the device's position on a Mapbox map as a single point feature shown through five stacked
 * style layers: an accuracy circle, a shadow with a route-stop number label, a background, a
 * compass-bearing arrow and a foreground icon. Location, compass, GPS-state, camera and route
 * callbacks all update that one feature's properties, and the layers read those properties through
 * data expressions. The feature is rebuilt on each location update, while camera moves and bearing
 * changes only edit its properties before the sources are reloaded. A GPS camera mode hides the
 * lower layers and swaps the foreground icon for a smaller GPS icon.
 */
package eu.midetec.engine.datalayers.layers;

import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import eu.midetec.engine.R;
import eu.midetec.engine.camera.JSCameraModeDelegate;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.callouts.JSRouteStopCalloutView;
import eu.midetec.engine.location.JSLocationManager;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.navigation.JSRouteManager;
import eu.midetec.engine.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.geometryType;
import static com.mapbox.mapboxsdk.style.expressions.Expression.interpolate;
import static com.mapbox.mapboxsdk.style.expressions.Expression.linear;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.Property.CIRCLE_PITCH_ALIGNMENT_MAP;
import static com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_MAP;
import static com.mapbox.mapboxsdk.style.layers.Property.NONE;
import static com.mapbox.mapboxsdk.style.layers.Property.VISIBLE;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circlePitchAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotationAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOptional;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

public class JSLocationLayer extends JSBaseObjectLayer implements JSCameraModeDelegate, JSLocationManager.OnGpsStateChangedDelegate, JSLocationManager.OnLocationChangedDelegate, JSLocationManager.OnBearingChangedDelegate, JSRouteManager.OnCurrentRouteChangedDelegate {
    /**
     * Feature property keys that the layers read through Expression.get, so icon offsets and
     * rotations follow per-feature values rather than fixed layer properties.
     */
    public final static String KEY_FOREGROUND_ICON_NAME = "foreground-icon";
    public final static String KEY_FOREGROUND_ICON_OFFSET = "foreground-icon-offset";
    public final static String KEY_SHADOW_ICON_OFFSET = "shadow-icon-offset";
    public final static String KEY_BEARING_GPS = "bearing-gps";
    public final static String KEY_BEARING_COMPASS = "bearing-compass";

    /**
     * Base names for style layers and images; each is suffixed with the inherited hashCode, so two
     * instances get separate layers and icons as long as their hashCode values differ.
     */
    protected final static String BASE_ACCURACYLAYER = "jslayer-accuracylayer-";
    protected final static String BASE_SHADOWLAYER = "jslayer-shadowlayer-";
    protected final static String BASE_BACKGROUNDLAYER = "jslayer-backgroundlayer-";
    protected final static String BASE_FOREGROUNDLAYER = "jslayer-foregroundlayer-";
    protected final static String BASE_BEARINGLAYER = "jslayer-bearinglayer-";
    protected final static String BASE_SHADOW_ICONNAME = "jslayer-locationlayer_shadow-";
    protected final static String BASE_BACKGROUND_IOCNNAME = "jslayer-locationlayer_background-";
    protected final static String BASE_FOREGROUND_IOCNNAME = "jslayer-locationlayer_foreground-";
    protected final static String BASE_BEARING_ICONNAME = "jslayer-locationlayer_bearing-";

    /**
     * The single point feature for the current position; it is null until the first non-null
     * location arrives and is replaced, not moved, on each later update.
     */
    protected Feature locationFeature;
    /**
     * Waypoint of the current route flagged as the current location, or null when none is flagged;
     * setLocationPoint copies its data into each new feature.
     */
    protected JSRoute.Leg currentLocationWaypoint;
    /**
     * Camera state from the previous onCameraMove that had a feature, used to recompute only the
     * aspects that changed.
     */
    protected CameraPosition lastCameraPosition;
    protected CircleLayer accuracyLayer;
    protected SymbolLayer shadowLayer;
    protected SymbolLayer backgroundLayer;
    protected SymbolLayer foregroundLayer;
    protected SymbolLayer bearingLayer;
    /**
     * Stored at the end of setCurrentLocation so that zoom changes can recompute the accuracy
     * radius in pixels.
     */
    protected Location lastLocation;
    protected boolean hideRouteInfo;
    protected boolean hideSequenceNr = false;
    /**
     * True while the camera is in GPS mode; it decides which layers updateLayersForGpsMode hides
     * and which foreground icon it uses.
     */
    protected boolean isForegroundGps;
    /**
     * Latest compass bearing, reapplied to each new location feature so the arrow keeps its
     * heading between compass callbacks.
     */
    protected float lastBearing;

    protected String accuracyLayerName = BASE_ACCURACYLAYER + hashCode;
    protected String shadowLayerName = BASE_SHADOWLAYER + hashCode;
    protected String backgroundLayerName = BASE_BACKGROUNDLAYER + hashCode;
    protected String foregroundLayerName = BASE_FOREGROUNDLAYER + hashCode;
    protected String bearingLayerName = BASE_BEARINGLAYER + hashCode;
    protected String shadowIconName = BASE_SHADOW_ICONNAME + hashCode;
    protected String backgroundIconName = BASE_BACKGROUND_IOCNNAME + hashCode;
    protected String foregroundIconName = BASE_FOREGROUND_IOCNNAME + hashCode;
    protected String gpsIconName = BASE_FOREGROUND_IOCNNAME + "gps-" + hashCode;
    protected String bearingIconName = BASE_BEARING_ICONNAME + hashCode;

    public JSLocationLayer(MapView mapView, MapboxMap mapboxMap) {
        super(mapView, mapboxMap);

        // Registers the five bitmaps under instance-specific names before any layer references
        // them; the shadow bitmap comes from generateShadow with a 15 dp value.
        addIcon(shadowIconName, ContextUtils.generateShadow(ContextCompat.getDrawable(context, R.drawable.locationlayer_icon_shadow), ContextUtils.calculatePixelsForDP(context, 15)));
        addIcon(backgroundIconName, ContextUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, R.drawable.locationlayer_icon_background)));
        addIcon(foregroundIconName, ContextUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, R.drawable.locationlayer_icon_foreground)));
        addIcon(bearingIconName, ContextUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, R.drawable.locationlayer_icon_bearing)));
        addIcon(gpsIconName, ContextUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, R.drawable.locationlayer_icon_gps)));
    }

    @Override
    public void createLayers() {
        // Order matters: background is placed above the shadow layer and foreground and bearing
        // above background, so each anchor must already exist. Both accuracy and shadow go
        // directly below pointLayerBelowName, so the stack from bottom to top is accuracy, shadow,
        // background, bearing, foreground. When the style is not loaded, each creator returns null
        // and the layer field stays null.
        accuracyLayer = createAccuracyLayer(accuracyLayerName, sourceName, pointLayerBelowName);
        shadowLayer = createShadowLayer(shadowLayerName, sourceName, pointLayerBelowName);

        backgroundLayer = createBackgroundLayer(backgroundLayerName, sourceName);
        foregroundLayer = createForegroundLayer(foregroundLayerName, sourceName);
        bearingLayer = createBearingLayer(bearingLayerName, sourceName);
    }

    @Override
    public synchronized void show() {
        if (accuracyLayer != null) accuracyLayer.setProperties(visibility(VISIBLE));

        if (shadowLayer != null) shadowLayer.setProperties(visibility(VISIBLE));

        if (backgroundLayer != null) backgroundLayer.setProperties(visibility(VISIBLE));

        if (foregroundLayer != null) foregroundLayer.setProperties(visibility(VISIBLE));

        if (bearingLayer != null) bearingLayer.setProperties(visibility(VISIBLE));

        // Runs after everything has been made visible so that GPS mode can hide the accuracy,
        // shadow and background layers again.
        updateLayersForGpsMode();

        super.show();
    }

    @Override
    public synchronized void hide() {
        if (accuracyLayer != null) accuracyLayer.setProperties(visibility(NONE));

        if (shadowLayer != null) shadowLayer.setProperties(visibility(NONE));

        if (backgroundLayer != null) backgroundLayer.setProperties(visibility(NONE));

        if (foregroundLayer != null) foregroundLayer.setProperties(visibility(NONE));

        if (bearingLayer != null) bearingLayer.setProperties(visibility(NONE));

        super.hide();
    }

    protected CircleLayer createAccuracyLayer(String layerName, String sourceName, String belowLayer) {
        Style style = mapboxMap.getStyle();

        if (style == null) return null;

        // An existing layer with the same name is reused and returned as it is, so calling
        // createLayers again does not add duplicates.
        CircleLayer layer = (CircleLayer) style.getLayer(layerName);

        if (layer == null) {
            layer = new CircleLayer(layerName, sourceName);

            // Radius, colour and opacity come from per-feature properties set in setLocationPoint
            // and updateAccuracyRadius; map pitch alignment makes the circle lie flat when the map
            // is tilted.
            layer.setProperties(circleRadius(Expression.get("circle-radius")),
                    circleColor(Expression.get("circle-color")),
                    circleOpacity(Expression.get("circle-opacity")),
                    circlePitchAlignment(CIRCLE_PITCH_ALIGNMENT_MAP)
            );

            // Only Point geometries are drawn, the same filter every layer here uses.
            layer.setFilter(eq(geometryType(), "Point"));
            style.addLayerBelow(layer, belowLayer);
        }

        return layer;
    }

    protected SymbolLayer createShadowLayer(String layerName, String sourceName, String belowLayer) {
        Style style = mapboxMap.getStyle();

        if (style == null) return null;

        SymbolLayer layer = (SymbolLayer) style.getLayer(layerName);

        if (layer == null) {
            layer = new SymbolLayer(layerName, sourceName);

            // Besides the shadow icon, this layer draws the route-stop number from
            // routestop_sequence_shown, above and to the right of the point. The icon rotates with
            // the bearing-gps value and shifts by the shadow offset that updateForegroundOffset
            // computes from tilt. The icon size grows linearly from 0.65 at zoom 8 to 0.9 at zoom
            // 16, so zoom 12 gives 0.775.
            layer.setProperties(
                    iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                    iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP),
                    iconOffset(Expression.get(KEY_SHADOW_ICON_OFFSET)),
                    iconRotate(Expression.get(KEY_BEARING_GPS)),
                    textField(Expression.get("routestop_sequence_shown")),
                    textOptional(false),
                    textOffset(new Float[]{0.5f, -0.5f}),
                    textSize(14f),
                    textHaloWidth(1f),
                    textHaloColor(Color.WHITE),
                    textOpacity(0.8f),
                    textFont(new String[]{"Open Sans Bold"}),
                    textColor(Color.BLACK),
                    textAllowOverlap(false),
                    textAnchor(Property.TEXT_ANCHOR_BOTTOM_LEFT),
                    iconImage(shadowIconName),
                    iconSize(interpolate(linear(), zoom(),
                            stop(8f, 0.65f),
                            stop(16f, 0.9f)))
            );
            layer.setFilter(eq(geometryType(), "Point"));
            style.addLayerBelow(layer, belowLayer);
        }
        return layer;
    }

    protected SymbolLayer createBackgroundLayer(String layerName, String sourceName) {
        Style style = mapboxMap.getStyle();

        if (style == null) return null;

        SymbolLayer layer = (SymbolLayer) style.getLayer(layerName);

        if (layer == null) {
            layer = new SymbolLayer(layerName, sourceName);

            layer.setProperties(
                    iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                    iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP),
                    iconRotate(Expression.get(KEY_BEARING_GPS)),
                    iconImage(backgroundIconName),
                    iconSize(interpolate(linear(), zoom(),
                            stop(8f, 0.65f),
                            stop(16f, 0.9f)))
            );
            layer.setFilter(eq(geometryType(), "Point"));
            // Placed directly above the shadow layer, which must already be in the style.
            style.addLayerAbove(layer, shadowLayerName);

        }
        return layer;
    }

    protected SymbolLayer createForegroundLayer(String layerName, String sourceName) {
        Style style = mapboxMap.getStyle();

        if (style == null) return null;

        SymbolLayer layer = (SymbolLayer) style.getLayer(layerName);

        if (layer == null) {
            layer = new SymbolLayer(layerName, sourceName);

            // Rotates with bearing-gps and shifts by the foreground offset; its icon image and
            // size are later overwritten by updateLayersForGpsMode.
            layer.setProperties(iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                    iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP),
                    iconOffset(Expression.get(KEY_FOREGROUND_ICON_OFFSET)),
                    iconRotate(Expression.get(KEY_BEARING_GPS)),
                    iconImage(foregroundIconName),
                    iconSize(interpolate(linear(), zoom(),
                            stop(8f, 0.65f),
                            stop(16f, 0.9f)))
            );
            layer.setFilter(eq(geometryType(), "Point"));
            style.addLayerAbove(layer, backgroundLayerName);
        }
        return layer;
    }

    protected SymbolLayer createBearingLayer(String layerName, String sourceName) {
        Style style = mapboxMap.getStyle();

        if (style == null) return null;

        SymbolLayer layer = (SymbolLayer) style.getLayer(layerName);

        if (layer == null) {
            layer = new SymbolLayer(layerName, sourceName);

            // Rotates with the compass bearing instead of the gps key, and shares the foreground
            // offset so it stays aligned with the foreground icon.
            layer.setProperties(iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                    iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP),
                    iconOffset(Expression.get(KEY_FOREGROUND_ICON_OFFSET)),
                    iconRotate(Expression.get(KEY_BEARING_COMPASS)),
                    iconImage(bearingIconName),
                    iconSize(interpolate(linear(), zoom(),
                            stop(8f, 0.65f),
                            stop(16f, 0.9f)))
            );
            layer.setFilter(eq(geometryType(), "Point"));
            // Inserted directly above background; foreground was added there earlier, so the
            // bearing arrow ends up between background and foreground.
            style.addLayerAbove(layer, backgroundLayerName);
        }
        return layer;
    }

    /**
     * Replaces the location feature with one at the new point. The callout for the old feature is
     * looked up first, and the old feature's properties are passed to the new one so that
     * route-stop keys and bearings set earlier carry over. The callout is restored after the swap.
     */
    private void setLocationPoint(Point point) {
        ArrayList<JSCallout> calloutsToShow = new ArrayList<>();
        JSCallout currentCallout = getCalloutForFeature(locationFeature);
        calloutsToShow.add(currentCallout);

        JsonObject properties = getFeatureProperties(locationFeature);

        if (locationFeature != null) removeFeature(locationFeature);

        locationFeature = Feature.fromGeometry(point, properties);

        addFeature(locationFeature);

        // Properties are fetched again from the newly added feature; the writes below go into that
        // object.
        properties = getFeatureProperties(locationFeature);

        // Masking with 0xFFFFFF drops the alpha byte before formatting; for example, 0x802196F3
        // gives "#2196F3". Opacity is set separately to 0.17.
        properties.addProperty("circle-color", String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.locationlayer_accuracy))));
        // Placeholder radius; setCurrentLocation replaces it straight away with the accuracy-based
        // value.
        properties.addProperty("circle-radius", 10);
        properties.addProperty("circle-opacity", 0.17);

        // Route-stop data is copied only while a waypoint is marked as the current location, and
        // the callout is refreshed to show it.
        if (currentLocationWaypoint != null) {
            properties.addProperty("routestop_sequence", currentLocationWaypoint.sequence);
            properties.add("routestop_json", currentLocationWaypoint.getJsonObject());
            properties.addProperty("routestop_hideinfo", hideRouteInfo);
            updateCalloutView(locationFeature);
        }

        if (currentCallout != null) {
            restoreShownCallouts(calloutsToShow);
        }

        reloadSourcesUI();
    }

    @Override
    public boolean onMapClicked(@NonNull LatLng point) {
        PointF pixel = mapboxMap.getProjection().toScreenLocation(point);

        // Only the foreground layer is hit-tested, so taps on the shadow, background or bearing
        // icon alone do not count.
        List<Feature> layerFeatures = mapboxMap.queryRenderedFeatures(pixel, foregroundLayerName);
        layerFeatures = featuresFromCopy(layerFeatures);

        if (!layerFeatures.isEmpty()) {
            return pointFeaturesClicked(layerFeatures, false);
        } else {
            return false;
        }
    }

    /**
     * Shifts the foreground icon up and the shadow icon down in proportion to camera tilt, so the
     * icon appears to float above its shadow. For example, tilt 40 gives a foreground offset of
     * [0, -2] and a shadow offset of [0, 2]; tilt 0 gives no offset.
     */
    void updateForegroundOffset(double tilt) {
        if (locationFeature == null) {
            return;
        }

        JsonArray offset = new JsonArray();
        offset.add(0f);
        offset.add((float) (-0.05 * tilt));
        locationFeature.addProperty(KEY_FOREGROUND_ICON_OFFSET, offset);

        JsonArray shadowOffset = new JsonArray();
        shadowOffset.add(0f);
        shadowOffset.add((float) (0.05 * tilt));
        locationFeature.addProperty(KEY_SHADOW_ICON_OFFSET, shadowOffset);
    }

    /**
     * Writes the camera bearing into bearing-gps, which rotates the shadow, background and
     * foreground icons.
     */
    void updateForegroundBearing(float bearing) {
        if (locationFeature != null)
            locationFeature.addNumberProperty(KEY_BEARING_GPS, bearing);
    }

    /**
     * Writes the device compass bearing into bearing-compass, which only the bearing layer reads.
     */
    void updateCompassBearing(float bearing) {
        if (locationFeature != null)
            locationFeature.addNumberProperty(KEY_BEARING_COMPASS, bearing);
    }

    /**
     * Converts the location's accuracy in metres into screen pixels at its latitude and the
     * current zoom. For example, an accuracy of 20 m with 0.5 m per pixel gives a 40 px radius. A
     * null location yields 0.
     */
    private float calculateZoomLevelRadius(Location location) {
        if (location == null) {
            return 0;
        }

        double metersPerPixelAtLatitude = mapboxMap.getProjection().getMetersPerPixelAtLatitude(location.getLatitude());

        return (float) (location.getAccuracy() * (1 / metersPerPixelAtLatitude));
    }

    /**
     * Must only be called once locationFeature exists; the callers here first check for it or
     * create it.
     */
    public void updateAccuracyRadius(Location location) {
        locationFeature.addNumberProperty("circle-radius", calculateZoomLevelRadius(location));
    }

    @Override
    public void onCameraMove(CameraPosition cameraPosition) {
        super.onCameraMove(cameraPosition);

        if (locationFeature == null) {
            return;
        }

        // On the first move after a feature exists, all three derived values are computed at once
        // and the camera is recorded.
        if (lastCameraPosition == null) {
            lastCameraPosition = cameraPosition;

            updateForegroundBearing((float) cameraPosition.bearing);
            updateForegroundOffset(cameraPosition.tilt);
            updateAccuracyRadius(lastLocation);
            reloadSourcesUI();
            return;
        }

        // After that, each value is recomputed only when its camera component changed, and the
        // sources are reloaded once if any of them did.
        if (cameraPosition.bearing != lastCameraPosition.bearing)
            updateForegroundBearing((float) cameraPosition.bearing);

        if (cameraPosition.tilt != lastCameraPosition.tilt)
            updateForegroundOffset(cameraPosition.tilt);

        if (cameraPosition.zoom != lastCameraPosition.zoom)
            updateAccuracyRadius(lastLocation);

        if (cameraPosition.bearing != lastCameraPosition.bearing || cameraPosition.tilt != lastCameraPosition.tilt || cameraPosition.zoom != lastCameraPosition.zoom)
            reloadSourcesUI();

        // Recorded even when nothing changed, so the next call compares against the latest camera.
        lastCameraPosition = cameraPosition;
    }

    @Override
    public void onCameraDismissed() {

    }

    public void setCurrentLocation(Location location) {
        // Null locations are ignored, leaving the previous point, radius and lastLocation in
        // place.
        if (location == null) {
            return;
        }

        setLocationPoint(Point.fromLngLat(location.getLongitude(), location.getLatitude()));

        // Radius and compass bearing are written into the feature that setLocationPoint just
        // created.
        updateAccuracyRadius(location);
        updateCompassBearing(lastBearing);

        reloadSourcesUI();
        // show is called on every location update, which also reapplies the GPS-mode layer
        // visibility.
        show();
        // Stored last; onCameraMove uses it for later radius updates.
        lastLocation = location;
    }

    public void setGpsMode(boolean isGpsMode) {

        isForegroundGps = isGpsMode;

        updateLayersForGpsMode();
    }

    /**
     * In GPS mode, only the foreground layer stays drawn (the bearing layer is not touched), using
     * the GPS icon with its size scaled from 0.45 at zoom 8 to 0.7 at zoom 16.
     */
    public void updateLayersForGpsMode() {
        if (isForegroundGps) {

            if (accuracyLayer != null) accuracyLayer.setProperties(visibility(NONE));

            if (shadowLayer != null) shadowLayer.setProperties(visibility(NONE));

            if (backgroundLayer != null) backgroundLayer.setProperties(visibility(NONE));

            if (foregroundLayer != null) {
                foregroundLayer.setProperties(iconImage(gpsIconName));
                foregroundLayer.setProperties(iconSize(interpolate(linear(), zoom(),
                        stop(8f, 0.45f),
                        stop(16f, 0.7f))));
            }
        } else {

            // Visibility is restored only while the layer is shown, so leaving GPS mode while
            // hidden does not make the lower layers reappear.
            if (isShown) {
                if (accuracyLayer != null) accuracyLayer.setProperties(visibility(VISIBLE));

                if (shadowLayer != null) shadowLayer.setProperties(visibility(VISIBLE));

                if (backgroundLayer != null) backgroundLayer.setProperties(visibility(VISIBLE));
            }

            // The foreground icon and its 0.65 to 0.9 size curve are restored whether or not the
            // layer is shown.
            if (foregroundLayer != null) {
                foregroundLayer.setProperties(iconImage(foregroundIconName));
                foregroundLayer.setProperties(iconSize(interpolate(linear(), zoom(),
                        stop(8f, 0.65f),
                        stop(16f, 0.9f))));
            }
        }
    }

    @Override
    protected JSCallout createPointCalloutView(Feature feature, LatLng coordinates) {
        // Callouts for the location point use the route-stop callout view, which gets this layer
        // and the feature whose route-stop properties it displays.
        JSRouteStopCalloutView callout = new JSRouteStopCalloutView(context, feature, this);
        callout.initViews();
        callout.updateViews();
        callout.setCoordinates(coordinates);
        return callout;
    }

    @Override
    public void onCameraMode(int mode) {
        // Camera mode 2 switches on GPS mode; every other value switches it off.
        if (mode == 2) {
            setGpsMode(true);
        } else {
            setGpsMode(false);
        }
    }

    @Override
    public void onGpsStateChanged(boolean isEnabled) {
        Timber.e("GPS STATE LOCATION LAYER: %d", isEnabled ? 1 : 0);
        // Turning GPS off hides all five layers; turning it on shows them, subject to GPS mode.
        if (isEnabled) show();
        else hide();
    }

    @Override
    public void onLocationChanged(Location location) {
        setCurrentLocation(location);
    }

    @Override
    public void onBearingChanged(float bearing) {
        // Stored so that setCurrentLocation can reapply it to the next rebuilt feature.
        lastBearing = bearing;
        updateCompassBearing(bearing);
        reloadSourcesUI();
    }

    public void setHideRouteInfo(boolean hideRouteInfo) {
        // The flag is kept for features built later by setLocationPoint, and it is applied
        // straight away to the current feature if there is one.
        this.hideRouteInfo = hideRouteInfo;
        JsonObject properties = getFeatureProperties(locationFeature);

        if (properties != null) {
            properties.addProperty("routestop_hideinfo", hideRouteInfo);
            updateCalloutView(locationFeature);
        }
    }

    /**
     * Removes the label now and blocks it from being added on later route updates.
     */
    public void hideSequenceNr() {
        hideSequenceNr = true;

        if (locationFeature != null) {
            JsonObject properties = getFeatureProperties(locationFeature);
            properties.remove("routestop_sequence_shown");
            updateCalloutView(locationFeature);
        }
    }

    /**
     * Only clears the flag; the label reappears when the next route item change re-adds
     * routestop_sequence_shown.
     */
    public void showSequenceNr() {
        hideSequenceNr = false;
    }

    @Override
    public void onCurrentRouteChanged(JSRoute route) {
        // Each call registers another delegate on the given route, and each delegate rewrites the
        // location feature's route-stop properties when the route's item changes.
        route.addOnRouteApiItemChangedDelegate(new JSRoute.OnRouteApiItemChangedDelegate() {
            @Override
            public void onRouteApiItemChanged(JSRoute route, boolean isAlternative) {
                ArrayList<JSRoute.Leg> waypoints = route.getWaypoints();
                // Old route-stop data is cleared first, so a route without a current-location
                // waypoint leaves the feature with no label or stop data.
                currentLocationWaypoint = null;

                if (locationFeature != null) {
                    JsonObject previousProperties = getFeatureProperties(locationFeature);
                    previousProperties.remove("routestop_sequence_shown");
                    previousProperties.remove("routestop_sequence");
                    previousProperties.remove("routestop_json");
                }
                // The loop does not stop at the first match, so if several waypoints are flagged,
                // the last one wins.
                for (JSRoute.Leg waypoint : waypoints) {
                    if (waypoint.isCurrentLocation()) {
                        currentLocationWaypoint = waypoint;

                        if (locationFeature != null) {
                            JsonObject properties = getFeatureProperties(locationFeature);

                            // The number is shown only for routes with more than two waypoints, a
                            // valid included sequence and no hide flag; it is one-based, so an
                            // includedSequence of 0 shows as 1.
                            if (waypoints.size() > 2 && currentLocationWaypoint.includedSequence != -1 && !hideSequenceNr) {
                                properties.addProperty("routestop_sequence_shown", currentLocationWaypoint.includedSequence + 1);
                            } else {
                                properties.remove("routestop_sequence_shown");
                            }
                            properties.addProperty("routestop_sequence", currentLocationWaypoint.sequence);
                            properties.add("routestop_json", currentLocationWaypoint.getJsonObject());
                            properties.addProperty("routestop_hideinfo", hideRouteInfo);
                            updateCalloutView(locationFeature);
                        }
                    }
                }
            }

            @Override
            public void onFailure(JSRoute route, boolean isAlternative, int requestErrorCode) {

            }
        });
    }
}
