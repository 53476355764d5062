/*
 * Keeps the base map styles, overlay styles and extra line/point layers, and applies the chosen
 * combination to a Mapbox map. setCurrentStyle builds the style URL from the base style plus the
 * selected overlay fragments and loads it. Its load callback then shows or hides the overlay
 * subcategory layers and adds the extra layers. The MapView finish-loading listener reapplies
 * camera limits and notifies the registered delegates. Visibility is exchanged as strings of '1'
 * and '0', one character per list entry in list order, which the set...State methods read back.
 * Extra layer visibility is recomputed from the zoom on each camera move, and the class also
 * builds attribution text and a path string for the current selection.
 */
package eu.midetec.engine.styles;

import android.graphics.Color;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * setOverlaySubcategoryVisibilityState, getOverlaySubcategoryVisibilityStateEncoded,
 * isOverlayLayerEnabled, deselectPaidOverlays, getAttribution and getUrlString iterate
 * overlayStyles without a null check, so initOverlayStyles must run before any of them.
 */
public class JSStyleManager {
    /**
     * Layer id looked up after each style load; when that layer is present, its raster opacity is
     * set to 0.3.
     */
    private static final String LIDAR_LAYER = "latvia-lidar-raster-tiles";
    /**
     * Zoom used by the no-argument updateExtraLayerVisibility, so visibility there is evaluated as
     * if the map were at zoom 19.
     */
    private static final double MAX_ZOOM = 19;
    /**
     * The overlay whose subcategories the POI category delegates are told.
     */
    public static final String POI_OVERLAY = "overlay_poi";

    private MapView mapView;
    /**
     * Replaced by setMapLibreMap; setCurrentStyle and setMapConfiguration check it for null before
     * use.
     */
    private MapboxMap mapboxMap;
    /**
     * Passed to each extra layer's updateVisibility together with the zoom, as a category-wide
     * switch.
     */
    public boolean extraLayerCategoryVisible;

    /**
     * Null until setCurrentStyle accepts a style. It is stored even while mapboxMap is null, so
     * setMapLibreMap can load it later.
     */
    private JSStyle currentStyle;

    /**
     * Copy-on-write lists iterate over a snapshot, so a loop here is not broken by adds or removes
     * made during it.
     */
    private CopyOnWriteArrayList<JSStyle> styles;
    /**
     * List order fixes the character positions in overlay state strings and the indexes of
     * getOverlayVisibilityState.
     */
    public ArrayList<JSOverlayStyle> overlayStyles;
    /**
     * No method here assigns this public field; list order fixes the character positions in extra
     * layer state strings.
     */
    public ArrayList<JSExtraLayer> extraLayers;
    /**
     * Each delegate list is copy-on-write, so a delegate can be added or removed while a
     * notification loop is running.
     */
    private CopyOnWriteArrayList<OnStyleChangedDelegate> onStyleChangedDelegates;
    private CopyOnWriteArrayList<OnExtraLayersChangedDelegate> onExtraLayersChangedDelegates;
    private CopyOnWriteArrayList<OnOverlaysChangedDelegate> onOverlaysChangedDelegates;
    private CopyOnWriteArrayList<OnPoiCategoriesChangedDelegate> onPoiCategoriesChangedDelegates;


