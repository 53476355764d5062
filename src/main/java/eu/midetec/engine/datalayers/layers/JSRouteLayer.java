/*
 * Draws a route's stops and its route line on a Mapbox map and keeps them in step with a JSRoute.
 * onCurrentRouteChanged clears the features and adds one point feature per waypoint through
 * addWaypoint. It then registers delegates that route later add, replace, remove, swap and
 * routing-result events to addWaypoint, replaceRouteStops, removeRouteStop, swapRouteStops,
 * addRouteLine and removeRouteLine, followed by updateWaypointInformations. These methods only
 * change properties on the features in the inherited featureHashMap, such as sequence, leg JSON,
 * icon-image, icon-size and shown sequence, and the style layers read those properties through
 * expressions. goalSequence and goalTargetFeature mark the stop that carries defaultIconName,
 * while the other stops use routeStopIconName.
 */
package eu.midetec.engine.datalayers.layers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import eu.midetec.engine.R;
import eu.midetec.engine.datalayers.JSCallout;
import eu.midetec.engine.datalayers.callouts.JSRouteStopCalloutView;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.navigation.JSRouteManager;
import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;

import timber.log.Timber;

import static com.mapbox.mapboxsdk.style.expressions.Expression.exponential;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.interpolate;
import static com.mapbox.mapboxsdk.style.expressions.Expression.linear;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.product;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * Layer whose main entry point is onCurrentRouteChanged; the route delegate fields declared near
 * the end are attached to each route passed in there.
 */
public class JSRouteLayer extends JSBaseObjectLayer implements JSRouteManager.OnCurrentRouteChangedDelegate {

    /**
     * Property key under which each stop feature keeps its leg's JSON object;
     * updateRouteStopSequenceVisibility reads included_sequence from it and the stop callout
     * receives the feature carrying it.
     */
    public static final String KEY_ROUTESTOP_JSON = "routestop_json";
    /**
     * Property key for the zero-based position of a stop, written by addWaypoint, renumbered by
     * removeRouteStop and swapRouteStops, and searched by getFeatureForSequence.
     */
    public static final String KEY_ROUTESTOP_SEQUENCE = "routestop_sequence";
    public static final String KEY_ROUTESTOP_HIDEINFO = "routestop_hideinfo";

    // Visible sequence
    public static final String KEY_ROUTESTOP_SEQUENCE_SHOWN = "routestop_sequence_shown";

    /**
     * Prefixes joined with the instance hashCode in the constructor, so two layers of this class
     * add differently named layers and icons to the same style.
     */
    protected static final String BASE_LINELAYER2 = "jslayer-linelayer2-";
    protected static final String BASE_ROUTESTOP_ICONNAME = "jslayer-routestop_icon-";

    /**
     * Second line layer drawn under lineLayer as a wider band in a fixed resource color, behind
     * the colored route line.
     */
    protected LineLayer lineLayer2;
    protected String lineLayerName2;
    protected String routeStopIconName;

    // Keeps a reference of the Feature associated with the current destination on the Route.
    protected Feature goalTargetFeature;
    /**
     * Sequence of the current goal stop; starts at 0, rises in addWaypoint, drops by one in
     * removeRouteStop and is reset by removeFeatures.
     */
    protected int goalSequence;
    /**
     * Key returned by addFeature for the route line, or null when no line is present;
     * animateCameraToShowRouteUI fits the camera to this feature.
     */
    protected String routeLineIdentifier;
    /**
     * When true, animateCameraToShowRouteUI switches Mapbox to connected for the camera animation
     * and back to disconnected afterwards.
     */
    public boolean dpdUser; // flag for DPD users, false by default

    public JSRouteLayer(MapView mapView, MapboxMap mapboxMap) {
        super(mapView, mapboxMap);

        dpdUser = false;

        // Built from the per-instance hashCode so the names only have to be unique per layer
        // object.
        lineLayerName2 = BASE_LINELAYER2 + hashCode;
        routeStopIconName = BASE_ROUTESTOP_ICONNAME + hashCode;

        goalSequence = 0;
    }

    /**
     * Layer order depends on the call order: addLayerBelow puts a new layer directly under the
     * named layer, so lineLayer, added after lineLayer2 under the same layer, ends up above
     * lineLayer2 and the colored line covers the wider band.
     */
    @Override
    public synchronized void createLayers() {
        polygonLayer = createPolygonLayer(polygonLayerName, sourceName, polygonLayerBelowName);
        lineLayer2 = createLineLayer2(lineLayerName2, sourceName, lineLayerBelowName);
        lineLayer = createLineLayer(lineLayerName, sourceName, lineLayerBelowName);
        pointLayer = createPointLayer(pointLayerName, sourceName, pointLayerBelowName);
    }

    /**
     * The base show handles the inherited layers, so lineLayer2 is toggled here; it is null when
     * no style was loaded at creation time.
     */
    @Override
    public synchronized void show() {
        super.show();


        if (lineLayer2 != null) {
            lineLayer2.setProperties(
                visibility(Property.VISIBLE)
            );
        }
    }

