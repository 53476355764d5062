package eu.midetec.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import eu.midetec.android.R;

/**
 * MapView is a view that displays map tiles. Content can be overlaid with
 * markers in the form of {@link AnnotationView}s, and the display scrolls and
 * scales accordingly.
 */
public class MapView extends ViewGroup implements View.OnClickListener, DiscloseClickListener {
	float zoom;
	float heading;
	long lastUpdateTime;
	GeoPoint lastCenter, userCoordinate;
	private GeoPoint scrollTarget;
	public boolean trackingUser;
	private float maxZoom, minZoom, effectiveMinZoom;
	private float annotationScale;
	private int tileDrawSize, contentInset;
	private double baseWorldSize, zoomScale, projectionScaledSize, worldSize;
	BoundingBox worldBounds = new BoundingBox(-180.0, 90.0, 180.0, -90.0);
	private BoundingBox mapConstraints;
	int zoomLevel;
	double tileScale;
	private PixelBounds contentBounds = new PixelBounds();
	private boolean settingRegion, layoutDirty = false;
	MapType mapType = MapType.NEW_MAP;
	boolean touchActive, regionNotifyBlocked = false, scrollInProgress;
	boolean regionNotifyBlockedFlag = false;
	long lastMoveTime = 0L;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	Annotation selectedAnnotation;
	private AnnotationView selectedView;
	private double tileBaseSize;
	DisplayMetrics metrics;
	Scroller scroller;
	Rect scrollLimits = new Rect();
	public SensorManager sensorManager;
	public CompassSensor compassListener;
	public List layers = new Vector();
	Set readyTiles = new HashSet();
	private TileView tileView;
	public TileSource tileSource;
	private CalloutView calloutView;
	Selection selection = null;
	UserLocationMarker userMarker;
	Bitmap placeholderTile;
	Location lastLocation;
	int pass1Index = 0, pass2Index = 0, pass3Index = 0, pass4Index = 0;
	public MapListener mapListener;
	public TileCache tileCache;
	MapEventListener eventListener;
	ScaleBar scaleBar;
	Toast waitingToast;
	UserLocationLayer userLocationLayer;
	private Map<Annotation, AnnotationView> annotationViews = new HashMap<>();
	private List<AnnotationView> sortedAnnotations = new ArrayList<>();

	/**
	 * Smooths the heading towards the given direction and points the user
	 * marker in that direction.
	 */
	void updateHeading(float direction) {
		// This blends 70% of the new direction with 30% of the old heading, for example 0 then 100
		// gives 70. The marker still gets the raw direction.
		heading = 0.7F * direction + heading * 0.3F;
		userMarker.setDirection(direction);
		if (userCoordinate != null) {
			// A redraw is only needed once a user coordinate exists to show the marker.
			invalidate();
		}
	}

	/**
	 * Draws the base tile and all layer tiles at the given tile position if it
	 * lies within the given tile range. Tiles that still have to be loaded are
	 * added to the given list.
	 */
	void drawTile(Canvas canvas, int tileX, int tileY, int minX, int minY, int maxX, int maxY, List missingTiles) {
		// Both range ends are inclusive.
		if (minX <= tileX && tileX <= maxX && minY <= tileY && tileY <= maxY) {
			Paint paint = new Paint();
			paint.setARGB(255, 255, 255, 255);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			TileKey key = new TileKey(mapType, null, tileX, tileY, zoomLevel);
			// Tile n spans n*tileScale to (n+1)*tileScale. With tileScale 362.0, tile 3 covers
			// pixels 1086 to 1448.
			Rect rect = new Rect((int) (tileX * tileScale), (int) (tileY * tileScale), (int) ((tileX + 1) * tileScale),
					(int) ((tileY + 1) * tileScale));
			Bitmap tile = getCachedTile(key);
			if (tile != null) {
				canvas.drawBitmap(tile, null, rect, paint);
				if (readyTiles.contains(key)) {
					missingTiles.add(key);
				}
			} else {
				canvas.drawBitmap(placeholderTile, null, rect, paint);
				missingTiles.add(key);
			}
			for (TileLayer layer : (List<TileLayer>) layers) {
				TileKey layerKey = new TileKey(null, layer, tileX, tileY, zoomLevel);
				Bitmap layerTile = getCachedTile(layerKey);
				if (layerTile != null) {
					canvas.drawBitmap(layerTile, null, rect, paint);
				}
				if (layerTile != null && !readyTiles.contains(layerKey)) {
					continue;
				}
				missingTiles.add(layerKey);
			}
		}
	}

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Skip the setup in the layout editor
		if (isInEditMode()) {
			return;
		}