    public JSStyleManager(MapView mapView, final MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;

        currentStyle = null;
        styles = new CopyOnWriteArrayList<>();
        onStyleChangedDelegates = new CopyOnWriteArrayList<>();
        onExtraLayersChangedDelegates = new CopyOnWriteArrayList<>();
        onOverlaysChangedDelegates = new CopyOnWriteArrayList<>();
        onPoiCategoriesChangedDelegates = new CopyOnWriteArrayList<>();

        // Runs after each style load. It reapplies the camera limits, then hands delegates the
        // loaded style JSON and the encoded extra layer, overlay and POI category states. The
        // extra layer, overlay and POI category delegates are called even when no style object is
        // available.
        this.mapView.addOnDidFinishLoadingStyleListener(new MapView.OnDidFinishLoadingStyleListener() {
            @Override
            public void onDidFinishLoadingStyle() {
                setMapConfiguration(currentStyle);
                Style style = mapboxMap.getStyle();
                if (style != null) {
                    for (OnStyleChangedDelegate delegate : onStyleChangedDelegates) {
                        delegate.onStyleChanged(currentStyle, style.getJson());
                    }
                }
                for (OnExtraLayersChangedDelegate delegate : onExtraLayersChangedDelegates) {
                    delegate.onExtraLayerChanged(getExtraLayerVisibilityStateEncoded());
                }
                for (OnOverlaysChangedDelegate delegate : onOverlaysChangedDelegates) {
                    delegate.onOverlaysChanged(getOverlayVisibilityStateEncoded());
                }
                for (OnPoiCategoriesChangedDelegate delegate : onPoiCategoriesChangedDelegates) {
                    delegate.onPoiCategoriesChanged(getOverlaySubcategoryVisibilityStateEncoded(POI_OVERLAY));
                }
            }
        });

        // currentStyle was just set to null, so this call returns at its null check and the
        // constructor loads no style.
        setCurrentStyle(currentStyle);
    }