    @Override
    public synchronized void hide() {
        super.hide();

        if (lineLayer2 != null) {
            lineLayer2.setProperties(
                visibility(Property.NONE)
            );
        }
    }

    /**
     * Pushes a snapshot of featureHashMap to the map, either by updating the source already in the
     * style or by adding a new one; when no style is loaded it returns the existing source field
     * unchanged.
     */
    @Override
    protected synchronized GeoJsonSource createSource(String sourceName) {
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<>(featureHashMap.values()));
        Style style = this.mapboxMap.getStyle();
        if (style != null) {
            GeoJsonSource _source = (GeoJsonSource) style.getSource(sourceName);
            if (_source == null) {
                // Tolerance 0 turns off line simplification in the source, so the route line keeps
                // every vertex at low zoom.
                GeoJsonOptions geoJsonOptions = new GeoJsonOptions().withTolerance(0.0f);
                _source = new GeoJsonSource(sourceName, featureCollection, geoJsonOptions);
                style.addSource(_source);
            } else {
                _source.setGeoJson(featureCollection);
            }
            return _source;
        }

        return source;
    }

    /**
     * Symbol layer whose icon, opacity, size and label all come from per-feature properties, so
     * changing a feature's properties and reloading the source is enough to restyle a stop. An
     * existing layer with the same name is returned as is, without its properties being applied
     * again. Icon size runs linearly from 0.65 times icon-size at zoom 8 to 1 times at zoom 15; at
     * zoom 11.5 with icon-size 1 that gives 0.825. The label shows KEY_ROUTESTOP_SEQUENCE_SHOWN
     * and stays empty on features where that key was removed.
     */
    @Override
    protected SymbolLayer createPointLayer(String newLayerName, String sourceName, String belowLayerName) {
        Style style =  this.mapboxMap.getStyle();
        if (style == null) {
            return null;
        }

        SymbolLayer targetLayer = (SymbolLayer) style.getLayer(newLayerName);

        if (targetLayer == null) {
            targetLayer = new SymbolLayer(newLayerName, sourceName);
            targetLayer.setProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconOptional(false),
                PropertyFactory.iconImage(Expression.get("icon-image")),
                PropertyFactory.iconOpacity(Expression.get("opacity")),
                PropertyFactory.textField(Expression.get(KEY_ROUTESTOP_SEQUENCE_SHOWN)),
                PropertyFactory.textOptional(false),
                PropertyFactory.textOffset(new Float[]{0.8f, -0.8f}),
                PropertyFactory.textSize(14f),
                PropertyFactory.textHaloWidth(1f),
                PropertyFactory.textHaloColor(Color.WHITE),
                PropertyFactory.textOpacity(0.8f),
                PropertyFactory.textFont(new String[]{"Open Sans Bold"}),
                PropertyFactory.textColor(Color.BLACK),
                PropertyFactory.textAllowOverlap(false),
                PropertyFactory.textAnchor("bottom-left"),
                PropertyFactory.iconSize(
                    interpolate(
                        linear(),
                        zoom(),
                        stop(8f, product(
                            literal(0.65f),
                            get("icon-size")
                        )),
                        stop(15f, product(
                            literal(1f),
                            get("icon-size")
                        ))
                    )
                ),
                PropertyFactory.iconAnchor("bottom")
            );

            // Only Point geometries are drawn here, so the route line feature in the same source
            // is skipped by this layer.
            targetLayer.setFilter(Expression.eq(Expression.geometryType(), "Point"));

            style.addLayerBelow(targetLayer, belowLayerName);
        }

        return targetLayer;
    }

    /**
     * Band under the route line: fixed color, width 5 at zoom 8 to 8 at zoom 15, opacity 0.5 at
     * zoom 8 to 0.35 at zoom 12. Exponential base 1 makes the opacity change linear. As with the
     * other layers, an existing layer of that name is returned untouched.
     */
    protected LineLayer createLineLayer2(String newLayerName, String sourceName, String belowLayerName) {

        Style style = this.mapboxMap.getStyle();
        if (style == null) {
            return null;
        }

        LineLayer targetLayer = (LineLayer) style.getLayer(newLayerName);

        if (targetLayer == null) {
            targetLayer = new LineLayer(newLayerName, sourceName);
            targetLayer.setProperties(
                PropertyFactory.lineColor(context.getResources().getColor(R.color.mapview_scalebar)),
                PropertyFactory.lineWidth(
                    interpolate(
                        linear(),
                        zoom(),
                        stop(8f, 5f),
                        stop(15f, 8f)
                    )
                ),

                PropertyFactory.lineOpacity(
                    interpolate(
                        exponential(1f),
                        zoom(),
                        stop(8f, 0.5f),
                        stop(12f, 0.35f)
                    )
                )
            );

            // Line layers only take LineString features, so stop points in the shared source are
            // not drawn as lines.
            targetLayer.setFilter(Expression.eq(Expression.geometryType(), "LineString"));

            style.addLayerBelow(targetLayer, belowLayerName);
        }

        return targetLayer;
    }

    /**
     * Main route line: color read from each feature's line-color property, which addRouteLine
     * writes, and width 2 to 5 across zoom 8 to 15, narrower than the band below it so the band
     * shows at both edges.
     */
    @Override
    protected LineLayer createLineLayer(String newLayerName, String sourceName, String belowLayerName) {

        Style style = this.mapboxMap.getStyle();
        if (style == null) {
            return null;
        }

        LineLayer targetLayer = (LineLayer) style.getLayer(newLayerName);
        if (targetLayer == null) {
            targetLayer = new LineLayer(newLayerName, sourceName);
            targetLayer.setProperties(
                PropertyFactory.lineColor(Expression.get("line-color")),
                PropertyFactory.lineWidth(
                    interpolate(
                        linear(),
                        zoom(),
                        stop(8f, 2f),
                        stop(15f, 5f)
                        )
                ),

                PropertyFactory.lineOpacity(
                    interpolate(
                        exponential(1f),
                        zoom(),
                        stop(8f, 0.5f),
                        stop(12f, 0.35f)
                    )
                )
            );

            targetLayer.setFilter(Expression.eq(Expression.geometryType(), "LineString"));

            style.addLayerBelow(targetLayer, belowLayerName);
        }

        return targetLayer;
    }

    //region Default TARGET icon
    public boolean setDefaultRouteStopIcon(Bitmap bitmap) {
        // Registers the bitmap under routeStopIconName, the icon given to every non-goal stop by
        // addWaypoint, removeRouteStop, replaceRouteStops and swapRouteStops; returns whatever
        // addIcon reports.
        return addIcon(this.routeStopIconName, bitmap);
    }

    //endregion

    //region JSRouteLayerAnimationDelegate

    public void animateDroppedPinAppear(final Feature feature, final JSRouteLayerAnimationDelegate completionDelegate) {
        // Two-stage drop animation: icon-size grows from 0.5 to 1.5 over 200 ms, then a second
        // animator settles it from 1.5 to 1 over 100 ms. The completion delegate runs only after
        // the second stage, and a feature without properties returns at once without calling it.
        final JsonObject properties = feature.properties();
        if (properties == null) {
            return;
        }

        // The animateDropAppear flag is set to 1 for the whole animation and cleared to 0 when the
        // second stage ends.
        properties.addProperty("animateDropAppear", 1);
        reloadSources();

        ValueAnimator animatorA = ValueAnimator.ofFloat(
            0.5f,
            1.5f
        );

        animatorA.setInterpolator(new LinearInterpolator());
        // Every frame writes icon-size into the feature's own properties and reloads the sources,
        // because the point layer reads icon-size from the source data, not from a layer property.
        animatorA.setDuration(200);

        animatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float) animation.getAnimatedValue();
                final float f = value.floatValue();

                properties.addProperty("icon-size", value);
                reloadSources();
            }
        });

        animatorA.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The second stage is created only when the first ends, so the two stages run one
                // after the other and never overlap.
                ValueAnimator animatorB = ValueAnimator.ofFloat(
                    1.5f,
                    1f
                );
                animatorB.setInterpolator(new LinearInterpolator());
                animatorB.setDuration(100);

                animatorB.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final Float value = (Float)animation.getAnimatedValue();
                        final float f = value.floatValue();

                        properties.addProperty("icon-size", value);
                        reloadSources();
                    }
                });
                animatorB.start();

                animatorB.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Clears the flag and reloads once more so the final state reaches the map
                        // before the delegate is told.
                        properties.addProperty("animateDropAppear", 0);
                        reloadSources();

                        if (completionDelegate != null) {
                            completionDelegate.onComplete(feature);
                        }
                    }
                });
            }
        });

        animatorA.start();
    }

    /**
     * Grows icon-size from 0.2 to 1 over 200 ms, reloading the sources every frame, then calls the
     * delegate if one was given. A feature without properties returns at once without calling it.
     */
    public void animatePinAppear(final Feature feature, final JSRouteLayerAnimationDelegate completionDelegate) {
        final JsonObject properties = feature.properties();
        if (properties == null) {
            return;
        }

        properties.addProperty("animateAppear", 1);
        reloadSources();

        ValueAnimator animator = ValueAnimator.ofFloat(
            0.2f,
            1f
        );

        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float) animation.getAnimatedValue();
                final float f = value.floatValue();

                properties.addProperty("icon-size", value);
                reloadSources();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (completionDelegate != null) {
                    completionDelegate.onComplete(feature);
                }
            }
        });

        animator.start();
    }

    /**
     * Shrinks icon-size from 1 to 0.2 over 200 ms and leaves the feature at 0.2; addWaypoint
     * relies on its delegate to change the icon and grow the pin back.
     */
    public void animatePinDisappear(final Feature feature, final JSRouteLayerAnimationDelegate completionDelegate) {
        final JsonObject properties = feature.properties();
        if (properties == null) {
            return;
        }

        properties.addProperty("animateDisappear", 1);
        reloadSources();

        ValueAnimator animator = ValueAnimator.ofFloat(
            1f,
            0.2f
        );

        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float) animation.getAnimatedValue();
                final float f = value.floatValue();

                properties.addProperty("icon-size", value);
                reloadSources();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (completionDelegate != null) {
                    completionDelegate.onComplete(feature);
                }
            }
        });

        animator.start();
    }

    //endregion

    //region Route Supportive features & lines

    public Feature addWaypoint(final JSRoute.Leg leg, final int sequence) {
        // Legs at the current location produce no feature and return null, so such waypoints have
        // no pin and getFeatureForSequence finds nothing for their sequence.
        boolean useCurrentLocation = leg.isCurrentLocation();
        if (useCurrentLocation) {
            return null;
        }

        Point point = leg.getPoint();
        if (useCurrentLocation) {
            // Use a placeholder point
            point = Point.fromLngLat(0, 0);
        }

        // A leg without a point is placed at 0,0 so that its feature, sequence and leg JSON still
        // exist for later renumbering and lookups.
        if (point == null) {
            point = Point.fromLngLat(0, 0);
        }

        Feature feature = Feature.fromGeometry(point);
        // addFeature puts the feature into featureHashMap; the properties fetched next belong to
        // that stored feature.
        addFeature(feature);

        JsonObject properties = getFeatureProperties(feature);

        properties.addProperty(KEY_ROUTESTOP_SEQUENCE, sequence);
        properties.add(KEY_ROUTESTOP_JSON, leg.getJsonObject());

        if (useCurrentLocation && properties != null) {
            properties.addProperty("opacity", 0f);
        }

        // A sequence above the current goal makes this stop the new goal. For example, with stops
        // 0 and 1 and goal 1, adding sequence 2 shrinks stop 1, switches it to the route stop icon
        // and grows it back, while stop 2 gets the goal icon at size 1 with no animation.
        if (sequence > goalSequence) {
            // Move the target away from the old Goal feature
            if (goalTargetFeature != null) {
                // Animate OUT the old goal target
                animatePinDisappear(goalTargetFeature, new JSRouteLayerAnimationDelegate() {
                    @Override
                    public void onComplete(Feature feature) {
                        // Update old goal target to use RouteStop icon
                        JsonObject properties = getFeatureProperties(feature);
                        if (properties != null) {
                            properties.addProperty("icon-image",routeStopIconName);
                        }

                        // Animate in the old goal
                        animatePinAppear(feature, null);
                    }
                });

            }

            // The new feature becomes the goal, without an appear animation
            if (properties != null) {
                // Use the goal icon for the new last stop
                properties.addProperty("icon-image", defaultIconName);
                properties.addProperty("icon-size", 1f);
            }

            // Goal state is updated right away; the old goal's icon change happens later, in the
            // disappear callback.
            goalSequence = sequence;
            goalTargetFeature = feature;
        }

        // Another feature has been added for the goal sequence
        if (sequence == goalSequence) {
            // A feature added at the goal's own sequence becomes the goal without any icon change;
            // for example, the first waypoint at sequence 0 while goalSequence is still 0 keeps
            // whatever icon-image it already has.
            goalTargetFeature = feature;
        }

        // Labels depend on goalSequence, which may have just changed, so they are recalculated
        // after every added stop.
        updateRouteStopSequenceVisibility();

        return feature;
    }

    /**
     * Treats each list index as the stop's sequence and attaches that leg's latest JSON to the
     * matching feature, then refreshes the callout so open callouts show the new data. Indices
     * with no feature, such as current-location legs, are skipped. Labels are recalculated at the
     * end because they are read from the JSON that was just replaced.
     */
    public void updateWaypointInformations(ArrayList<JSRoute.Leg> waypoints) {
        for (int i = 0; i < waypoints.size(); i++) {
            JSRoute.Leg leg = waypoints.get(i);
            Feature feature = getFeatureForSequence(i);
            if (feature != null) {
                Timber.e("SEQUENCE: %d", i);
                Timber.e("Feature: %s", feature.toJson());
                // add with an existing key overwrites the previous leg JSON.
                getFeatureProperties(feature).add(JSRouteLayer.KEY_ROUTESTOP_JSON, leg.getJsonObject());
                updateCalloutView(feature);
            }
        }
        updateRouteStopSequenceVisibility();
    }

    /**
     * Removes one stop and closes the gap in the numbering. Every feature is first given the route
     * stop icon; the features above the removed sequence shift down by one, and the feature whose
     * sequence matches the lowered goalSequence becomes the goal and gets the goal icon. For
     * example, with stops 0 to 3 and goal 3, removing 1 renumbers 2 and 3 to 1 and 2, and the
     * former stop 3, now 2, stays the goal.
     */
    public void removeRouteStop(Feature feature) {
        int sequence = JsonUtils.getInt(getFeatureProperties(feature), KEY_ROUTESTOP_SEQUENCE);
        if (sequence == -1) return;

        // A stored sequence of -1 returns before this point, so nothing is removed and no numbers
        // change.
        removeFeature(feature);

        // One stop fewer, so the goal sequence moves down
        goalSequence--;

        // Recalculate all sequence numbers and find new 'Goal' feature
        for (Feature routeStopFeature: featureHashMap.values()) {
            JsonObject featureProps = routeStopFeature.properties();
            if (featureProps == null) {
                continue;
            }
            // Also written on the route line feature, which the point layer's Point filter keeps
            // from being drawn.
            featureProps.addProperty("icon-image", routeStopIconName);

            JsonObject properties = getFeatureProperties(routeStopFeature);
            int featureSequence = JsonUtils.getInt(properties, KEY_ROUTESTOP_SEQUENCE);
            if (featureSequence > sequence) {
                --featureSequence;
                properties.addProperty(KEY_ROUTESTOP_SEQUENCE, featureSequence);
            }
            // Checked after any shift, so the comparison uses the new number.
            if (featureSequence == goalSequence) {
                goalTargetFeature = routeStopFeature;
            }
        }
        JsonObject featureProps = goalTargetFeature.properties();
        if (featureProps != null) {
            featureProps.addProperty("icon-image", defaultIconName);
        }

        updateRouteStopSequenceVisibility();
    }

    public void replaceRouteStops(int sequenceO, JSRoute.Leg leg) {
        for (Feature feature: featureHashMap.values()) {
            JsonObject properties = getFeatureProperties(feature);
            int sequence = JsonUtils.getInt(properties, KEY_ROUTESTOP_SEQUENCE);
            if (sequence != sequenceO) continue;

            // Create a new feature and replace it with current.

            Point point = leg.getPoint();
            if (point == null) {
                point = Point.fromLngLat(0, 0);
            }
            Feature replacementFeature = Feature.fromGeometry(point);
            // Swaps in a fresh feature at the new point, under a new key, while keeping the old
            // sequence, so the stop keeps its place in the order.
            removeFeature(feature);
            addFeature(replacementFeature);

            properties = getFeatureProperties(replacementFeature);

            properties.addProperty(KEY_ROUTESTOP_SEQUENCE, sequence);
            properties.add(KEY_ROUTESTOP_JSON, leg.getJsonObject());
            if (sequence == goalSequence) {
                // Goal
                properties.addProperty("icon-image", defaultIconName);
                goalTargetFeature = replacementFeature;
            } else {
                // Any stop
                properties.addProperty("icon-image", routeStopIconName);
            }
            properties.addProperty("icon-size", 1f);
            // Stops after the first matching feature, so only one stop is replaced and iteration
            // does not continue over the map just changed by removeFeature and addFeature.
            break;
        }

        updateRouteStopSequenceVisibility();
    }

    /**
     * Exchanges the stored sequence numbers of the two matching features and stops as soon as both
     * are found. If one of the two was the goal, the old goal gets the route stop icon and its
     * partner gets the goal icon. For example, swapping 1 and 3 with goal 3 leaves the former stop
     * 1 holding sequence 3 and the goal icon. When only one of the sequences exists, its number is
     * still rewritten but the goal icon does not move.
     */
    public void swapRouteStops(int firstSequence, int secondSequence) {
        int count = 0;
        Feature firstFeature = null;
        Feature secondFeature = null;
        for (Feature feature: featureHashMap.values()) {
            JsonObject properties = getFeatureProperties(feature);
            int sequence = JsonUtils.getInt(properties, KEY_ROUTESTOP_SEQUENCE);
            if (sequence == firstSequence) {
                properties.addProperty(KEY_ROUTESTOP_SEQUENCE, secondSequence);
                ++count;
                firstFeature = feature;
            } else if (sequence == secondSequence) {
                properties.addProperty(KEY_ROUTESTOP_SEQUENCE, firstSequence);
                ++count;
                secondFeature = feature;
            }
            // The goal handling below runs only once both features are known, since both are
            // needed to move the icon.
            if (count != 2) continue;

            // If the goal took part in the swap, move the goal icon
            if (firstSequence == goalSequence || secondSequence == goalSequence) {
                JsonObject properties2;
                properties2 = goalTargetFeature.properties();
                if (properties2 != null) {
                    properties2.addProperty("icon-image", routeStopIconName);
                }

                if (firstSequence == goalSequence) {
                    goalTargetFeature = secondFeature;
                } else {
                    goalTargetFeature = firstFeature;
                }
                properties2 = goalTargetFeature.properties();
                if (properties2 != null) {
                    properties2.addProperty("icon-image", defaultIconName);
                }
            }
            break;
        }

        updateRouteStopSequenceVisibility();
    }

    /**
     * Adds a LineString feature for the given points; null or empty input does nothing. Earlier
     * lines are not removed here, which is why callers run removeRouteLine first.
     */
    public void addRouteLine(ArrayList<Point> points) {
        if (points == null || points.size() < 1) return;

        LineString lineString = LineString.fromLngLats(points);
        JsonObject properties = new JsonObject();
        // Drops the alpha byte and formats the color as #RRGGBB for the line-color expression; a
        // resource color 0xFF3366CC becomes "#3366CC".
        properties.addProperty("line-color", String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.routelayer_routeline))));

        Feature feature = Feature.fromGeometry(lineString, properties);
        routeLineIdentifier =  addFeature(feature);
    }

    /**
     * Removes every LineString feature, not only the one in routeLineIdentifier, so any line left
     * over from earlier calls is cleared as well.
     */
    public void removeRouteLine() {
        ArrayList<Feature> featuresToRemove = new ArrayList<>();
        for (Feature feature: featureHashMap.values()) {
            // Matches are collected first and removed in a second loop, so featureHashMap is not
            // changed while it is being iterated.
            if (feature.geometry().type().equals("LineString")) {
                featuresToRemove.add(feature);
            }
        }

        for (Feature feature: featuresToRemove) {
            removeFeature(feature);
        }

        // Remove route line reference
        routeLineIdentifier = null;
    }

    @Override
    public void removeFeatures() {
        // Goal state is reset with the features, so the next addWaypoint run starts again from
        // sequence 0.
        this.goalTargetFeature = null;
        this.goalSequence = 0;
        super.removeFeatures();
    }

    /**
     * Fades the stops and the route line out over 400 ms by replacing layer properties each frame
     * with values scaled by a factor running from 1 to 0. At factor 0.5 icons are 0.325 at zoom 8,
     * the line is 1 wide at zoom 8 and its opacity is 0.25. The frame values replace the
     * per-feature icon-size and opacity expressions, so the pins animate all together. lineLayer2
     * is not faded.
     */
    public void animateHide(final JSRouteLayerAnimationDelegate delegate) {

        ValueAnimator animator = ValueAnimator.ofFloat(
            1f,
            0f
        );

        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(400);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float)animation.getAnimatedValue();
                final float f = value.floatValue();

                if (pointLayer != null) {
                    // Icon size uses the literal factor in place of each feature's icon-size, so
                    // per-pin sizes are ignored while the fade runs.
                    pointLayer.setProperties(
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconOptional(false),
                        PropertyFactory.iconImage(Expression.get("icon-image")),
                        PropertyFactory.iconAnchor("bottom"),
                        PropertyFactory.iconSize(
                            interpolate(
                                linear(),
                                zoom(),
                                stop(8f, product(
                                    literal(0.65f),
                                    literal(value))
                                ),
                                stop(15f, product(
                                    literal(1f),
                                    literal(value))
                                )
                            )
                        ),
                        PropertyFactory.iconOpacity(value)
                    );
                }

                if (lineLayer != null) {
                    lineLayer.setProperties(
                        PropertyFactory.lineColor(Expression.get("line-color")),
                        PropertyFactory.lineWidth(
                            interpolate(
                                linear(),
                                zoom(),
                                stop(8f, 2f * f),
                                stop(15f, 5f * f)
                            )
                        ),

                        PropertyFactory.lineOpacity(
                            interpolate(
                                exponential(1f),
                                zoom(),
                                stop(8f, 0.5f * f),
                                stop(12f, 0.35f * f)
                            )
                        )
                    );
                }
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Restores the same expression-based properties that createPointLayer and
                // createLineLayer set, so the layers draw at full size again once the fade ends
                // unless the caller hides them in the delegate.
                if (pointLayer != null) {
                    pointLayer.setProperties(
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconOptional(false),
                        PropertyFactory.iconImage(Expression.get("icon-image")),
                        PropertyFactory.iconSize(
                            interpolate(
                                linear(),
                                zoom(),
                                stop(8f, product(
                                    literal(0.65f),
                                    get("icon-size"))
                                ),
                                stop(15f, product(
                                    literal(1f),
                                    get("icon-size"))
                                )
                            )
                        ),
                        PropertyFactory.iconOpacity(Expression.get("opacity")),
                        PropertyFactory.iconAnchor("bottom")
                    );
                }

                if (lineLayer != null) {
                    lineLayer.setProperties(
                        PropertyFactory.lineColor(Expression.get("line-color")),
                        PropertyFactory.lineWidth(
                            interpolate(
                                linear(),
                                zoom(),
                                stop(8f, 2f),
                                stop(15f, 5f)
                            )
                        ),

                        PropertyFactory.lineOpacity(
                            interpolate(
                                exponential(1f),
                                zoom(),
                                stop(8f, 0.5f),
                                stop(12f, 0.35f)
                            )
                        )
                    );
                }

                if (delegate != null) {
                    // The delegate receives null because no single feature is involved.
                    delegate.onComplete(null);
                }
            }
        });

        animator.start();
    }

    /**
     * The route stop callout receives the feature and this layer; its views are created and filled
     * before its map coordinate is set.
     */
    @Override
    // Replace the generic callout view with one for route stops
    protected JSCallout createPointCalloutView(Feature feature, LatLng coordinate) {
        JSRouteStopCalloutView calloutView = new JSRouteStopCalloutView(context, feature, this);
        calloutView.initViews();
        calloutView.updateViews();
        calloutView.setCoordinates(coordinate);

        return calloutView;
    }

    /**
     * Callouts are stored by the feature's id string; a stop without an open callout is ignored.
     */
    public void hideCalloutForRouteStop(Feature feature) {
        String key = JsonUtils.getFeatureString(feature, "id");
        JSCallout calloutView = this.calloutHashMap.get(key);
        if (calloutView == null) {
            return;
        }

        hideCallout(calloutView);
    }

    /**
     * Centers the callout horizontally over the stop and raises it above the pin by the icon's
     * height at the current zoom, since the pin is anchored at its bottom. The factor matches
     * createPointLayer's scale of 0.65 at zoom 8 to 1 at zoom 15, without the per-feature
     * icon-size. When no icon name or bitmap is found, the offset stays 0 and the callout sits
     * directly above the point.
     */
    @Override
    protected void updateCalloutPosition(JSCallout calloutView) {
        LatLng coordinates = calloutView.getCoordinates();
        PointF screenCoordinates = mapboxMap.getProjection().toScreenLocation(coordinates);

        Feature feature = featureHashMap.get(calloutView.getIdentifier());
        String iconName = JsonUtils.getFeatureString(feature, "icon-image");
        int offset = 0;

        if (iconName != null && !iconName.isEmpty()) {
            Bitmap bitmap = iconHashMap.get(iconName);
            if (bitmap != null) {
                double zoom = mapboxMap.getCameraPosition().zoom;
                double factor = 0.65;
                if (zoom <= 8) {
                    factor = 0.65;
                } else if (zoom >= 15) {
                    factor = 1.0;
                } else {
                    double f = 8;
                    double offsetFactor = 0.35;

                    // Linear from 0.65 at zoom 8 toward 1.0 at zoom 15. For example, zoom 11.5
                    // gives 0.65 + 0.35 * 3.5 / 7 = 0.825.
                    factor = 0.65 + offsetFactor * (zoom - f) / 7;
                }

                // For a 64 px tall bitmap at zoom 11.5, the factor 0.825 gives 52.8, truncated to
                // an offset of 52 px.
                int width = (int)(bitmap.getWidth() * factor);
                int height = (int)(bitmap.getHeight() * factor);

                offset = height;
            }
        }

        calloutView.setX(screenCoordinates.x - calloutView.getWidth() / 2);
        calloutView.setY(screenCoordinates.y - calloutView.getHeight() - offset);
    }

    /**
     * Linear scan that returns the first feature, in map iteration order, whose stored sequence
     * matches, or null if none does.
     */
    public Feature getFeatureForSequence(int desiredSequence) {
        for (Feature feature: featureHashMap.values()) {
            JsonObject properties = getFeatureProperties(feature);
            int featureSequence = JsonUtils.getInt(properties, KEY_ROUTESTOP_SEQUENCE);
            if (desiredSequence == featureSequence) {
                return feature;
            }
        }

        return null;
    }
    //endregion

    //region Route

    public Feature getGoalTargetFeature() {
        // Returns the stop that addWaypoint, removeRouteStop, replaceRouteStops or swapRouteStops
        // last marked as goal; null after removeFeatures.
        return goalTargetFeature;
    }

    public String getRouteStopIconName() {
        return routeStopIconName;
    }

    /**
     * Posts to the main looper so the camera calls run on the UI thread whatever thread calls
     * this. The route line geometry is fitted into the view with 80 dp padding, reduced to padding
     * / 2.5 on the top side; at 240 px that top padding is 96 px.
     */
    public void animateCameraToShowRouteUI() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing to show without a map or a route line
                if (mapboxMap == null || routeLineIdentifier == null) return;
                // Get route line
                Feature feature = featureHashMap.get(routeLineIdentifier);
                if (feature == null) return;
                // Get route line geometry
                Geometry geometry = feature.geometry();
                if (geometry == null) return;
                // Check if disconnect needed
                if (disconnectMapWhenPossible()) {
                    // Connect map temporarily to show animation to new route UI
                    Mapbox.setConnected(true);
                }

                // Calculate padding around route geometry
                int padding = ContextUtils.calculatePixelsForDP(context, 80);
                // The fit is computed with tilt 0 and the current tilt is put back into the final
                // position, so fitting does not change the user's tilt.
                double tilt =  mapboxMap.getCameraPosition().tilt;

                // Padding is given in left, top, right, bottom order, and the current bearing is
                // kept.
                CameraPosition cameraPosition = mapboxMap.getCameraForGeometry(
                        geometry,
                        new int[]{padding, (int) (padding / 2.5), padding, padding},
                        mapboxMap.getCameraPosition().bearing,
                        0);

                if (cameraPosition == null) return;

                // Only target, zoom and bearing come from the fitted position, which returns early
                // above if no fit was found.
                CameraPosition newCameraPosition = new CameraPosition.Builder().target(cameraPosition.target)
                        .zoom(cameraPosition.zoom)
                        .tilt(tilt)
                        .bearing(cameraPosition.bearing)
                        .build();

                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
                // Check if disconnect needed
                if (disconnectMapWhenPossible()) {
                    Timber.d("Disconnect map for DPD user");
                    // Disconnect map for DPD users only
                    Mapbox.setConnected(false);
                }
            }
        });
    }

    /**
     * Only dpdUser decides whether the map is connected and disconnected around the camera
     * animation.
     */
    private boolean disconnectMapWhenPossible() {
        return this.dpdUser;
    }

    /**
     * Sequence labels are shown only when goalSequence is above 1, i.e. once the goal sits at
     * sequence 2 or higher. Each label is the leg's included_sequence plus one, so
     * included_sequence 0 shows as 1. Otherwise the label key is removed and the text layer shows
     * nothing.
     */
    public void updateRouteStopSequenceVisibility() {
        boolean showSequence;
        int sequence=0;

        for (Feature stopFeature : featureHashMap.values()) {
            JsonObject properties = getFeatureProperties(stopFeature);
            showSequence = goalSequence > 1;
            if (showSequence) {
                JsonObject json = JsonUtils.getJsonObject(properties, KEY_ROUTESTOP_JSON);
                int includedSequence = JsonUtils.getInt(json, "included_sequence");
                sequence = includedSequence + 1;
                properties.addProperty(KEY_ROUTESTOP_SEQUENCE_SHOWN, sequence);
            } else {
                properties.remove(KEY_ROUTESTOP_SEQUENCE_SHOWN);
            }
        }
    }

    //region Route callbacks

    @Override
    public void onCurrentRouteChanged(JSRoute route) {
        // Rebuilds all features from scratch: each waypoint gets its list index as sequence, so
        // the last one added with a sequence above goalSequence ends up as the goal.
        removeFeatures();

        int sequence = 0;
        for (JSRoute.Leg waypoint: route.getWaypoints()) {
            addWaypoint(waypoint, sequence);
            ++sequence;
        }

        // The features were only changed in memory, so the UI reload pushes them to the map in one
        // step before the delegates are registered.
        reloadSourcesUI();

        route.addOnWaypointAddedDelegate(onWaypointAddedDelegate);
        route.addOnWaypointReplacedDelegate(onWaypointReplacedDelegate);
        route.addOnWaypointRemovedDelegate(onWaypointRemovedDelegate);
        route.addOnWaypointSwappedDelegate(onWaypointSwappedDelegate);

        route.addOnRouteApiItemChangedDelegate(onRouteApiItemChangedDelegate);
    }

    /**
     * Replaces the route line with the selected path from the new routing result, refreshes each
     * stop's leg data and redraws. With one waypoint or none, any line is removed even when no
     * result is present.
     */
    JSRoute.OnRouteApiItemChangedDelegate onRouteApiItemChangedDelegate = new JSRoute.OnRouteApiItemChangedDelegate() {

        @Override
        public void onRouteApiItemChanged(JSRoute route, boolean emitted) {
            Timber.e("ROUTE On Received " + route.hashCode());

            // Fewer than two waypoints cannot form a route, so an old line would otherwise stay on
            // the map.
            if (route.waypoints.size() <= 1) {
                removeRouteLine();
            }

            // The old line is removed first because addRouteLine only adds.
            if (route.routeApiItem != null) {
                removeRouteLine();
                addRouteLine(route.routeApiItem.getRouteLine(route.selectedPath));
            }

            updateWaypointInformations(route.getWaypoints());

            reloadSourcesUI();
        }

        @Override
        public void onFailure(JSRoute route, boolean emitted, int errorCode) {
            // Keep callouts up to date even when the route request fails
            updateWaypointInformations(route.getWaypoints());

            removeRouteLine();
        }
    };

    /**
     * The new waypoint is taken to be the last in the list, so its sequence is size minus one; a
     * list of four gives sequence 3, which becomes the goal when it exceeds the current goal.
     */
    JSRoute.OnWaypointAddedDelegate onWaypointAddedDelegate = new JSRoute.OnWaypointAddedDelegate() {

        @Override
        public void onWaypointAdded(JSRoute route, JSRoute.Leg waypoint) {
            Timber.e("ON WAYPOINT ADDED");
            int sequence = 0;
            if (route.waypoints != null) {
                // A null waypoint list falls back to sequence 0.
                sequence = route.waypoints.size() - 1;
            }
            addWaypoint(waypoint, sequence);
        }
    };

    /**
     * Replaces the stop's feature first, then refreshes every stop's leg data from the route.
     */
    JSRoute.OnWaypointReplacedDelegate onWaypointReplacedDelegate = new JSRoute.OnWaypointReplacedDelegate() {

        @Override
        public void onWaypointReplaced(JSRoute route, int sequence, JSRoute.Leg waypoint) {
            replaceRouteStops(sequence, waypoint);
            updateWaypointInformations(route.getWaypoints());
        }
    };

    JSRoute.OnWaypointRemovedDelegate onWaypointRemovedDelegate = new JSRoute.OnWaypointRemovedDelegate() {

        @Override
        public void onWaypointRemoved(JSRoute route, int sequence) {
            // Read before removeRouteStop, which lowers goalSequence; comparing afterwards would
            // test against the wrong number.
            boolean isTarget = (sequence == goalSequence);
            removeRouteStop(getFeatureForSequence(sequence));

            // Skip the update when the goal waypoint was removed
            if (isTarget) return;

            updateWaypointInformations(route.getWaypoints());
        }
    };

    /**
     * Swaps the stored sequences first, then reattaches leg data by index so each feature receives
     * the leg now at its new position.
     */
    JSRoute.OnWaypointSwappedDelegate onWaypointSwappedDelegate = new JSRoute.OnWaypointSwappedDelegate() {

        @Override
        public void onWaypointSwapped(JSRoute route, int firstSequence, int secondSequence ) {
            swapRouteStops(firstSequence, secondSequence);
            updateWaypointInformations(route.getWaypoints());
        }
    };

    //endregion


    //endregion
}