		// Extract the tile provider
		this.tileSource = TileSource.getInstance(getContext());

		// Setup internal listeners
		mapListener = new MapListener(this, (byte) 0);

		// Create orientation detection engine if available
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		// The compass needs a magnetometer plus either a gravity sensor or an accelerometer.
		boolean compassEnabled = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
				&& (sm.getDefaultSensor(Sensor.TYPE_GRAVITY) != null || sm
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
		if (compassEnabled) {
			sensorManager = sm;
			compassListener = new CompassSensor(this, context);
		}

		// Setup basic tile view
		tileView = new TileView(this, context);
		addView(tileView);

		// Initialize the user's location layer
		userLocationLayer = new UserLocationLayer(context);
		userMarker = new UserLocationMarker(context, userLocationLayer, compassEnabled);
		userMarker.setOnClickListener(this);
		// measure(0, 0) asks for an unspecified size, so layoutAnnotation has a measured size to
		// work with.
		userMarker.measure(0, 0);
		addView(userMarker);

		// Initialize a Toast to be shown when waiting for user location
		waitingToast = Toast.makeText(context, R.string.waiting_for_location, Toast.LENGTH_LONG);

		// Initialize the display metrics and the tile size
		metrics = new DisplayMetrics();
		WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mgr.getDefaultDisplay().getMetrics(metrics);
		// This is 256 dp in pixels, for example 512 at density 2.
		tileBaseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, metrics);

		// Lay out the view with its current bounds
		layout(getLeft(), getTop(), getRight(), getBottom());

