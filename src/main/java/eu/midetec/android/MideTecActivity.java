/*
 * Hosts the main map screen: it sets up the map view and its buttons, routes taps, long presses,
 * callout clicks and traffic updates into map annotations, overlays and other screens, and handles
 * their results in onActivityResult. A subscription flag, refreshed in onResume by
 * updateSubscriptionState, gates search, routes, aerial and terrain maps, traffic and reverse
 * geocoding. Subscribers who aren't subscribed instead get a dialog explaining the requirement.
 * Map position, map type, tracking and traffic state are saved to preferences in onPause, and
 * restoreMapState applies the saved view once after the first resume. Location and sensor
 * listeners are registered in onResume and removed in onPause, so both calls must stay paired.
 */
package eu.midetec.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.midetec.android.a.Analytics;
import eu.midetec.android.a.BaseActivity;
import eu.midetec.android.b.ToggleListener;
import eu.midetec.android.b.TrafficEvent;
import eu.midetec.android.b.TrafficInfo;
import eu.midetec.android.b.TrafficUpdater;
import eu.midetec.android.objects.ObjectStore;
import eu.midetec.android.objects.ObjectsActivity;
import eu.midetec.android.objects.ObjectsLoader;
import eu.midetec.android.offline.OfflineMapsActivity;
import eu.midetec.android.route.RouteActivity;
import eu.midetec.android.route.RouteAnnotation;
import eu.midetec.android.route.RouteManager;
import eu.midetec.android.search.BookmarkStore;
import eu.midetec.android.search.ResultType;
import eu.midetec.android.search.SearchActivity;
import eu.midetec.android.search.SearchResult;
import eu.midetec.android.search.SearchTabActivity;
import eu.midetec.android.subscription.SubscriptionActivity;
import eu.midetec.android.subscription.SubscriptionCheckHandler;
import eu.midetec.android.subscription.SubscriptionManager;
import eu.midetec.maps.AddressAnnotation;
import eu.midetec.maps.AddressInfo;
import eu.midetec.maps.Annotation;
import eu.midetec.maps.BoundingBox;
import eu.midetec.maps.GeocodeListener;
import eu.midetec.maps.GeocodeTask;
import eu.midetec.maps.GeoPoint;
import eu.midetec.maps.Layer;
import eu.midetec.maps.MapEventListener;
import eu.midetec.maps.MapPoint;
import eu.midetec.maps.MapType;
import eu.midetec.maps.MapView;
import eu.midetec.maps.OverlayTiles;
import eu.midetec.maps.TileStore;
import eu.midetec.maps.TileStoreLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class MideTecActivity extends BaseActivity implements View.OnClickListener, ToggleListener, OnCheckedChangeListener, GeocodeListener, MapEventListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the returning screen
	 * apart by these values, so each must stay distinct.
	 */
	private static int ANNOTATION_REQUEST = 1;
	private static int SEARCH_REQUEST = 2;
	private static int ROUTE_REQUEST = 3;
	private static int OFFLINE_MAPS_REQUEST = 4;
	/**
	 * Dialog ids for showDialog; onCreateDialog also accepts R.id.menu_about as a dialog id, so
	 * these must not clash with it.
	 */
	private static int DIALOG_ACCOUNT = 1;
	private static int DIALOG_SUBSCRIPTION = 2;

	/**
	 * Corners of the area shown on first launch, when no saved map center exists (see
	 * restoreMapState).
	 */
	private static final GeoPoint REGION_MIN = new GeoPoint(53.896667, 20.9548554);
	private static final GeoPoint REGION_MAX = new GeoPoint(59.821389, 28.241043);
	private static final BoundingBox REGION_BOUNDS = new BoundingBox(REGION_MIN, REGION_MAX);
	/**
	 * Wider bounds given to setMapConstraints in onCreate, limiting how far the map can be moved.
	 */
	private static final GeoPoint LIMIT_MIN = new GeoPoint(53.0, 17.4);
	private static final GeoPoint LIMIT_MAX = new GeoPoint(60.8, 31.8);
	private static final BoundingBox LIMIT_BOUNDS = new BoundingBox(LIMIT_MIN, LIMIT_MAX);
	MapView mapView;
	private ImageButton searchButton;
	private ToggleImageButton regularMapButton;
	private ToggleImageButton arealMapButton;
	private ToggleImageButton terrainMapButton;
	private ToggleImageButton trafficButton;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private ToggleImageButton locationButton;
	private RulerView ruler;
	private TextView copyrightNotice;
	/**
	 * Set on the first onResume only; together with needsRestore it makes restoreMapState apply
	 * the saved view once per activity instance.
	 */
	private boolean restored = false;
	private boolean needsRestore = false;
	private boolean subscribed = false;
	/**
	 * The subscription state from the previous updateSubscriptionState call, used to detect the
	 * moment a user becomes subscribed.
	 */
	private boolean wasSubscribed = false;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private List annotations = new ArrayList(0);
	private ViewGroup banner;
	/**
	 * Time of first run in milliseconds, read from the "app" preferences; zero means unknown,
	 * which keeps ads from being shown.
	 */
	private long firstRunTime;
	TextView subscriptionBanner;
	/**
	 * True while an ad should replace the subscription banner, so a configuration change rebuilds
	 * the ad view.
	 */
	private boolean adPending;
	AdView adView;
	private TrafficUpdater trafficUpdater = new TrafficUpdater();
	private DroppedPin droppedPin;
	private DroppedFlag droppedFlag;
	private SearchResult selectedResult;
	private BookmarkStore bookmarkStore;
	private GeocodeTask userLocationTask;
	private GeocodeTask droppedPinTask;
	private SubscriptionManager subscription;
	/**
	 * True while a traffic overlay sits at layer index 0; onTrafficUpdate and removeTrafficOverlay
	 * rely on it before removing that layer.
	 */
	private boolean trafficActive;
	private boolean trafficRequested;
	private RefreshTask refreshTask;

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		subscription = SubscriptionManager.getInstance(this);

		mapView = (MapView) findViewById(R.id.mapView);
		// The map gets its limits, listener and content inset before anything else touches it. The
		// inset of 15 dp is converted to pixels for this screen, for example 30 px at density 2.0.
		mapView.setMaximumZoom(18);
		mapView.setEventListner(this);
		mapView.setMapConstraints(LIMIT_BOUNDS);
		mapView.setContentInset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		
		// The shared route manager gets a reference to this map so route changes made elsewhere
		// can be drawn here.
		RouteManager.getInstance(this).mapView = mapView;

		searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		regularMapButton = (ToggleImageButton) findViewById(R.id.regularMapButton);
		regularMapButton.setOnClickListener(this);
		arealMapButton = (ToggleImageButton) findViewById(R.id.arealMapButton);
		arealMapButton.setOnClickListener(this);
		terrainMapButton = (ToggleImageButton) findViewById(R.id.terrainMapButton);
		terrainMapButton.setOnClickListener(this);
		trafficButton = (ToggleImageButton) findViewById(R.id.trafficButton);
		// Traffic and location toggles report through onCheckedChanged instead of onClick.
		trafficButton.setOnCheckedChangeListener(this);
		zoomInButton = (ImageButton) findViewById(R.id.zoomInButton);
		zoomInButton.setOnClickListener(this);
		zoomOutButton = (ImageButton) findViewById(R.id.zoomOutButton);
		zoomOutButton.setOnClickListener(this);
		locationButton = (ToggleImageButton) findViewById(R.id.locationButton);
		locationButton.setOnCheckedChangeListener(this);
		ruler = (RulerView) findViewById(R.id.ruler);
		copyrightNotice = (TextView) findViewById(R.id.copyrightNotice);
		banner = (ViewGroup) findViewById(R.id.banner);
		subscriptionBanner = (TextView) findViewById(R.id.subscription_banner);

		// Traffic events from the updater arrive in onTrafficUpdate.
		trafficUpdater.listener = this;

		WindowManager wm = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
		// Screen metrics are kept for the callout traffic radius in onCalloutClick.
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		bookmarkStore = new BookmarkStore(this);
		// The bookmark database stays open for the activity's lifetime and is closed in onDestroy.
		bookmarkStore.open();
		
		TileStore tileStore = TileStore.getInstance(this);
		// Tile store loading runs on a separate thread so onCreate doesn't wait for it.
		new Thread(new TileStoreLoader(tileStore)).start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending tile cache data is written out whenever the screen is no longer visible.
		mapView.tileCache.flush();
	}

	@Override
	protected void onDestroy() {
		// Releases the bookmark database and cached tiles before the activity is torn down.
		bookmarkStore.helper.close();
		mapView.clearTileCache();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The account dialog's sign-in and sign-up views both route to onClick, which passes the
		// view id on to the subscription screen.
		if (id == DIALOG_ACCOUNT) {
			View view = View.inflate(this, R.layout.account_dialog_offer, null);
			view.findViewById(R.id.account_sign_in).setOnClickListener(this);
			view.findViewById(R.id.account_sign_up).setOnClickListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.account);
			builder.setView(view);
			builder.setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
		} else if (id == DIALOG_SUBSCRIPTION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.subscription_required_message);
			builder.setPositiveButton(R.string.learn_more, new LearnMoreListener(this));
			builder.setNegativeButton(R.string.later, null);
			dialog = builder.create();
		} else if (id == R.id.menu_about) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			try {
				// The about title combines the app name with the installed version name read from
				// the package manager.
				builder.setTitle(getText(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				builder.setView(View.inflate(this, R.layout.about, null));
				builder.setPositiveButton(R.string.ok, null);
			} catch (NameNotFoundException e) {
				Log.e(getClass().getName(), e.getLocalizedMessage(), e);
			}
			dialog = builder.create();
			// The dialog is still created when the version lookup fails, just without the title,
			// content and button.
			dialog.setOnShowListener(new DialogShowListener(this, dialog));
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// The dialog is cached after its first creation, so the title has to be set here on every
		// show; it comes from the args that showDialogWithTitle supplies.
		if (id == DIALOG_SUBSCRIPTION) {
			dialog.setTitle(args.getInt("title"));
		}
	}

	/**
	 * Shows a dialog with a title resource id packed into its args, for onPrepareDialog to read
	 * back.
	 */
	private void showDialogWithTitle(int id, int title) {
		Bundle args = new Bundle();
		args.putInt("title", title);
		showDialog(id, args);
	}

	/**
	 * Opens the subscription screen; the extra is zero from the menu and banner, or the sign-in or
	 * sign-up view id from the account dialog.
	 */
	private void startSubscription(int account) {
		Intent intent = new Intent(this, SubscriptionActivity.class);
		intent.putExtra("EXTRA_ID", account);
		startActivity(intent);
	}

	private void setMapType(MapType value) {
		mapView.setMapType(value);
		regularMapButton.setChecked(value == MapType.NEW_MAP);
		arealMapButton.setChecked(value == MapType.AREAL_MAP);
		terrainMapButton.setChecked(value == MapType.TERRAIN_MAP);
		copyrightNotice.setText(value == MapType.NEW_MAP ? null : getString(R.string.map_copyright_notice_lgia));
	}

	private void showSearchResult(SearchResult value) {
		// Showing a result stops following the user, so the map doesn't jump back to the user's
		// location.
		mapView.setTrackingUserLocation(false);

		// Only point results are added as annotations, so only a previous point result has to be
		// removed.
		if (selectedResult != null && selectedResult.type == ResultType.POINT) {
			mapView.removeAnnotation(selectedResult);
		}
		selectedResult = value;
		if (value != null) {
			if (selectedResult.type == ResultType.POINT) {
				// Point results zoom in to at least 15 but keep any closer zoom; other results fit
				// the map to their region.
				if (mapView.getZoom() < 15.0f) {
					mapView.setZoom(15.0f);
				}
				mapView.addAnnotation(new DroppedFlag(this, selectedResult, R.drawable.flag_blue));
				mapView.selectAnnotation(selectedResult, false);
			} else {
				mapView.setRegion(selectedResult.region);
			}

			// Store the result as a recent bookmark, keeping at most 100 recent entries
			BookmarkStore store = bookmarkStore;
			SearchResult result = selectedResult;
			ContentValues values = new ContentValues();
			// Timestamps are stored in whole seconds.
			values.put("last_date", Long.valueOf(System.currentTimeMillis() / 1000L));
			String selection;
			String[] selectionArgs;
			if (result.id == 0L) {
				selection = "recent = 1 AND name = ?";
				selectionArgs = new String[] { result.name };
				values.put("format", result.type.toString());
				GeoPoint point = result.point;
				values.put("latitude", Double.valueOf(point.latitude));
				values.put("longitude", Double.valueOf(point.longitude));
				// Line results also store their object data and region edges so they can be shown
				// again as a region.
				if (result.type == ResultType.LINE) {
					values.put("type", result.objectType);
					values.put("object_id", Long.valueOf(result.objectId));
					values.put("l", Double.valueOf(result.region.left));
					values.put("t", Double.valueOf(result.region.top));
					values.put("r", Double.valueOf(result.region.right));
					values.put("b", Double.valueOf(result.region.bottom));
				}
			} else {
				selection = "_id = ?";
				selectionArgs = new String[] { String.valueOf(result.id) };
			}
			if (store.database.update("bookmark", values, selection, selectionArgs) == 0) {
				values.put("name", result.name);
				values.put("recent", Integer.valueOf(1));
				store.database.insert("bookmark", null, values);
				store.database.execSQL("delete from bookmark where _id in (select _id from bookmark where recent = 1 order by last_date desc limit -1 offset 100)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code from the annotation screen selects the action. Code 1 removes the
		// annotation. Code 2 replaces it with a search result. Code 6 hands a route annotation
		// back to the route manager. Codes 3, 4 and 5 take the annotation off the map and give it
		// to the route manager.
		if (requestCode == ANNOTATION_REQUEST) {
			Annotation annotation = mapView.getSelectedAnnotation();
			if (resultCode == 1) {
				mapView.removeAnnotation(annotation);
			} else if (resultCode == 2) {
				// The user's location and route annotations stay on the map; any other annotation
				// is replaced by the returned result.
				if (mapView.getUserLocation() != annotation && !(annotation instanceof RouteAnnotation)) {
					mapView.removeAnnotation(annotation);
				}
				showSearchResult((SearchResult) data.getSerializableExtra("ANNOTATION"));
			} else if (resultCode == 6) {
				mapView.removeAnnotation(annotation);

				RouteManager manager = RouteManager.getInstance(this);
				RouteAnnotation routeAnnotation = (RouteAnnotation) annotation;
				manager.addRouteAnnotation(routeAnnotation);
				manager.refresh();
			} else if (resultCode == 3 || resultCode == 4 || resultCode == 5) {
				// The user's location annotation is never removed from the map; for a selected
				// search result, the selection is also cleared.
				if (mapView.getUserLocation() != annotation) {
					mapView.removeAnnotation(annotation);
				}
				if (annotation == selectedResult) {
					showSearchResult(null);
				}

				// Code 3 starts a new route with this annotation; code 4 does the same and then
				// calls moveAnnotation(0, 1); code 5 adds it to the existing route. All three
				// redraw the route afterwards.
				if (resultCode == 3) {
					RouteManager manager = RouteManager.getInstance(this);
					manager.clearRoute();
					manager.addAnnotation(annotation);
				} else if (resultCode == 4) {
					RouteManager manager = RouteManager.getInstance(this);
					manager.clearRoute();
					manager.addAnnotation(annotation);
					manager.moveAnnotation(0, 1);
				} else if (resultCode == 5) {
					RouteManager.getInstance(this).addAnnotation(annotation);
				}
				RouteManager.getInstance(this).refresh();
			}
		} else if (requestCode == SEARCH_REQUEST) {
			if (resultCode == 1) {
				showSearchResult((SearchResult) data.getSerializableExtra("DATA_SELECTED_ITEM"));
			}
		} else if (requestCode == ROUTE_REQUEST) {
			// The route is only redrawn when the route screen left the manager marked as changed.
			if (RouteManager.getInstance(this).dirty) {
				RouteManager.getInstance(this).refresh();
			}
		} else if (requestCode == OFFLINE_MAPS_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Offline map changes invalidate cached tiles, so they are cleared when the
				// offline maps screen reports success.
				mapView.clearTileCache();
			}
		}
	}

	@Override
	public final void onTrackingChanged() {
		// Keeps the location toggle in step when tracking changes on the map side, for example
		// after showSearchResult turns it off.
		locationButton.setChecked(mapView.trackingUserLocation);
	}

	// OnCheckedChangeListener

	@Override
	public final void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
		if (buttonView == locationButton) {
			mapView.setTrackingUserLocation(isChecked);
		} else if (buttonView == trafficButton) {
			if (isChecked) {
				Analytics.logEvent("Traffic", "Show", 0);
				trafficRequested = true;
				// Turning traffic on only starts the updater; the overlay appears later when
				// onTrafficUpdate receives data.
				trafficUpdater.start();
			} else {
				Analytics.logEvent("Traffic", "Hide", 0);
				trafficUpdater.stop();
				removeTrafficOverlay();
			}
		}
	}

	private void removeTrafficOverlay() {
		if (trafficActive) {
			// The traffic layer always sits at index 0, where onTrafficUpdate inserts it. The
			// trafficActive check keeps an unrelated layer from being removed when no overlay
			// exists.
			int index = 0;
			mapView.removeLayer(index);
			trafficActive = false;
		}
	}

	@Override
	public final void onCalloutClick(Annotation annotation) {
		RouteManager manager = RouteManager.getInstance(this);
		Intent intent = new Intent(this, AnnotationInfoActivity.class);
		intent.putExtra("EXTRA_MAP_TYPE", mapView.getMapType());
		intent.putExtra("ANNOTATION", annotation);
		// The add-to-route option needs fewer than 15 route stops and either at least two stops or
		// a single unlocked one. For example, 0 stops or 15 stops hide it, 1 locked stop hides it,
		// and 1 unlocked stop shows it.
		intent.putExtra("SHOW_ADD_TO_ROUTE", (manager.annotations.size() < 15) && (manager.annotations.size() > 1 || (manager.annotations.size() == 1 && !((RouteAnnotation) manager.annotations.get(0)).locked)));
		if (trafficActive) {
			GeoPoint p = annotation.getPoint();
			// The search radius is 15 screen points in meters at the annotation's latitude; at
			// density 2.0 and 3 meters per pixel it is 15 × 2 × 3 = 90 m.
			double radius = 15.0 * displayMetrics.density * mapView.getMetersPerPixelAt(p.latitude);
			intent.putExtra("TRAFFIC", (Serializable) trafficUpdater.getTrafficNear(p, radius));
		}
		startActivityForResult(intent, ANNOTATION_REQUEST);
	}

	// View.OnClickListener

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The traffic button gets this click listener only while the user isn't subscribed (see
		// updateSubscriptionState), so such taps show the subscription dialog.
		if (!subscribed && view == trafficButton) {
			showDialogWithTitle(DIALOG_SUBSCRIPTION, R.string.subscription_required_traffic);
		} else if (view == searchButton) {
			onSearchRequested();
		} else if (view == regularMapButton) {
			// The regular map needs no dialog, since it is the only type available without a
			// subscription.
			if (subscribed) {
				setMapType(MapType.NEW_MAP);
			}
		} else if (view == arealMapButton) {
			if (subscribed) {
				setMapType(MapType.AREAL_MAP);
			} else {
				showDialogWithTitle(DIALOG_SUBSCRIPTION, R.string.subscription_required_aerial);
			}
		} else if (view == terrainMapButton) {
			if (subscribed) {
				setMapType(MapType.TERRAIN_MAP);
			} else {
				showDialogWithTitle(DIALOG_SUBSCRIPTION, R.string.subscription_required_terrain);
			}
		} else if (view == zoomInButton) {
			mapView.setZoom(mapView.getZoom() + 1.0f);
		} else if (view == zoomOutButton) {
			mapView.setZoom(mapView.getZoom() - 1.0f);
		} else if (id == R.id.account_sign_in || id == R.id.account_sign_up) {
			dismissDialog(DIALOG_ACCOUNT);
			startSubscription(id);
		} else if (id == R.id.btn_settings) {
			// A popup menu anchored to the button is used where the platform provides one; older
			// versions fall back to the options menu.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				PopupMenu popup = new PopupMenu(this, view);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new MenuClickListener(this));
				popup.show();
			} else {
				openOptionsMenu();
			}
		} else if (id == R.id.subscription_banner) {
			startSubscription(0);
		}
	}

	// GeocodeListener

	@Override
	public final void onGeocodeCancelled(GeocodeTask task) {
		// Clears whichever task was cancelled; tasks are matched by identity, so a late callback
		// from an old task changes nothing.
		if (userLocationTask == task) {
			userLocationTask = null;
		} else if (droppedPinTask == task) {
			droppedPinTask = null;
		}
	}

	@Override
	public final void onGeocodeResult(GeocodeTask task, AddressInfo address) {
		// A result is applied only if it comes from the current task for the user location or the
		// dropped pin; results from replaced tasks are ignored.
		if (userLocationTask == task) {
			userLocationTask = null;
			mapView.getUserLocation().title = address.title;
			mapView.getUserLocation().address = address;
			mapView.updateCallout();
		} else if (droppedPinTask == task) {
			droppedPinTask = null;
			droppedPin.title = address.title;
			droppedPin.address = address;
			mapView.updateCallout();
		}
	}

	// MapEventListener

	@Override
	public final void onMapLongPress(GeoPoint point) {
		// Only one dropped pin exists at a time: the old pin is removed and its pending address
		// lookup cancelled before the new pin is placed.
		if (droppedPin != null) {
			mapView.removeAnnotation(droppedPin);
		}
		if (droppedPinTask != null) {
			droppedPinTask.cancel(true);
			droppedPinTask = null;
		}
		droppedPin = new DroppedPin();
		droppedPin.setPoint(point);
		droppedPin.label = getString(R.string.dropped_flag);

		droppedFlag = new DroppedFlag(this, droppedPin, R.drawable.flag_purple);
		mapView.addAnnotation(droppedFlag);
		mapView.selectAnnotation(droppedPin, true);

		// The address lookup for the pin runs only for subscribers; otherwise the pin keeps its
		// default label.
		if (subscribed) {
			droppedPinTask = new GeocodeTask(this, point, this);
			droppedPinTask.start();
		}
	}

	@Override
	public void onLowMemory() {
		mapView.clearTileCache();
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String action = intent.getAction();
		// A system search is forwarded to the search screen together with the visible map region,
		// and its pick returns under SEARCH_REQUEST.
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			Intent searchIntent = new Intent(this, SearchActivity.class);
			searchIntent.setAction(Intent.ACTION_SEARCH);
			searchIntent.putExtra(SearchManager.QUERY, query);
			searchIntent.putExtra("SEARCH_EXTRA_REGION", mapView.getVisibleRegion());
			startActivityForResult(searchIntent, SEARCH_REQUEST);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_offline_maps) {
			Intent intent = new Intent(this, OfflineMapsActivity.class);
			startActivityForResult(intent, OFFLINE_MAPS_REQUEST);
		} else if (id == R.id.menu_objects) {
			Intent intent = new Intent(this, ObjectsActivity.class);
			startActivity(intent);
		} else if (id == R.id.menu_subscription) {
			startSubscription(0);
		} else if (id == R.id.menu_about) {
			// The menu item id doubles as the dialog id handled in onCreateDialog.
			showDialog(R.id.menu_about);
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// These listeners are registered again in onResume.
		mapView.locationProvider.removeListener(mapView.locationListener);
		if (mapView.sensorManager != null) {
			mapView.sensorManager.unregisterListener(mapView.sensorListener);
		}

		// State is saved only when the map has been laid out, since an unsized map has no
		// meaningful center. The map type is saved only for subscribers; coordinates are stored as
		// strings because preferences offer float but not double, and floats would lose precision.
		if (mapView.getWidth() > 0) {
			SharedPreferences preferences = getSharedPreferences("mapView", MODE_PRIVATE);
			Editor editor = preferences.edit();
			if (subscribed) {
				editor.putString("mapType", mapView.getMapType().toString());
			}
			editor.putFloat("zoom", mapView.getZoom());
			GeoPoint center = mapView.getCenterCoordinate();
			editor.putString("center.latitude", String.valueOf(center.latitude));
			editor.putString("center.longitude", String.valueOf(center.longitude));
			editor.putBoolean("trackingUserLocation", mapView.trackingUserLocation);
			editor.putBoolean("updatingTraffic", trafficUpdater.updating);
			editor.apply();
		}

		// The updater is stopped after its state has been saved, so onResume can restart it.
		trafficUpdater.stop();
	}

	/**
	 * Applies the current subscription state to the map type, banners, ads and locked buttons,
	 * then starts loading map objects. It runs on each resume.
	 */
	final void updateSubscriptionState() {
		subscribed = subscription.isSubscribed();

		SharedPreferences preferences = getSharedPreferences("mapView", MODE_PRIVATE);
		// Subscribers get their saved map type back, falling back to the regular map; everyone
		// else is reset to the regular map.
		if (subscribed) {
			MapType mapType = MapType.fromName(preferences.getString("mapType", null));
			setMapType(mapType == null ? MapType.NEW_MAP : mapType);
		} else {
			setMapType(MapType.NEW_MAP);
		}

		// Non-subscribers see the default banner text, and subscribers see a banner only when the
		// subscription manager supplies one; otherwise the banner is hidden.
		boolean showInlineBanner = !subscribed;
		if (!showInlineBanner && subscription.hasBanner()) {
			subscriptionBanner.setText(subscription.hasBanner() ? subscription.bannerText : null);
			showInlineBanner = true;
		} else if (showInlineBanner) {
			subscriptionBanner.setText(R.string.subscription_banner);
		}

		if (showInlineBanner) {
			// Ads replace the subscription banner one day after the first run
			if (!subscription.hasBanner() && firstRunTime != 0 && System.currentTimeMillis() - firstRunTime >= 86400000) {
				adPending = true;
				showAdBanner(false);
			} else {
				adPending = false;
				subscriptionBanner.setVisibility(View.VISIBLE);
				hideAdBanner();
			}
		} else {
			subscriptionBanner.setVisibility(View.GONE);
			hideAdBanner();
		}

		// On becoming subscribed, each toggle is set to its own current checked state instead of
		// getting a locked background. Traffic taps then reach only onCheckedChanged.
		if (subscribed && !wasSubscribed) {
			searchButton.setBackgroundResource(R.drawable.button_grey);
			regularMapButton.setChecked(regularMapButton.checked);
			arealMapButton.setChecked(arealMapButton.checked);
			terrainMapButton.setChecked(terrainMapButton.checked);
			trafficButton.setChecked(trafficButton.checked);
			trafficButton.setOnClickListener(null);

			findViewById(R.id.btn_route).setBackgroundResource(R.drawable.button_grey);
		} else if (!subscribed) {
			setMapType(MapType.NEW_MAP);
			trafficUpdater.stop();
			trafficButton.setChecked(false);
			removeTrafficOverlay();

			searchButton.setBackgroundResource(R.drawable.button_locked);
			regularMapButton.setBackgroundResource(R.drawable.button_green);
			arealMapButton.setBackgroundResource(R.drawable.button_locked);
			terrainMapButton.setBackgroundResource(R.drawable.button_locked);
			trafficButton.setBackgroundResource(R.drawable.button_locked);
			trafficButton.setOnClickListener(this);

			findViewById(R.id.btn_route).setBackgroundResource(R.drawable.button_locked);
		}
		wasSubscribed = subscribed;

		ObjectStore objectStore = ObjectStore.getInstance(this);
		ObjectsCallback objectListener = new ObjectsCallback(this);
		ObjectsLoader objectLoader = new ObjectsLoader(objectStore, objectListener);
		objectLoader.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-check the subscription daily while active, every minute otherwise
		SubscriptionListener listener = new SubscriptionListener(this);
		// The elapsed time is in seconds. Active subscriptions are checked again after one day,
		// inactive ones after a minute, and an unchecked subscription is always checked; for
		// example, an inactive one last checked 90 s ago is checked again. lastCheck is updated
		// before sending, so a quick second resume doesn't send another request.
		long elapsed = (System.currentTimeMillis() - subscription.lastCheck.getTime()) / 1000L;
		boolean active = subscription.isActive();
		if (active && elapsed > 86400L || !active && elapsed > 60L || !subscription.checked) {
			Map map = new HashMap(5);
			map.put("request_type", "check_subscription");
			map.put("user", subscription.user);
			subscription.lastCheck = new Date();
			subscription.sendRequest(map, listener, new SubscriptionCheckHandler(subscription));
		}
		// Must run before the traffic restore below, which relies on the refreshed subscribed
		// flag.
		updateSubscriptionState();

		SharedPreferences preferences = getSharedPreferences("mapView", MODE_PRIVATE);
		// needsRestore is set only on the first resume, so the saved center and zoom are applied
		// once and later resumes keep the current view.
		if (!restored) {
			restored = true;
			needsRestore = true;
			mapView.setTrackingUserLocation(preferences.getBoolean("trackingUserLocation", false));
		}
		if (subscribed && preferences.getBoolean("updatingTraffic", false)) {
			trafficUpdater.start();
			trafficButton.setChecked(true);
		}

		mapView.locationProvider.addListener(mapView.locationListener);
		if (mapView.sensorManager != null) {
			// The gravity sensor is preferred, with the accelerometer as a fallback; the magnetic
			// field sensor is registered alongside it.
			Sensor defaultSensor = mapView.sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			Sensor sensor = defaultSensor == null ? mapView.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : defaultSensor;
			mapView.sensorManager.registerListener(mapView.sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			mapView.sensorManager.registerListener(mapView.sensorListener, mapView.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		}

		SharedPreferences mapsPreferences = getSharedPreferences("offline_maps", MODE_PRIVATE);
		mapView.setOfflineModeEnabled(mapsPreferences.getBoolean("offline_mode", false));

		SharedPreferences appPreferences = getSharedPreferences("app", MODE_PRIVATE);
		int lastVersion = appPreferences.getInt("lastVersion", 0);
		// A missing stored version means first launch, so the account dialog is offered.
		if (lastVersion == 0) {
			showDialog(DIALOG_ACCOUNT);
		}
		firstRunTime = appPreferences.getLong("first_run", 0);

		try {
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// The stored version is rewritten whenever the installed version code differs, and the
			// first-run time is recorded only if none was stored before.
			if (lastVersion != version) {
				Editor editor = appPreferences.edit();
				editor.putInt("lastVersion", version);
				if (firstRunTime == 0) {
					firstRunTime = System.currentTimeMillis();
					editor.putLong("first_run", firstRunTime);
				}
				editor.commit();
			}
		} catch (NameNotFoundException e) {
			Log.e(getClass().getName(), e.getLocalizedMessage(), e);
		}

		boolean subscriptionActive = SubscriptionManager.getInstance(this).isActive();
		com.google.a.a.a.n.b().a(1, subscriptionActive ? "Yes" : "No");

		boolean signedIn = SubscriptionManager.getInstance(this).user != null;
		com.google.a.a.a.n.b().a(2, signedIn ? "Yes" : "No");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A pending ad is rebuilt after a configuration change, since a smart banner's size
		// follows the screen width.
		if (adPending) {
			showAdBanner(true);
		}
	}

	private void showAdBanner(boolean force) {
		// A new ad view is created when none exists or when forced; a forced rebuild first removes
		// the old view. The new view starts hidden, and its visibility is left to
		// BannerAdListener. A fresh ad request is always sent.
		if (force || adView == null) {
			if (adView != null) {
				hideAdBanner();
				subscriptionBanner.setVisibility(View.VISIBLE);
			}
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(getString(R.string.admob_banner_unit_id));
			adView.setVisibility(View.GONE);
			adView.setAdListener(new BannerAdListener(this));
			banner.addView(adView);
		}
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		requestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		requestBuilder.addTestDevice("FA38BDFC74473B813234D8EB2CE0BBBD");
		adView.loadAd(requestBuilder.build());
	}

	private void hideAdBanner() {
		if (adView != null) {
			// The listener is detached before removal so the dropped view no longer reports to
			// this activity.
			adView.setAdListener(null);
			banner.removeView(adView);
			adView = null;
		}
	}

	@Override
	public final void restoreMapState() {
		// Consumes the flag set in the first onResume. Saved center and zoom are applied if both
		// coordinates are present; otherwise the map fits the default region bounds.
		if (needsRestore) {
			needsRestore = false;

			SharedPreferences preferences = getSharedPreferences("mapView", MODE_PRIVATE);
			String latitude = preferences.getString("center.latitude", null);
			String longitude = preferences.getString("center.longitude", null);
			if (latitude != null && longitude != null) {
				GeoPoint value = new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
				mapView.setZoom(preferences.getFloat("zoom", 0.0f));
				mapView.setCenterCoordinate(value, false /* animated */);
			} else {
				mapView.setRegion(REGION_BOUNDS);
			}
		}
	}

	// SearchRequested

	@Override
	public boolean onSearchRequested() {
		// Search requires a subscription; subscribers get the search tabs with the visible region,
		// whose pick returns under SEARCH_REQUEST.
		if (subscribed) {
			Intent intent = new Intent(this, SearchTabActivity.class);
			intent.putExtra("SEARCH_EXTRA_REGION", mapView.getVisibleRegion());
			startActivityForResult(intent, SEARCH_REQUEST);
		} else {
			showDialogWithTitle(DIALOG_SUBSCRIPTION, R.string.subscription_required_search);
		}
		return false;
	}

	@Override
	public final void onAnnotationSelected(MapView view, Annotation annotation) {
		AddressAnnotation userLocation = view.getUserLocation();
		// Selecting the user's location starts an address lookup for subscribers when it has no
		// title yet; any earlier lookup is cancelled first.
		if (subscribed && userLocation == annotation && userLocation.title == null) {
			if (userLocationTask != null) {
				userLocationTask.cancel(true);
			}
			userLocationTask = new GeocodeTask(this, annotation.getPoint(), this);
			userLocationTask.start();
		}
	}

	@Override
	public final void onTrafficUpdate(TrafficEvent value) {
		// Each update rebuilds the overlay: the previous traffic layer at index 0 is removed,
		// every traffic position becomes a map point, and a new layer is inserted at index 0.
		// Updates received without a subscription are ignored.
		if (subscribed) {
			if (trafficActive) {
				mapView.removeLayer(0);
			}
			MapPoint[] points = new MapPoint[value.infos.size()];
			for (int i = 0; i < value.infos.size(); ++i) {
				TrafficInfo info = (TrafficInfo) value.infos.get(i);
				points[i] = new MapPoint(info.posX, info.posY);
			}
			Layer layer = new Layer(new OverlayTiles(this, mapView.getTileSize(), points));
			mapView.layers.add(0, layer);
			mapView.reloadLayers();
			trafficActive = true;
		}
	}

	@Override
	public final void onMapMoved(MapView view) {
		// Every move starts a new refresh and updates the ruler scale; zooming updates only the
		// ruler.
		startRefreshTask(false);
		ruler.setMetersPerPixel(view.getMetersPerPixel());
	}

	public final void startRefreshTask(boolean invalidate) {
		// Any earlier task is cancelled before a new one starts, so only the latest map position
		// is refreshed.
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
		refreshTask = new RefreshTask(this);
		refreshTask.execute(invalidate);
	}

	@Override
	public final void onMapZoomed(MapView view) {
		ruler.setMetersPerPixel(view.getMetersPerPixel());
	}

	public void handleRoute(View view) {
		// The route screen needs a subscription; its return is handled under ROUTE_REQUEST.
		if (subscribed) {
			startActivityForResult(new Intent(this, RouteActivity.class), ROUTE_REQUEST);
		} else {
			showDialogWithTitle(DIALOG_SUBSCRIPTION, R.string.subscription_required_route);
		}
	}

	public void handleLink(View view) {
		String linkFormat;
		int id = view.getId();
		// The terms and privacy views get their own pages, and any other view gets the description
		// page. The locale string fills the page path.
		if (id == R.id.btn_terms) {
			linkFormat = "http://www.atlas-app.example/android/%s/Terms.html";
		} else if (id == R.id.btn_privacy) {
			linkFormat = "http://www.atlas-app.example/android/%s/Privacy.html";
		} else {
			linkFormat = "http://www.atlas-app.example/android/%s/Description.html";
		}
		String url = String.format(linkFormat, getText(R.string.locale));
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

}