    public void initOverlayStyles(ArrayList<JSOverlayStyle> overlayStyles) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes to
        // it are seen here.
        this.overlayStyles = overlayStyles;
    }

    /**
     * Only the model flags change here; the map layers follow at the next style load in
     * setCurrentStyle.
     */
    public void setOverlaySubcategoryVisibilityState(String name, String state) {
        if (state == null) {
            return;
        }
        for (JSOverlayStyle overlayStyle : overlayStyles) {
            if (overlayStyle.name.equals(name) && overlayStyle.hasSubcategories()) {
                // Character i maps to subcategory i, and the loop stops at the shorter of the two.
                // With three subcategories, "10" makes the first visible and the second hidden,
                // and leaves the third unchanged. Any character other than '1' means hidden.
                for (int i = 0; i < overlayStyle.getSubcategories().size() && state.length() > i; ++i) {
                    overlayStyle.getSubcategories().get(i).visible = state.charAt(i) == '1';
                }
            }
        }
    }

    /**
     * Yields one character per subcategory in list order, e.g. visible, hidden, visible gives
     * "101". Returns null when no overlay with this name has subcategories.
     */
    public String getOverlaySubcategoryVisibilityStateEncoded(String overlayName) {
        for (JSOverlayStyle overlayStyle : overlayStyles) {
            if (overlayStyle.name.equals(overlayName) && overlayStyle.hasSubcategories()) {
                ArrayList<JSOverlayCategory> subcategories = overlayStyle.getSubcategories();
                String encoded = "";
                for (int i = 0; i < subcategories.size(); ++i) {
                    encoded += subcategories.get(i).visible ? "1" : "0";
                }
                return encoded;
            }
        }
        return null;
    }

    /**
     * Only the flag changes; the map follows at the next updateExtraLayerVisibility.
     */
    public void setExtraLayerCategoryVisible(boolean state) {
        this.extraLayerCategoryVisible = state;
    }

    /**
     * states is read by extraLayers position and must hold at least extraLayers.size() entries.
     * The map is not refreshed here.
     */
    public void setExtraLayerVisibilityState(boolean[] states, boolean categoryVisibility) {
        extraLayerCategoryVisible = categoryVisibility;
        for (int i = 0; i < extraLayers.size(); ++i) {
            extraLayers.get(i).visible = states[i];
        }
    }

    public void setExtraLayerVisibilityState(String state) {
        if (state == null) {
            return;
        }
        // A string shorter than the list is ignored as a whole, and extra characters are ignored.
        // With three layers, "10" changes nothing, while "1011" gives visible, hidden, visible.
        if (extraLayers == null || state.length() < extraLayers.size()) {
            return;
        }
        for (int i = 0; i < extraLayers.size(); ++i) {
            extraLayers.get(i).visible = state.charAt(i) == '1';
        }
    }

    /**
     * Same length rule as the extra layer setter. Selection only affects the map once
     * setCurrentStyle rebuilds the style URL.
     */
    public void setOverlaysVisibilityState(String state) {
        if (state == null) {
            return;
        }

        if (overlayStyles == null || state.length() < overlayStyles.size()) {
            return;
        }
        for(int i = 0; i < overlayStyles.size(); i++) {
            overlayStyles.get(i).setSelected(state.charAt(i) == '1');
        }
    }

    /**
     * Only entries whose line layer has been added to the style are updated. Camera moves come
     * from the start, before any extra layers are set.
     */
    public void updateExtraLayerVisibility(double zoom) {
        if (extraLayers == null) return;

        for (int i = 0; i < extraLayers.size(); ++i) {
            if (extraLayers.get(i).lineLayer != null) {
                extraLayers.get(i).updateVisibility(zoom, extraLayerCategoryVisible);
            }
        }
    }

    /**
     * Evaluates each extra layer at MAX_ZOOM instead of the camera zoom.
     */
    public void updateExtraLayerVisibility() {
        updateExtraLayerVisibility(MAX_ZOOM);
    }

    public boolean getExtraLayerCategoryVisibleState() {
        return extraLayerCategoryVisible;
    }

    /**
     * Returns a new array each call. When the list is unset it logs an error and returns an empty
     * array, whereas the encoded form returns null.
     */
    public boolean[] getExtraLayerVisibilityState() {
        if (extraLayers != null) {
            boolean[] states = new boolean[extraLayers.size()];
            for (int i = 0; i < extraLayers.size(); ++i) {
                states[i] = extraLayers.get(i).visible;
            }
            return states;
        }
        Timber.e("Style manager extraLayers is null");
        return new boolean[0];
    }

    /**
     * For example, three layers with only the second visible give "010"; the result is null while
     * the list is unset.
     */
    public String getExtraLayerVisibilityStateEncoded() {
        if (extraLayers != null) {
            String encoded = "";
            for (int i = 0; i < extraLayers.size(); ++i) {
                encoded += extraLayers.get(i).visible ? "1" : "0";
            }
            return encoded;
        }
        return null;
    }

    /**
     * Encodes getSelected of each overlay in list order, e.g. "100" when only the first of three
     * is selected.
     */
    public String getOverlayVisibilityStateEncoded() {
        if (overlayStyles != null) {
            String encoded = "";
            for(int i = 0; i < overlayStyles.size(); i++) {
                encoded += overlayStyles.get(i).getSelected() ? "1" : "0";
            }
            return encoded;
        }
        return null;
    }
    public boolean[] getOverlayVisibilityState() {
        if (overlayStyles != null) {
            boolean[] states = new boolean[overlayStyles.size()];
            for(int i = 0; i < overlayStyles.size(); i++) {
                states[i] = overlayStyles.get(i).getSelected();
            }
            return states;
        }
        Timber.e("Style manager overlayStyles is null");
        return new boolean[0];
    }


    /**
     * The first overlay with a matching name decides the result; an unknown name gives false.
     */
    public boolean isOverlayLayerEnabled(String overlayLayerName) {
        for (int i = 0; i < overlayStyles.size(); ++i) {
            if(overlayStyles.get(i).name.equals(overlayLayerName)) {
                return overlayStyles.get(i).getSelected();
            }
        }
        return false;
    }


    /**
     * Clears the flags, then refreshes the map at the current camera zoom. deselectPaidOverlays,
     * by contrast, leaves the map as it is.
     */
    public void hidePaidOnlyExtraLayers() {
        for (int i = 0; i < extraLayers.size(); ++i) {
            if (extraLayers.get(i).isPaidVersion()) {
                extraLayers.get(i).visible = false;
            }
        }
        updateExtraLayerVisibility(mapboxMap.getCameraPosition().zoom);
    }

    /**
     * Camera limits are applied to the new map first, then the current style is loaded onto it.
     * Nothing loads while currentStyle is null.
     */
    public void setMapLibreMap(MapboxMap maplibreMap) {
        this.mapboxMap = maplibreMap;
        setMapConfiguration(currentStyle);
        setCurrentStyle(currentStyle);
    }

    public void addStyle(JSStyle style) {
        // No duplicate check is made here; setCurrentStyle checks contains before it adds.
        styles.add(style);
    }

    /**
     * Returns the first style whose name matches, or null.
     */
    public JSStyle getStyleByName(String name) {
        for (JSStyle style : styles) {
            if (style.name.equals(name)) {
                return style;
            }
        }
        return null;
    }

    public void removeStyle(JSStyle style) {
        // Cleared first so a removed current style is not left as current. If no style remains
        // afterwards, currentStyle stays null and the map keeps what it loaded.
        if (currentStyle == style) {
            currentStyle = null;
        }
        styles.remove(style);

        // Runs even when the removed style was not current, so the first remaining style is loaded
        // again either way.
        if (styles.size() > 0) {
            // Set first style in list
            setCurrentStyle(styles.get(0));
        }
    }

    /**
     * Only the selection flags change; the style URL keeps the paid overlays until the next
     * setCurrentStyle.
     */
    public void deselectPaidOverlays() {
        for (JSOverlayStyle style : overlayStyles) {
            if (style.isPaidVersion()) {
                style.setSelected(false);
            }
        }
    }

    /**
     * When true, only styles whose isDpdVersion is true may become current.
     */
    private boolean dpdUser = false;

    public void setDpdUser(boolean dpdUser) {
        this.dpdUser = dpdUser;
    }

    /**
     * Denies a change only for a style without isDpdVersion while dpdUser is set; every style is
     * allowed for other users.
     */
    private boolean isStyleChangeAllowed(JSStyle style) {
        return (style.isDpdVersion() || !dpdUser);
    }

    /**
     * A null or disallowed style is ignored without notice. A style not yet known is appended to
     * styles before loading.
     */
    public void setCurrentStyle(JSStyle style) {
        if (style == null) { return; }

        if (!isStyleChangeAllowed(style)) {
            return;
        }

        if (!styles.contains(style)) {
            addStyle(style);
        }

        if (mapboxMap != null) {
            String url = style.url;
            // Uses the plain url unless some overlay is selected. Then "%@" in urlWithOverlays is
            // replaced with the selected fragments joined by commas, in list order. With A and C
            // of three overlays selected, it becomes "a,c" for fragments "a" and "c".
            if (overlayStyles != null) {
                ArrayList<String> urlFragments = new ArrayList<>();
                for (int i = 0; i < overlayStyles.size(); ++i) {
                    if (overlayStyles.get(i).getSelected()) {
                        urlFragments.add(overlayStyles.get(i).style);
                    }
                }
                if (!urlFragments.isEmpty()) {
                    url = style.urlWithOverlays.replace("%@", String.join(",", urlFragments));
                }
            }
            // The callback receives the newly loaded style once it is ready.
            mapboxMap.setStyle(url, s -> {
                if (s.getLayer(LIDAR_LAYER) != null) {
                    s.getLayer(LIDAR_LAYER).setProperties(PropertyFactory.rasterOpacity(0.3f));
                }
                // Each subcategory's types are layer ids in the loaded style. Only selected
                // overlays are handled, and ids missing from the style are skipped.
                if (overlayStyles != null) {
                    for(JSOverlayStyle overlayStyle: overlayStyles) {
                        if (overlayStyle.getSelected() && overlayStyle.hasSubcategories()) {
                            ArrayList<JSOverlayCategory> overlayCategories = overlayStyle.getSubcategories();
                            for (int i = 0; i < overlayCategories.size(); ++i) {
                                for (int j = 0; j < overlayCategories.get(i).types.size(); ++j) {
                                    Layer layer = s.getLayer(overlayCategories.get(i).types.get(j));
                                    if (layer != null) {
                                        if (overlayCategories.get(i).visible) {
                                            layer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
                                        } else {
                                            layer.setProperties(PropertyFactory.visibility(Property.NONE));
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // Extra layers are added to the new style and then shown or hidden for the current
                // camera zoom.
                addExtraLayersToStyle();
                updateExtraLayerVisibility(mapboxMap.getCameraPosition().zoom);
            });
        }

        // Assigned even when mapboxMap is null, so the style is remembered for a later map.
        currentStyle = style;
    }

    /**
     * Works through getStyle's loaded callback. For each extra layer, the existence of its "_line"
     * source decides whether both the line and the point parts are created. Both layers start
     * hidden, and updateExtraLayerVisibility reveals them.
     */
    public void addExtraLayersToStyle() {
        if (extraLayers == null) return;

        mapboxMap.getStyle(new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(Style s) {
                    for (int i = 0; i < extraLayers.size(); ++i) {
                        GeoJsonSource src = (GeoJsonSource) s.getSource(extraLayers.get(i).getName() + "_line");
                        if (src == null) {
                            try {
                                // A bad URI is logged and leaves lineLayer unset, so
                                // updateExtraLayerVisibility skips that entry. The point part
                                // below is still tried.
                                URI srcUri = new URI(extraLayers.get(i).getLineUrl());
                                // Tolerance 0 turns off geometry simplification of the GeoJSON
                                // source.
                                s.addSource(
                                        new GeoJsonSource(extraLayers.get(i).getName() + "_line",
                                                srcUri,
                                                new GeoJsonOptions().withTolerance(0))
                                );
                                // Stores the new layer on the entry, replacing any layer made for
                                // an earlier style.
                                extraLayers.get(i).lineLayer =
                                        new LineLayer(extraLayers.get(i).getName() + "_line",
                                                extraLayers.get(i).getName() + "_line");
                                extraLayers.get(i).lineLayer.setProperties(
                                        PropertyFactory.visibility(Property.NONE),
                                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                                        PropertyFactory.lineWidth(extraLayers.get(i).getLineWidth()),
                                        PropertyFactory.lineDasharray(extraLayers.get(i).getDashLength()),
                                        PropertyFactory.lineColor(Color.parseColor(extraLayers.get(i).getColor()))
                                );
                                // Only LineString features are drawn by this layer.
                                extraLayers
                                        .get(i)
                                        .lineLayer
                                        .setFilter(Expression.eq(
                                                Expression.geometryType(),
                                                "LineString"
                                        ));
                                // The line layer is placed above the layer with id
                                // "com.mapbox.annotations.points".
                                s.addLayerAbove(
                                        extraLayers.get(i).lineLayer,
                                        "com.mapbox.annotations.points"
                                );
                            } catch (URISyntaxException e) {
                                Timber.e(e);
                            }

                            try {
                                URI srcUri = new URI(extraLayers.get(i).getPointUrl());
                                s.addSource(
                                        new GeoJsonSource(extraLayers.get(i).getName() + "_points",
                                                srcUri,
                                                new GeoJsonOptions().withTolerance(0))
                                );
                                extraLayers.get(i).pointLayer =
                                        new CircleLayer(extraLayers.get(i).getName() + "_points",
                                                extraLayers.get(i).getName() + "_points");
                                // The color string is passed as is here, while the line layer
                                // parses it with Color.parseColor.
                                extraLayers.get(i).pointLayer.setProperties(
                                        PropertyFactory.visibility(Property.NONE),
                                        PropertyFactory.circleColor(extraLayers.get(i).getColor()),
                                        PropertyFactory.circleRadius(extraLayers.get(i).getPointRadius())
                                );
                                // Only Point features are drawn by this layer.
                                extraLayers
                                        .get(i).pointLayer
                                        .setFilter(Expression.eq(
                                                Expression.geometryType(),
                                                "Point"
                                        ));
                                // Placed above its own line layer so the points draw over the
                                // lines.
                                s.addLayerAbove(
                                        extraLayers.get(i).pointLayer,
                                        extraLayers.get(i).getName() + "_line"
                                );
                            } catch (URISyntaxException e) {
                                Timber.e(e);
                            }
                        }
                    }
                }
            });
    }

    /**
     * Recomputes each extra layer's visibility at the new camera zoom.
     */
    public void onCameraMove(CameraPosition cameraPosition) {
        updateExtraLayerVisibility(cameraPosition.zoom);
    }

    /**
     * Does nothing when either the map or the style is null. Otherwise it sets the camera target
     * bounds and the min and max zoom from the style.
     */
    public void setMapConfiguration(JSStyle style) {
        if ((mapboxMap != null) && (style != null)) {
            mapboxMap.setLatLngBoundsForCameraTarget(style.getLatLngBounds());
            mapboxMap.setMinZoomPreference(style.getMinzoom());
            mapboxMap.setMaxZoomPreference(style.getMaxzoom());
        }
    }

    public JSStyle getCurrentStyle() {
        return currentStyle;
    }

    public CopyOnWriteArrayList<JSStyle> getStyles() {
        return styles;
    }

    /**
     * A null delegate is ignored. A new delegate is called at once with the current style and a
     * null JSON, and later calls from the load listener carry the style JSON.
     */
    public void addOnStyleChangedDelegate(OnStyleChangedDelegate delegate) {
        if (delegate == null) return;

        delegate.onStyleChanged(currentStyle, null);
        onStyleChangedDelegates.add(delegate);
    }

    /**
     * The delegate is not called at once, so its first call comes at the next style load.
     */
    public void addOnExtraLayersChangedDelegate(OnExtraLayersChangedDelegate delegate) {
        onExtraLayersChangedDelegates.add(delegate);
    }

    public void addOnOverlaysChangedDelegate(OnOverlaysChangedDelegate delegate) {
        onOverlaysChangedDelegates.add(delegate);
    }

    public void addOnPoiCategoriesChangedDelegate(OnPoiCategoriesChangedDelegate delegate) {
        onPoiCategoriesChangedDelegates.add(delegate);
    }

    public void removeOnStyleChangedDelegate(OnStyleChangedDelegate delegate) {
        // Removes a single delegate; the next method clears them all.
        onStyleChangedDelegates.remove(delegate);
    }

    public void removeOnStyleChangedDelegates() {
        onStyleChangedDelegates.clear();
    }

    /**
     * A null point is outside and null bounds accept any point. The edges count as inside.
     */
    public static boolean latLngInsideStyleBounds(LatLng latLng, LatLngBounds bounds) {
        if (latLng == null) {
            return false;
        }
        else if (bounds == null) {
            return true;
        }
        else {
            return containsLatitude(
                    bounds.getLatNorth(),
                    bounds.getLatSouth(),
                    latLng.getLatitude())
                    &&
                    containsLongitude(
                            bounds.getLonEast(),
                            bounds.getLonWest(),
                            latLng.getLongitude());
        }
    }

    public interface OnStyleChangedDelegate {
        void onStyleChanged(JSStyle style, String styleJson);
    }

    public interface OnExtraLayersChangedDelegate {
        void onExtraLayerChanged(String extraLayerState);
    }

    public interface OnOverlaysChangedDelegate {
        void onOverlaysChanged(String overlayState);
    }

    public interface OnPoiCategoriesChangedDelegate {
        void onPoiCategoriesChanged(String poiCategoriesState);
    }

    /**
     * Inclusive on both ends.
     */
    private static boolean containsLatitude(double latNorth, double latSouth, double latVal) {
        return latVal <= latNorth && latVal >= latSouth;
    }

    /**
     * When lonEast is below lonWest, the same inclusive range is tested with its ends swapped. For
     * example, east 10 and west 20 accept 15.
     */
    private static boolean containsLongitude(double lonEast, double lonWest, double lonVal) {
        if (lonEast >= lonWest) {
            return lonVal <= lonEast && lonVal >= lonWest;
        }
        return lonVal >= lonEast && lonVal <= lonWest;
    }

    public String getAttribution() {
        ArrayList<String> attributions = new ArrayList<>();

        if (!getCurrentStyle().attribution.isEmpty()) {
            attributions.add(getCurrentStyle().attribution);
        }

        for(JSOverlayStyle style : overlayStyles) {
            if (!style.getSelected()) {
                continue;
            }
            String attribution = style.getAttribution();
            if (!attribution.isEmpty() && !attributions.contains(attribution)) {
                attributions.add(attribution);
            }
        }

        if (attributions.size() == 0) {
            return "";
        } else {
            return "\u00a9 " + String.join(", ", attributions);
        }
    }

    /**
     * Requires a current style and a non-null isoCode. For example, style_topo with isoCode "en"
     * and only overlay_contours selected yields "/bl___topographic_map/elevation/no_poi".
     */
    public String getUrlString(String isoCode) {
        StringBuilder urlStringBuilder = new StringBuilder();

        // Style names without a case below keep this theme.
        String theme = "vector";

        // Indexed in parallel with overlayStyles.
        boolean[] overlayVisibilityState = getOverlayVisibilityState();

        switch (currentStyle.name) {
            case "style_topo":
                theme = "topo";
                break;
            case "style_livonian":
                theme = "livs";
                break;
            case "style_blackwhite":
                theme = "blackandwhite";
                break;
            case "style_tradicional":
                theme = "basic";
                break;
            case "style_lidar":
                theme = "lidar";
                break;
            case "style_ortophoto":
                theme = "ortophoto";
                break;
            case "style_newmap":
                theme = "newvector";
                break;
            case "style_ortophoto_names":
                theme = "ortophoto_georeferenced";
                break;
            case "style_topo_old":
                theme = "topo_old";
                break;
            case "style_topo_soviet":
                theme = "topo_soviet";
                break;

        }

        boolean hasLabels = false;

        // isoCode "lv" selects the first segment of each pair, and any other code selects the
        // second.
        switch (theme) {
            case "topo":
                urlStringBuilder.append(isoCode.equals("lv") ? "/bl___topografiska_karte" : "/bl___topographic_map");
                break;
            case "basic":
                urlStringBuilder.append("/bl___cl");
                break;
            case "livs":
                urlStringBuilder.append(isoCode.equals("lv") ? "/bl___lib" : "/bl___liv");
                break;
            case "blackandwhite":
                urlStringBuilder.append(isoCode.equals("lv") ? "/bl___melnbalta_karte" : "/bl___black_white_map");
                break;
            case "lidar":
                urlStringBuilder.append(isoCode.equals("lv") ? "/bl___reljefs" : "/bl___relief");
                break;
            case "ortophoto":
                urlStringBuilder.append("/bl___pl");
                break;
            case "ortophoto_georeferenced":
                urlStringBuilder.append("/bl___pl");
                hasLabels = true;
                break;
            case "topo_old":
                urlStringBuilder.append("/bl___tp7");
                break;
            case "topo_soviet":
                urlStringBuilder.append("/bl___tps");
                break;
            // Also handles "newvector", which has no case of its own.
            case "vector":
            default:
                urlStringBuilder.append(isoCode.equals("lv") ? "/bl___vektoru_karte" : "/bl___vector_map");
                break;
        }

        // overlay_poi adds no segment of its own; it only stops the no-POI segment below.
        boolean hasPois = false;

        for (int i = 0; i < overlayStyles.size(); ++i) {
            if (overlayVisibilityState[i]) {
                switch (overlayStyles.get(i).name) {
                    case "overlay_contours":
                        urlStringBuilder.append(isoCode.equals("lv") ? "/augstumliknes" : "/elevation");
                        break;
                    case "overlay_admin":
                        urlStringBuilder.append(isoCode.equals("lv") ? "/admin_ied" : "/admin_div");
                        break;
                    case "overlay_cadastre":
                        urlStringBuilder.append(isoCode.equals("lv") ? "/kadastrs" : "/cadastral");
                        break;
                    case "overlay_poi":
                        hasPois = true;
                        break;
                }
            }
        }

        if (!hasPois) {
            urlStringBuilder.append(isoCode.equals("lv") ? "/bez_interesu_punktiem" : "/no_poi");
        }

        // Set only by the ortophoto_georeferenced theme.
        if (hasLabels) {
            urlStringBuilder.append(isoCode.equals("lv") ? "/nosaukumi" : "/labels");
        }

        return urlStringBuilder.toString();
    }

}