		// Create the Annotation callout view
		calloutView = (CalloutView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.callout_view, null);
		calloutView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (metrics.density * 70.0f)));
		calloutView.setVisibility(View.INVISIBLE);
		calloutView.setOnDiscloseClickListener(this);
		addView(calloutView);

		// Event handling setup
		setChildrenDrawingOrderEnabled(true);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureListener(this, (byte) 0));
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, (byte) 0));

		// Initialize scale bar
		scaleBar = new ScaleBarView(getContext());

		// Create the placeholder tile and the tile cache
		createPlaceholderTile();
		// The tile cache may use up to half of the maximum heap.
		tileCache = new TileCache(this, Runtime.getRuntime().maxMemory() / 2);
	}

	/**
	 * Gets the map type of the {@link eu.midetec.maps.MapView}.
	 * 
	 * @return the current type
	 */
	public MapType getMapType() {
		return mapType;
	}

	/**
	 * Sets the {@link eu.midetec.maps.MapType} to be used for the
	 * {@link eu.midetec.maps.MapView} and redraws the tiles.
	 * 
	 * @param type
	 *            the type
	 */
	public void setMapType(MapType type) {
		mapType = type;
		resetTileState();
	}

	/**
	 * Sets whether offline mode is enabled. Leaving offline mode clears the
	 * tile cache and redraws the tiles.
	 */
	public void setOfflineModeEnabled(boolean enabled) {
		// The cache is only cleared when offline mode goes from on to off.
		if (regionNotifyBlockedFlag && !enabled) {
			clearTileCache();
			resetTileState();
		}
		regionNotifyBlockedFlag = enabled;
	}

	/**
	 * Gets the center coordinate of the current visible region.
	 * 
	 * @return the coordinate pair
	 */
	public GeoPoint getCenterCoordinate() {
		return getCoordinateAt(getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Removed the given {@link eu.midetec.maps.Annotation} from the
	 * {@link eu.midetec.maps.MapView}.
	 * 
	 * @param annotation
	 *            to be removed
	 */
	public final void removeAnnotation(Annotation annotation) {
		synchronized (sortedAnnotations) {
			AnnotationView view = annotationViews.get(annotation);
			removeView(view);
			annotationViews.remove(annotation);
			sortedAnnotations.remove(view);
			if (selectedAnnotation == annotation) {
				// The annotation is deselected after its view is gone so the callout is hidden.
				selectAnnotation(null, true);
			}
			invalidate();
		}
	}

	/**
	 * Removes the given {@link eu.midetec.maps.Annotation}s from the
	 * {@link eu.midetec.maps.MapView}.
	 * 
	 * @param annotations
	 *            to be removed
	 */
	public final void removeAnnotations(List annotations) {
		for (Iterator i = annotations.iterator(); i.hasNext();) {
			Annotation annotation = (Annotation) i.next();
			removeAnnotation(annotation);
		}
	}

	public final void removeLayer(int index) {
		layers.remove(index);
		resetTileState();
	}

	/**
	 * Centers the visible region on the given coordinate.
	 * 
	 * @param coordinate
	 *            the center of the region
	 * @param animated
	 *            whether the change should be animated
	 */
	public final void setCenterCoordinate(GeoPoint coordinate, boolean animated) {
		// Any running fling or animation is stopped so it cannot overwrite the new position.
		scroller.forceFinished(true);
		scrollTarget = coordinate;
		Point target = toScreenPoint(coordinate);
		// The target is in world pixels, while the scroll position is the top-left corner, so half
		// the view size is subtracted. scrollTo then clamps the result.
		int x = target.x - getWidth() / 2;
		int y = target.y - getHeight() / 2;
		if (animated) {
			int dx = x - getScrollX();
			int dy = y - getScrollY();
			scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
			invalidate();
		} else {
			scrollTo(x, y);
			notifyRegionChanged();
		}
	}

	/**
	 * Sets the minimum zoom level the user will be able to manually select.
	 */
	public void setMinimumZoom(float zoom) {
		minZoom = zoom;
		requestFullLayout();
	}

	/**
	 * Sets the maximum zoom level the user will be able to manually select.
	 */
	public void setMaximumZoom(float zoom) {
		maxZoom = zoom;
		requestFullLayout();
	}

	/**
	 * Sets the outer boundary within which the user will be able to move..
	 */
	public void setMapConstraints(BoundingBox bounds) {
		mapConstraints = bounds;
		requestFullLayout();
	}

	/**
	 * Sets the number of pixels by which the region returned by
	 * {@link #getRegion()} is inset.
	 */
	public void setContentInset(int percent) {
		contentInset = percent;
	}

	/**
	 * Sets the zoom level of the map.
	 */
	public void setZoom(float _zoom) {
		applyZoom(_zoom, false);
	}

	private void applyZoom(float zoom, boolean forceLayout) {
		if (forceLayout) {
			scroller.forceFinished(true);
		}
		// The center is read before worldSize changes, because getCenterCoordinate depends on it.
		GeoPoint center = userCoordinate != null && trackingUser ? userCoordinate : getCenterCoordinate();
		// If effectiveMinZoom exceeds maxZoom, the minimum wins.
		this.zoom = Math.max(Math.min(zoom, maxZoom), effectiveMinZoom);
		// zoomScale is 1 at maxZoom and halves per level below it, for example 2^-1.5 ≈ 0.354 at
		// zoom 14.5 with maxZoom 16.
		zoomScale = Math.pow(2, this.zoom - maxZoom);
		// Tiles come from the next whole level up and are drawn shrunk, for example level 15 for
		// zoom 14.5.
		zoomLevel = (int) Math.ceil(this.zoom);
		double zoomFactor = Math.pow(2, zoomLevel);
		worldSize = baseWorldSize * zoomScale;
		// This works out to tileBaseSize * 2^(zoom - zoomLevel), between half and full tile size.
		// For example, 512 * 2^-0.5 ≈ 362 px at zoom 14.5.
		tileScale = worldSize / zoomFactor;
		tileDrawSize = (int) tileScale;
		projectionScaledSize = baseWorldSize * zoomScale;
		annotationScale = this.zoom / maxZoom;
		scrollLimits.left = (int) (contentBounds.left * zoomScale);
		// The view size is subtracted so that the right and bottom edges of the viewport stay
		// inside the content.
		scrollLimits.right = (int) (contentBounds.right * zoomScale) - getWidth();
		scrollLimits.top = (int) (contentBounds.top * zoomScale);
		scrollLimits.bottom = (int) (contentBounds.bottom * zoomScale) - getHeight();
		// The view is re-centered because the old scroll offset no longer matches the new
		// worldSize.
		setCenterCoordinate(center, false);
		// Resize the user location view if accuracy has been set
		if (lastLocation != null) {
			// The accuracy in meters is turned into a radius in pixels.
			userMarker.setRadius((float) (lastLocation.getAccuracy() / getMetersPerPixel()));
		}
		// Trigger an onLayout() event to position the annotations correctly
		requestLayout();
		if (eventListener != null) {
			eventListener.onZoomChanged(this);
		}
	}

	/**
	 * Gets the current zoom level of the map.
	 * 
	 * @return the zoom level
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * Gets the resolution in meters per pixel at the current region center.
	 * 
	 * @return the resolution
	 */
	public double getMetersPerPixel() {
		return getMetersPerPixelAt(getCenterCoordinate().latitude);
	}

	public final double getMetersPerPixelAt(double latitude) {
		// 40075016.68557849 m is the equatorial circumference of the spherical Mercator earth. At
		// 60° latitude the cosine halves the result.
		return 40075016.68557849 * Math.cos(Math.toRadians(latitude)) / projectionScaledSize;
	}

	/**
	 * Sets whether the map view should track the user location.
	 */
	public void setTrackingUserLocation(boolean tracking) {
		if (tracking) {
			// Centering only happens when the user coordinate lies inside worldBounds. Otherwise
			// the toast is shown, and tracking is still switched on.
			if (userCoordinate != null && worldBounds.contains(userCoordinate)) {
				centerOnUserLocation();
			} else {
				waitingToast.show();
			}
		}
		trackingUser = tracking;
		setKeepScreenOn(tracking);
		if (eventListener != null) {
			eventListener.onTrackingChanged();
		}
	}

	/**
	 * Gets the currently highlighted annotation.
	 */
	public Annotation getSelectedAnnotation() {
		return selectedAnnotation;
	}

	public final void selectAnnotation(Annotation annotation, boolean animated) {
		// Selecting the already selected annotation does nothing and fires no event.
		if (selectedAnnotation != annotation) {
			// When the user location is deselected, drop its request data if it
			// no longer matches the user location's coordinate
			if (selectedAnnotation == userLocationLayer && userLocationLayer.request != null
					&& !userLocationLayer.coordinate.equals(userLocationLayer.request.coordinate)) {
				userLocationLayer.request = null;
				userLocationLayer.requestResult = null;
			}

			// Update the callout
			if (annotation != null) {
				selectedAnnotation = annotation;
				selectedView = selectedAnnotation == userLocationLayer ? userMarker
						: annotationViews.get(selectedAnnotation);
				// Scroll to the annotation unless it is the tracked user
				// location
				if (selectedAnnotation != userLocationLayer || !trackingUser) {
					// This distance moves the view's center to the screen's center.
					int dx = selectedView.getLeft() + (selectedView.getWidth() - getWidth()) / 2 - getScrollX();
					int dy = selectedView.getTop() + (selectedView.getHeight() - getHeight()) / 2 - getScrollY();
					scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
					invalidate();
					// Selecting anything other than the tracked user location ends tracking.
					setTrackingUserLocation(false);
				}
				updateCallout();
				// setCenterCoordinate cancels the scroll started above and starts its own.
				setCenterCoordinate(selectedAnnotation.getCoordinate(), animated);
			} else {
				selectedAnnotation = null;
				if (selectedView != null) {
					AnnotationView oldView = selectedView;
					selectedView = null;
					// The old view is laid out again so that it goes back to its zoom-scaled size.
					layoutAnnotation(oldView);
				}
			}
			positionCallout();
			if (eventListener != null) {
				eventListener.onAnnotationSelected(this, annotation);
			}
		}
	}

	public MapEventListener getEventListner() {
		return eventListener;
	}

	public void setEventListner(MapEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public UserLocationLayer getUserLocation() {
		return userLocationLayer;
	}

	private synchronized Bitmap getCachedTile(TileKey key) {
		return tileCache.getTile(key);
	}

	private synchronized void putCachedTile(TileKey key, Bitmap tile) {
		tileCache.putTile(key, tile);
	}

	/**
	 * Clears the tile cache.
	 */
	public final synchronized void clearTileCache() {
		tileCache.clearTiles();
	}

	/** {@inheritDoc} */
	@Override
	public void computeScroll() {
		if (!isInEditMode()) {
			// While the scroller runs, the region change is held back and only notified once, when
			// it finishes.
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				scrollInProgress = true;
			} else {
				// This re-applies the clamp every frame, so limits changed by a zoom take effect.
				scrollTo(getScrollX(), getScrollY());
				if (scrollInProgress) {
					scrollInProgress = false;
					notifyRegionChanged();
				}
			}
		}
	}

	/**
	 * Scrolls the view to the given <code>x</code> and <code>y</code>
	 * coordinates. The coordinates will be clamped to the bounds of the content
	 * view.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (x < scrollLimits.left) {
			x = scrollLimits.left;
		} else if (x > scrollLimits.right) {
			x = scrollLimits.right;
		}
		if (y < scrollLimits.top) {
			y = scrollLimits.top;
		} else if (y > scrollLimits.bottom) {
			y = scrollLimits.bottom;
		}
		super.scrollTo(x, y);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The user marker is skipped until a location has been received.
		if (child != userMarker || lastLocation != null) {
			canvas.save();
			canvas.translate(child.getLeft(), child.getTop());
			child.draw(canvas);
			canvas.restore();
		}
		return true;
	}

	public final void resetTileState() {
		pass4Index = pass3Index = pass2Index = pass1Index = 0;
		invalidate();
	}

	/**
	 * Returns a {@link GeoPoint} for the given coordinate on the visible map
	 * area.
	 * 
	 * @param x
	 *            horizontal position (pixels)
	 * @param y
	 *            vertical position (pixels)
	 * @return the location
	 */
	public final GeoPoint getCoordinateAt(float x, float y) {
		// Screen x plus scroll gives world pixels, and dividing by worldSize gives projected 0..1
		// coordinates.
		double px = (getScrollX() + x) / worldSize;
		double py = (getScrollY() + y) / worldSize;
		return Projection.toGeoPoint(new ProjectedPoint(px, py));
	}

	/**
	 * Returns the screen position of the specified location relative to the
	 * whole projected map.
	 * 
	 * @param coordinate
	 *            the location
	 * @return (x, y) position in pixel.
	 */
	private Point toScreenPoint(GeoPoint coordinate) {
		ProjectedPoint p = Projection.toProjected(coordinate);
		int x = (int) (p.x * worldSize);
		int y = (int) (p.y * worldSize);
		return new Point(x, y);
	}

	/**
	 * Gets the bounding box for the map content currently visible on the
	 * screen.
	 * 
	 * @return the region
	 */
	public BoundingBox getVisibleRegion() {
		return getBoundingBox(0, 0, getWidth(), getHeight());
	}

	/**
	 * Gets the bounding box for visible area of the map, inset by
	 * {@link #setContentInset(int)}.
	 * 
	 * @return the region
	 */
	public BoundingBox getRegion() {
		return getBoundingBox(contentInset, contentInset, getWidth() - contentInset, getHeight() - contentInset);
	}

	private BoundingBox getBoundingBox(int left, int top, int right, int bottom) {
		// Screen y grows downward, so the bottom-left corner is the south-west.
		return new BoundingBox(getCoordinateAt(left, bottom), getCoordinateAt(right, top));
	}

	/**
	 * Sets the region to be displayed within the MapView.
	 * 
	 * @param region
	 *            new bounds
	 */
	public void setRegion(BoundingBox region) {
		// This flag keeps both steps below from notifying a region change.
		settingRegion = true;
		ProjectedPoint p1 = Projection.toProjected(region.southWest);
		ProjectedPoint p2 = Projection.toProjected(region.northEast);
		double projectedWidth = (p2.x - p1.x) * baseWorldSize;
		// Projected y grows southward, so the south-west y is the larger one.
		double projectedHeight = (p1.y - p2.y) * baseWorldSize;
		double zoomH = (getWidth() - contentInset * 2) / projectedWidth;
		double zoomV = (getHeight() - contentInset * 2) / projectedHeight;
		double zoom = Math.min(zoomH, zoomV);
		double centerX = (p1.x + p2.x) / 2;
		double centerY = (p2.y + p1.y) / 2;
		ProjectedPoint p3 = new ProjectedPoint(centerX, centerY);
		// A scale ratio becomes a zoom level relative to maxZoom. For example, a ratio of 0.25
		// gives maxZoom - 2.
		setZoom((float) (maxZoom + Math.log(zoom) / Math.log(2)));
		setCenterCoordinate(Projection.toGeoPoint(p3), false);
		settingRegion = false;
	}

	/**
	 * Adds an {@link AnnotationView} to the map. It is placed at the
	 * coordinate of its annotation.
	 * 
	 * @param annotation
	 *            to be added
	 */
	public final void addAnnotation(AnnotationView annotation) {
		List list = new ArrayList(1);
		list.add(annotation);
		addAnnotations(list);
	}

	/**
	 * Adds a list of {@link AnnotationView}s to the map. Each view is placed
	 * at the coordinate of its annotation.
	 * 
	 * @param annotations
	 *            A list of {@link AnnotationView}s to be added
	 */
	private void addAnnotations(List annotations) {
		synchronized (sortedAnnotations) {
			for (Iterator i = annotations.iterator(); i.hasNext();) {
				AnnotationView view = (AnnotationView) i.next();
				// An annotation that is added again replaces its earlier view on the map and in the sorted list.
				AnnotationView oldView = annotationViews.put(view.getAnnotation(), view);
				if (oldView != null) {
					removeView(oldView);
					sortedAnnotations.remove(oldView);
				}
				sortedAnnotations.add(view);
			}
			Collections.sort(sortedAnnotations);
			for (Iterator i = annotations.iterator(); i.hasNext();) {
				AnnotationView view = (AnnotationView) i.next();
				view.setOnClickListener(this);
				// The view is measured before layoutAnnotation reads its measured size.
				view.measure(0, 0);
				addView(view);
				layoutAnnotation(view);
			}
			invalidate();
		}
	}

	/**
	 * Gets all of the current {@link eu.midetec.maps.Annotation}s in the
	 * {@link eu.midetec.maps.MapView}.
	 * 
	 * @return list
	 */
	public List getAnnotations() {
		synchronized (sortedAnnotations) {
			List list = new ArrayList(annotationViews.size());
			list.addAll(annotationViews.keySet());
			return list;
		}
	}

	private void layoutAnnotation(AnnotationView view) {
		Point p = toScreenPoint(view.getAnnotation().getCoordinate());
		int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
		// Scale scalable views with the zoom level unless they are selected
		if (view != selectedView && view.isScalable()) {
			// For example, zoom 12 with maxZoom 16 draws the view at 0.75 of its size.
			w = Math.round(w * annotationScale);
			h = Math.round(h * annotationScale);
		}
		int x = p.x - (w / 2) + view.getCenterOffset().x;
		int y = p.y - (h / 2) + view.getCenterOffset().y;
		view.layout(x, y, x + w, y + h);
	}

	final void positionCallout() {
		if (selectedAnnotation == null) {
			calloutView.setVisibility(View.INVISIBLE);
		} else {
			calloutView.setVisibility(View.VISIBLE);
			bringChildToFront(calloutView);
			int x = selectedView.getLeft() + selectedView.getWidth() / 2 + selectedView.getCalloutOffset().x;
			int y = selectedView.getTop() + selectedView.getCalloutOffset().y;
			// The callout is at most the view width minus 65 dp, and exactly 70 dp high.
			int measureWidth = (int) (getWidth() - metrics.density * 65.0F);
			calloutView.measure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.AT_MOST), MeasureSpec
					.makeMeasureSpec((int) (70 * metrics.density), MeasureSpec.EXACTLY));
			int w = calloutView.getMeasuredWidth(), h = calloutView.getMeasuredHeight();
			x -= w / 2;
			// The bubble sits above the anchor but overlaps it by pointerOffset, so the pointer
			// tip lands on the point.
			y -= h - calloutView.pointerOffset;
			calloutView.layout(x, y, x + w, y + h);
		}
	}

	/** {@inheritDoc} */
	public void onClick(View view) {
		selectAnnotation(((AnnotationView) view).getAnnotation(), true);
	}

	/** {@inheritDoc} */
	@Override
	public final void onCalloutClick() {
		if (eventListener != null) {
			eventListener.onCalloutClicked(selectedAnnotation);
		}
	}

	private void requestFullLayout() {
		layoutDirty = true;
		requestLayout();
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isInEditMode()) {
			// Re-position the tile view since it fills the entire visible area
			tileView.layout(0, 0, r - l, b - t);
			// Update the max/min zoom values and re-apply the current zoom if
			// the view area or the zoom settings have changed
			if (changed || layoutDirty) {
				layoutDirty = false;
				// This is the world size in pixels at maxZoom. Every other zoom scales it down by
				// zoomScale.
				baseWorldSize = tileBaseSize * Math.pow(2, maxZoom);
				ProjectedPoint minP = Projection.toProjected(mapConstraints.southWest).scale(baseWorldSize);
				ProjectedPoint maxP = Projection.toProjected(mapConstraints.northEast).scale(baseWorldSize);
				double pixelBoundsWidth = maxP.x - minP.x;
				double pixelBoundsHeight = minP.y - maxP.y;
				// The content bounds form a square on the larger side of the constraints.
				double boundsSize = Math.ceil(Math.max(pixelBoundsWidth, pixelBoundsHeight));
				// The ratio keeps the view from being larger than the constrained area. log2 of it
				// plus maxZoom gives the lowest zoom, never below minZoom.
				double minZ = Math.max((r - l) / pixelBoundsWidth, (b - t) / pixelBoundsHeight);

				minZ = Math.max(minZoom, Math.log(minZ) / Math.log(2) + maxZoom);
				effectiveMinZoom = (float) minZ;
				// This centers the square on the constraints. For example, a width of 1000 and
				// height of 600 puts the square's top 200 px above them.
				double leftX = Math.round((minP.x + maxP.x - boundsSize) / 2);
				double topY = Math.round((maxP.y + minP.y - boundsSize) / 2);
				contentBounds.left = leftX;
				contentBounds.top = topY;
				contentBounds.right = leftX + boundsSize;
				contentBounds.bottom = topY + boundsSize;
				worldBounds.southWest = Projection.toGeoPoint(new ProjectedPoint(contentBounds.left / baseWorldSize,
						contentBounds.bottom / baseWorldSize));
				worldBounds.northEast = Projection.toGeoPoint(new ProjectedPoint(contentBounds.right / baseWorldSize,
						contentBounds.top / baseWorldSize));
				// When the size changed, running scrolls are stopped before zooming.
				applyZoom(zoom, changed);
			}
			// Re-position the user marker and all annotations
			layoutAnnotation(userMarker);
			for (AnnotationView view : sortedAnnotations) {
				layoutAnnotation(view);
			}
			// Re-position the callout view if an annotation is selected
			if (selectedAnnotation != null) {
				positionCallout();
			}
			if (eventListener != null) {
				eventListener.onLayoutChanged();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// A zero old width means the first sizing, when there is no earlier center to keep.
		if (oldWidth != 0) {
			GeoPoint center = !trackingUser ? null : userCoordinate;
			if (center == null) {
				center = getCoordinateAt(oldWidth / 2, oldHeight / 2);
			}
			setCenterCoordinate(center, false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		boolean consumed = gestureDetector.onTouchEvent(event);
		// Lifting the finger after a gesture notifies the region once.
		if (touchActive && event.getAction() == MotionEvent.ACTION_UP) {
			touchActive = false;
			notifyRegionChanged();
		}
		return consumed;
	}

	private void createPlaceholderTile() {
		// With tileBaseSize 512, dot groups are 85 px apart and the dots inside them 17 px apart.
		int groupInset = (int) (tileBaseSize / 6);
		int x, y;
		final Canvas canvas;
		final Paint paint;

		int tileSize = (int) tileBaseSize;

		int lineSpacing = groupInset / 5;
		float pointR = 1.5f * metrics.density;

		placeholderTile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(placeholderTile);

		canvas.drawColor(Color.argb(255, 220, 215, 212));

		if (!isInEditMode()) {
			paint = new Paint();
			paint.setARGB(0xff, 194, 186, 186);
			paint.setAntiAlias(true);

			for (x = 0; x <= 6; x++) {
				for (y = 0; y < tileBaseSize / lineSpacing; y++) {
					canvas.drawCircle(x * groupInset + groupInset / 2, y * lineSpacing, pointR, paint);
					canvas.drawCircle(y * lineSpacing, x * groupInset + groupInset / 2, pointR, paint);
				}
			}
		}
	}

	/**
	 * Forces the callout view to reload its content. This should be called
	 * whenever the currently selected annotation's title or subtitle should
	 * change.
	 */
	public final void updateCallout() {
		if (selectedAnnotation != null) {
			calloutView.setTitle(selectedAnnotation.getTitle());
			calloutView.setSubtitle(selectedAnnotation.getSubtitle());
			positionCallout();
		}
	}

	final void centerOnUserLocation() {
		// The zoom is raised to at least 15 but never lowered.
		if (getZoom() < 15.0F) {
			setZoom(15.0F);
		}
		setCenterCoordinate(userCoordinate, true);
	}

	final void notifyRegionChanged() {
		// No notification is sent while setRegion runs or while notifications are blocked.
		if (!regionNotifyBlocked && !settingRegion && eventListener != null) {
			MapEventListener listener = eventListener;
			getVisibleRegion();
			listener.onRegionChanged(this);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public int getTileSize() {
		return (int) tileBaseSize;
	}

	public double getProjectionScaledSize() {
		return projectionScaledSize;
	}
}
