/*
 * Runs the map screen. onCreate restarts the process when asked to and applies the saved night
 * mode before the views exist. It then wires up sign-in, user type, fragment manager, side menu,
 * search bar, buttons and bottom sheet, and asks the map view for its map. onMapReady does the
 * setup that needs the map: styles and overlays from the settings and preferences, data layers,
 * saved routes, the camera, listeners, the premium delegate and the navigation module. Until it
 * runs, jsMapboxMap and mapboxMap are null, which most button handlers check. The public methods
 * further down serve the navigation module and the screens; onDestroy removes the delegates
 * registered on the process-wide managers.
 */
package eu.midetec.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.ui.v5.map.NavigationMapboxMap;
import com.mapbox.services.android.navigation.ui.v5.voice.NavigationSpeechPlayer;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.turf.TurfMeasurement;

import eu.midetec.android.api.JSAPIBMResponseCodeItem;
import eu.midetec.android.bminterface.JSBMUserManager;
import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.bookmarks.JSBMBookmarkManager;
import eu.midetec.android.databinding.ActivityMainBinding;
import eu.midetec.android.databinding.BottomSheetBehaviorBinding;
import eu.midetec.android.databinding.DialogAuthenticationBinding;
import eu.midetec.android.databinding.DialogMapcorrectionsBinding;
import eu.midetec.android.datalayers.JSBMDataLayerDropdownController;
import eu.midetec.android.dialogs.PoiInfoDialog;
import eu.midetec.android.dialogs.StyleSelectDialog;
import eu.midetec.android.fragments.AboutFragment;
import eu.midetec.android.fragments.BookmarkManagerFragment;
import eu.midetec.android.fragments.GeometryFragment;
import eu.midetec.android.fragments.JSFragment;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.OfflineManagerFragment;
import eu.midetec.android.fragments.RouteManagerFragment;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.android.fragments.SettingsFragment;
import eu.midetec.android.navigation.NavigationModuleKotlin;
import eu.midetec.android.navigation.util.LocationLayerChangedDelegate;
import eu.midetec.android.preferences.JSBMSettings;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.sidemenu.MenuItemAdapter;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.android.views.JSLockableButton;
import eu.midetec.android.views.JSSearchBar;
import eu.midetec.android.views.JSSearchBarDelegate;
import eu.midetec.engine.JSMapView;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.camera.JSCameraManager;
import eu.midetec.engine.api.JSAPIMapCorrections;
import eu.midetec.engine.api.JSAPIReverseGeocode;
import eu.midetec.engine.api.JSAPIReverseGeocodeItem;
import eu.midetec.engine.api.JSAPIRouteItem;
import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.camera.JSCameraModeDelegate;
import eu.midetec.engine.datalayers.JSLayerItem;
import eu.midetec.engine.datalayers.callouts.JSSearchCalloutView;
import eu.midetec.engine.datalayers.layers.JSSearchLayer;
import eu.midetec.engine.datalayers.layers.JSSearchLayerDelegate;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.location.JSLocationManager;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.navigation.JSRouteManager;
import eu.midetec.engine.styles.JSOverlayStyle;
import eu.midetec.engine.styles.JSStyle;
import eu.midetec.engine.styles.JSStyleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: the map with its buttons, the side menu, the screens shown over the map and
 * the navigation module.
 */
public class MainActivity extends AppCompatActivity implements JSCameraModeDelegate,
        LocationLayerChangedDelegate, PoiInfoDialog.NavigationPoiInfoDialogListener, JSSearchLayerDelegate {

    /**
     * Intent action on which onCreate relaunches the task in a new process instead of building the
     * screen.
     */
    private static final String ACTION_RESTART = "action_restart";
    /**
     * Layer name given to the layer manager to hide and show the route manager's route line.
     */
    private static final String LAYER_ROUTE = "datalayers_route";
    /**
     * Layer name given to the layer manager to hide and show the location marker.
     */
    private static final String LAYER_LOCATION = "datalayers_location";
    /**
     * The data layers (traffic, speed cameras): a list of layer items that the content update
     * delivers like the settings.
     */
    private static final String DATA_LAYERS_FILE_NAME = "datalayers.json";

    /**
     * Camera shown on a first start, before any position was saved.
     */
    private static final double DEFAULT_CAMERA_LAT = 56.9;
    private static final double DEFAULT_CAMERA_LON = 24.6;
    private static final double DEFAULT_CAMERA_ZOOM = 6;

    /**
     * nightModeStyle treats the last configured style as the night style only when its name
     * contains this text.
     */
    private static final String NIGHT_STYLE_NAME = "style_night";
    /**
     * Request code of the location settings dialog (the location permission's is the location manager's).
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Side menu rows, in the order of JSBMUserTypeManager.MENU_VISIBILITY_DPD.
     */
    private static final int MENU_SUBSCRIPTION = 0;
    private static final int MENU_MAP_STYLE = 1;
    private static final int MENU_BOOKMARKS = 2;
    private static final int MENU_ROUTES = 3;
    private static final int MENU_GEOMETRY = 4;
    private static final int MENU_OFFLINE_MAPS = 5;
    private static final int MENU_ACCOUNT = 6;
    private static final int MENU_ABOUT = 7;
    private static final int MENU_SETTINGS = 8;

    public ActivityMainBinding activityBinding;
    public BottomSheetBehaviorBinding bottomSheetBinding;
    public BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    /**
     * The same view as activityBinding.actionNavigation, exposed to the navigation module.
     */
    public View startNavigationTrip;

    public JSMapView mapView;
    public MapboxMap mapboxMap;
    public NavigationModuleKotlin navigationModuleKotlin;
    public NavigationMapboxMap navigationMapboxMap;
    public MapboxNavigation mapboxNavigation;
    public NavigationSpeechPlayer speechPlayer;
    /**
     * Posts its runnables on the main thread, whichever thread posts them.
     */
    public Handler handlerStart = new Handler(Looper.getMainLooper());
    public boolean stateOffGPS;

    private JSMapboxMap jsMapboxMap;
    private JSBMUserPreferences userPreferences;
    private JSSearchBar searchBar;
    private MenuItemAdapter menuItemAdapter;
    /**
     * Backs the side menu adapter. It is refilled on every drawer opening, and premium-only items
     * in it are registered as premium delegates.
     */
    private final ArrayList<MenuItemAdapter.MenuItem> menuItems = new ArrayList<>();
    private JSBMDataLayerDropdownController dataLayerDropdownController;
    private JSBMUserTypeManager.OnPremiumChangedDelegate premiumDelegate;
    private JSBMUserManager.AuthenticationDelegate authenticationDelegate;
    /**
     * The paid style shown before premium went, brought back when it comes.
     */
    private JSStyle paidStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A finished region download restarts the process, so the region is installed at start.
        if (ACTION_RESTART.equals(getIntent().getAction())) {
            // The relaunch goes to a fresh task, and exit(0) ends this process at once, so nothing
            // below runs for this intent.
            startActivity(Intent.makeRestartActivityTask(getIntent().getComponent()));
            Runtime.getRuntime().exit(0);
        }

        JSBMResourceManager resourceManager = JSBMResourceManager.sharedInstance();
        userPreferences = resourceManager.getUserPreferences();
        // Applied before super.onCreate, so the activity is created in the chosen day or night
        // mode.
        applyNightMode(userPreferences.getNightMode());

        super.onCreate(savedInstanceState);

        activityBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(activityBinding.getRoot());
        bottomSheetBinding = activityBinding.bottomSheetBehaviorId;
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetBinding.getRoot());
        startNavigationTrip = activityBinding.actionNavigation;

        // Registered before the user manager's init, so the outcome of a sign-in that init starts
        // is heard.
        initAuthentication();
        JSBMUserManager.sharedInstance().init(this);
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();
        userTypeManager.init(this);
        // A stored user type is restored first; then the launching intent may change it.
        userTypeManager.tryRestoreDpdUser(this);
        userTypeManager.checkUserTypeIntent(getIntent(), this);

        // The fragment manager shows screens over the map and closes this drawer layout.
        JSFragmentManager.sharedInstance().init(getSupportFragmentManager(), activityBinding.drawerLayout);
        JSLocalizer.sharedInstance().addOnLanguageChangedDelegate(JSFragmentManager.sharedInstance());

        initSideMenu();
        initSearchBar();
        initButtons();
        initBottomSheet();

        mapView = activityBinding.mapView;
        // The map view must get onCreate with the saved state before getMapAsync and before the
        // lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState);
        // onMapReady runs later; until then the map fields stay null.
        mapView.getMapAsync(this::onMapReady);
    }

    private void onMapReady(JSMapboxMap jsMapboxMap) {
        // Both fields are set first, because the handlers and every step below use them.
        this.jsMapboxMap = jsMapboxMap;
        this.mapboxMap = jsMapboxMap.getMapboxMap();
        // Shared through the resource manager, so other screens reach the same map.
        JSBMResourceManager.sharedInstance().setJSMapboxMap(jsMapboxMap);
        JSBMSettings settings = JSBMResourceManager.sharedInstance().getSettings();
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();

        JSStyleManager styleManager = jsMapboxMap.getStyleManager();
        // The style manager is told the user type before the styles are added.
        styleManager.setDpdUser(userTypeManager.isDpd());
        for (JSStyle style : settings.getStyles()) {
            styleManager.addStyle(style);
        }
        styleManager.initOverlayStyles(settings.getOverlayStyles());
        styleManager.extraLayers = settings.getExtraLayers();
        // Overlay, POI category and extra-layer states come from the user preferences. The
        // delegates below write later changes back there.
        styleManager.setOverlaysVisibilityState(userPreferences.getOverlaysState());
        styleManager.setOverlaySubcategoryVisibilityState(JSStyleManager.POI_OVERLAY, userPreferences.getPoiCategoryState());
        styleManager.setExtraLayerVisibilityState(userPreferences.getExtraLayersState());
        styleManager.setExtraLayerCategoryVisible(userPreferences.getExtraLayersVisible());
        styleManager.addOnStyleChangedDelegate(userPreferences);
        styleManager.addOnExtraLayersChangedDelegate(userPreferences);
        styleManager.addOnPoiCategoriesChangedDelegate(userPreferences);

        // Before the route layer, which goes below the speed cameras when they are registered.
        JsonArray dataLayers = JSCacheManager.sharedInstance().readFileAsJsonArray(DATA_LAYERS_FILE_NAME);
        if (dataLayers != null) {
            for (JsonElement dataLayer : dataLayers) {
                // Each entry of the cached data-layers array becomes a layer item; a missing or
                // unreadable file (null) adds none.
                jsMapboxMap.getLayerManager().addLayer(new JSLayerItem(dataLayer.getAsJsonObject(), this, "layers"));
            }
        }
        jsMapboxMap.initDefaultLayers();
        jsMapboxMap.getLayerManager().getSearchLayer().setDelegate(this);
        // Routes saved in the preferences are put back into the route manager.
        for (JSRoute route : userPreferences.getRoutes()) {
            jsMapboxMap.getRouteManager().addRoute(route);
        }
        // Every route that becomes current gets routeResultDelegate, so its results reach the
        // route screen and the camera.
        jsMapboxMap.getRouteManager().addOnCurrentRouteChangedDelegate(route -> route.addOnRouteApiItemChangedDelegate(routeResultDelegate));

        // The style saved in the preferences, or the settings' default when none is saved. An
        // unknown name falls back to the first style; with no styles the value stays null.
        JSStyle style = styleManager.getStyleByName(userPreferences.getStyle(settings.styleDefault));
        if (style == null && !styleManager.getStyles().isEmpty()) {
            style = styleManager.getStyles().get(0);
        }
        // nightModeStyle may swap the chosen style for the night style, or the night style for the
        // default.
        styleManager.setCurrentStyle(nightModeStyle(styleManager, style, settings.styleDefault));
        styleManager.addOnStyleChangedDelegate((newStyle, styleJson) -> {
            if (newStyle != null) {
                // A null style leaves the attribution text as it was.
                activityBinding.textAttribution.setText(styleManager.getAttribution());
            }
        });

        // The last saved camera, or the defaults above when no position has been saved.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                userPreferences.getCameraLastPosition(DEFAULT_CAMERA_LAT, DEFAULT_CAMERA_LON, DEFAULT_CAMERA_ZOOM, 0, 0)));
        mapboxMap.getUiSettings().setRotateGesturesEnabled(userPreferences.getRotationEnabled());
        // showPoiInfo returns true only when it opened a dialog, and that return value tells the
        // map the click was handled.
        mapboxMap.addOnMapClickListener(this::showPoiInfo);
        // A map dragged by hand shows the panel of the point under the centre and its actions.
        mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(@NonNull MoveGestureDetector detector) {
            }

            @Override
            public void onMove(@NonNull MoveGestureDetector detector) {
            }

            @Override
            public void onMoveEnd(@NonNull MoveGestureDetector detector) {
                // The new centre, as "lat, lon" with six decimals. onCameraMode hides the panel
                // again when tracking starts.
                activityBinding.textDraggingCoordinates.setText(formatCoordinates(mapboxMap.getCameraPosition().target));
                activityBinding.jsdraggingpanel.setVisibility(View.VISIBLE);
            }
        });

        // The location button's look follows camera mode changes through onCameraMode.
        jsMapboxMap.getCameraManager().addCameraModeDelegate(this);

        // Premium changes reach the dropdown controller, and onResume calls it with the current
        // premium state.
        dataLayerDropdownController = new JSBMDataLayerDropdownController(activityBinding.jsdropdownbar, jsMapboxMap.getLayerManager());
        userTypeManager.addPremiumDelegate(dataLayerDropdownController);

        // Geometries saved in the preferences are loaded, then given the map view and map they are
        // drawn on.
        JSBMResourceManager.sharedInstance().getGeometryManager().loadGeometries(userPreferences.getGeometries(), this);
        JSBMResourceManager.sharedInstance().getGeometryManager().setMapRefs(mapView, jsMapboxMap);

        // The premium answer can come from a non-UI thread, so all style changes here run on the
        // UI thread.
        premiumDelegate = premium -> runOnUiThread(() -> {
            // Geometries are force-hidden while premium is missing and shown again when it comes
            // back.
            JSBMResourceManager.sharedInstance().getGeometryManager().forceHideAllGeometries(!premium);
            JSStyle shown = styleManager.getCurrentStyle();
            if (!premium) {
                styleManager.deselectPaidOverlays();
                styleManager.hidePaidOnlyExtraLayers();
                // A paid style gives way to the default one. The store answers after the start,
                // so a premium user's paid style and overlays come back with that answer.
                if (shown != null && shown.isPaidVersion()) {
                    // The paid style is remembered; the replacement is looked up by the settings'
                    // default name.
                    paidStyle = shown;
                    shown = styleManager.getStyleByName(JSBMResourceManager.sharedInstance().getSettings().styleDefault);
                }
            } else {
                // The overlay states stored in the preferences are applied again after
                // deselectPaidOverlays changed them.
                styleManager.setOverlaysVisibilityState(userPreferences.getOverlaysState());
                // The remembered paid style comes back once, and is then forgotten, so a later
                // loss of premium records whatever is shown then.
                if (paidStyle != null) shown = paidStyle;
                paidStyle = null;
            }
            // Set again, so that the style's URL leaves out or takes back the paid overlays.
            styleManager.setCurrentStyle(shown);
        });
        userTypeManager.addPremiumDelegate(premiumDelegate);

        // The navigation module uses the settings' navigation API and gets this activity for the
        // map, layers and panels it drives.
        navigationModuleKotlin = new NavigationModuleKotlin(this, settings.navigationApi);
        navigationModuleKotlin.setupNavigationModule();
        navigationModuleKotlin.setLocationLayerDelegate(this);

        // The zoom buttons start in their state for when no navigation is running.
        updateZoomButtonVisibility(false);
        // Offline banners are set once the navigation module exists, since the choice of banner
        // depends on whether it is running.
        uiActualStateInternetGPS();
    }

    //region Side menu

    private void initSideMenu() {
        // The adapter holds the menuItems list itself, so buildMenuItems refills that list and
        // calls notifyDataSetChanged instead of setting a new adapter.
        menuItemAdapter = new MenuItemAdapter(this, menuItems);
        buildMenuItems();
        activityBinding.navView.setAdapter(menuItemAdapter);
        activityBinding.navView.setOnItemClickListener((parent, view, position, id) -> onMenuItemClicked(menuItems.get(position),
                JSBMUserTypeManager.sharedInstance().adjustMenuPositionForVisibility(position)));

        // Premium, DPD and network state may have changed since the rows were last drawn.
        activityBinding.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                buildMenuItems();
            }
        });
    }

    /**
     * Rows hidden for DPD users are left out of the list; adjustMenuPositionForVisibility maps the
     * listed rows back to MENU_* rows.
     */
    private void buildMenuItems() {
        // Old items stop listening for premium changes before the list is cleared; otherwise
        // dropped items would stay registered with the user type manager.
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();
        for (MenuItemAdapter.MenuItem menuItem : menuItems) {
            userTypeManager.removePremiumDelegate(menuItem);
        }
        menuItems.clear();
        addMenuItem(MENU_SUBSCRIPTION, "menu_subscription", R.drawable.sidemenu_subscription, false);
        addMenuItem(MENU_MAP_STYLE, "menu_mapStyle", R.drawable.sidemenu_map_style, false);
        addMenuItem(MENU_BOOKMARKS, "menu_bookmarks", R.drawable.sidemenu_bookmarks, false);
        addMenuItem(MENU_ROUTES, "menu_routes", R.drawable.sidemenu_routes, false);
        // Only the geometry row is premium-only, so it is the only row registered for premium
        // changes.
        addMenuItem(MENU_GEOMETRY, "menu_geometryManager", R.drawable.sidemenu_geometry, true);
        addMenuItem(MENU_OFFLINE_MAPS, "menu_offlineMaps", R.drawable.sidemenu_offline_maps, false);
        addMenuItem(MENU_ACCOUNT, "menu_account", R.drawable.sidemenu_account, false);
        addMenuItem(MENU_ABOUT, "menu_about", R.drawable.sidemenu_about, false);
        addMenuItem(MENU_SETTINGS, "menu_settings", R.drawable.sidemenu_settings, false);
        menuItemAdapter.notifyDataSetChanged();
    }

    /**
     * row indexes MENU_VISIBILITY_DPD; a 0 there leaves the row out for isDpd users, which shifts
     * every later list position.
     */
    private void addMenuItem(int row, String name, int icon, boolean premiumOnly) {
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();
        if (userTypeManager.isDpd() && JSBMUserTypeManager.MENU_VISIBILITY_DPD[row] == 0) {
            return;
        }
        // Offline maps, subscription and account are the rows that need the network; every other
        // row works offline.
        boolean enabledOffline = row != MENU_OFFLINE_MAPS && row != MENU_SUBSCRIPTION && row != MENU_ACCOUNT;
        MenuItemAdapter.MenuItem menuItem = new MenuItemAdapter.MenuItem(name, icon, true, enabledOffline);
        if (premiumOnly) {
            userTypeManager.addPremiumDelegate(menuItem);
        }
        menuItems.add(menuItem);
    }

    private void onMenuItemClicked(MenuItemAdapter.MenuItem menuItem, int row) {
        // A row marked not enabled leads to the subscription request instead of its screen.
        if (!menuItem.isEnabled) {
            action_requestSubscription();
            return;
        }
        // Rows that need the network do nothing while checkInternet reports no connection.
        if (!menuItem.enabledOffline && !checkInternet()) {
            return;
        }
        switch (row) {
            case MENU_SUBSCRIPTION:
                action_requestSubscription();
                break;
            case MENU_MAP_STYLE:
                // The drawer is closed before the rows that open a dialog rather than a screen.
                activityBinding.drawerLayout.closeDrawers();
                showStyleDialog();
                break;
            case MENU_BOOKMARKS:
                showBookmarkManager();
                break;
            case MENU_ROUTES:
                showScreen(new RouteManagerFragment(), "routemanager");
                break;
            case MENU_GEOMETRY:
                showScreen(new GeometryFragment(), "geometry");
                break;
            case MENU_OFFLINE_MAPS:
                OfflineManagerFragment offlineManagerFragment = new OfflineManagerFragment();
                // The regions offered for download come from the settings.
                offlineManagerFragment.initRegions(JSBMResourceManager.sharedInstance().getSettings().getAvailableRegions(), this);
                showScreen(offlineManagerFragment, "offlinemanager");
                break;
            case MENU_ACCOUNT:
                activityBinding.drawerLayout.closeDrawers();
                showAuthenticationDialog();
                break;
            case MENU_ABOUT:
                showScreen(new AboutFragment(), "about");
                break;
            case MENU_SETTINGS:
                showScreen(new SettingsFragment(), "settings");
                break;
        }
    }

    /**
     * Every side-menu screen gets the same init flags and is shown under its tag.
     * routeResultDelegate finds the route screen by the "routemanager" tag used here.
     */
    private void showScreen(JSFragment fragment, String name) {
        fragment.init(true, false, true);
        JSFragmentManager.sharedInstance().showFragment(fragment, name);
    }

    private void showBookmarkManager() {
        BookmarkManagerFragment bookmarkManagerFragment = new BookmarkManagerFragment();
        bookmarkManagerFragment.setDelegate(new BookmarkManagerFragment.BookmarkManagerFragmentDelegate() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onItemClicked(JSBMBookmark bookmark) {
                // The manager screen is popped first, so the map with the bookmark is what remains
                // visible.
                JSFragmentManager.sharedInstance().pop();
                // A bookmark has no search text, so an empty string is passed.
                showOnMap(bookmark.name, bookmark.getPoint(), "");
            }
        });
        showScreen(bookmarkManagerFragment, "bookmarkmanager");
    }

    /**
     * The adapter's network check, used for the menu rows and the offline banners.
     */
    public boolean checkInternet() {
        return menuItemAdapter.checkInternet();
    }

    public void action_requestSubscription() {
        JSBMUserTypeManager.sharedInstance().openSubscriptionsManagerOrRequestPurchase(this);
    }

    //endregion

    //region Account

    /**
     * Reports the outcome of every sign-in, the one at start included: a rejected sign-in ends
     * in onLogin with isLoggined false.
     */
    private void initAuthentication() {
        authenticationDelegate = new JSBMUserManager.AuthenticationDelegate() {
            @Override
            public void onLogin(JSBMUserManager.User u) {
                // The delegate can be called off the UI thread, so the toast and dialog are posted
                // to it.
                runOnUiThread(() -> {
                    if (u.isLoggined) {
                        Toast.makeText(MainActivity.this, JSLocalizer.L("authentication_signedIn"), Toast.LENGTH_SHORT).show();
                    } else {
                        showAuthenticationFailed("authentication_failed");
                    }
                });
            }

            @Override
            public void onLogout(JSBMUserManager.User u) {
            }

            @Override
            public void onFailure(JSBMUserManager.User u) {
                runOnUiThread(() -> showAuthenticationFailed("authentication_failed_connection"));
            }
        };
        JSBMUserManager.sharedInstance().addOnAuthenticationDelegate(authenticationDelegate);
    }

    private void showAuthenticationFailed(String message) {
        new AlertDialog.Builder(this)
                .setTitle(JSLocalizer.L("authentication_failed_title"))
                .setMessage(JSLocalizer.L(message))
                .setNegativeButton(JSLocalizer.L("close"), null)
                .show();
    }

    /**
     * Signed out: the dialog_authentication form with sign-in and password restore. Signed in:
     * the account and sign-out.
     */
    private void showAuthenticationDialog() {
        JSBMUserManager userManager = JSBMUserManager.sharedInstance();
        // A signed-in user gets a dialog with the user name and a sign-out button instead of the
        // form.
        if (userManager.getCurrentUser().isLoggined) {
            new AlertDialog.Builder(this)
                    .setTitle(JSLocalizer.L("authentication_title"))
                    .setMessage(userManager.getCurrentUser().user)
                    .setPositiveButton(JSLocalizer.L("authentication_signOut"), (dialog, which) -> userManager.logout())
                    .setNegativeButton(JSLocalizer.L("close"), null)
                    .show();
            return;
        }
        DialogAuthenticationBinding binding = DialogAuthenticationBinding.inflate(getLayoutInflater());
        binding.textTitle.setText(JSLocalizer.L("authentication_title"));
        binding.textUser.setText(JSLocalizer.L("authentication_user"));
        // The form starts with the user name the user manager holds.
        binding.editUser.setText(userManager.getUser());
        binding.textPassword.setText(JSLocalizer.L("authentication_password"));
        binding.textRestore.setText(JSLocalizer.L("authentication_restore"));
        // The restore request uses the typed user name, trimmed of spaces.
        binding.textRestore.setOnClickListener(v -> userManager.restorePassword(binding.editUser.getText().toString().trim(), new JSAPIDelegate() {
            @Override
            public void onResponse(JSJsonItem item) {
                // The response is read as a response-code item, and its success flag picks the
                // message.
                boolean sent = ((JSAPIBMResponseCodeItem) item).success();
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        JSLocalizer.L(sent ? "authentication_restore_sent" : "authentication_restore_failed"), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        JSLocalizer.L("authentication_failed_connection"), Toast.LENGTH_SHORT).show());
            }
        }));
        new AlertDialog.Builder(this)
                .setView(binding.getRoot())
                .setPositiveButton(JSLocalizer.L("authentication_signIn"), (dialog, which) -> userManager.login(
                        binding.editUser.getText().toString().trim(), binding.editPassword.getText().toString()))
                .setNegativeButton(JSLocalizer.L("close"), null)
                .show();
    }

    //endregion

    //region Search

    private void initSearchBar() {
        searchBar = findViewById(R.id.main_search_bar);
        searchBar.setHint(JSLocalizer.L("search_hint"));
        searchBar.setDelegate(new JSSearchBarDelegate() {
            @Override
            public void onLeftButtonPressed(JSSearchBar searchBar) {
                activityBinding.drawerLayout.openDrawer(GravityCompat.START);
            }

            @Override
            public void onTextChanged(@NonNull JSSearchBar searchBar, @NonNull CharSequence text) {
                // The first typed letters go on in the search screen.
                if (text.length() > 0) {
                    showSearch(text.toString());
                    // The bar is emptied and loses focus, so it does not keep the letters once the
                    // search screen has them.
                    searchBar.setText("");
                    searchBar.clearFocus();
                }
            }

            @Override
            public void onEnterButtonPressed(JSSearchBar searchBar) {
                // showSearch skips setSearchText when the text is null.
                showSearch(searchBar.getText());
            }
        });
    }

    private void showSearch(String text) {
        SearchFragment searchFragment = new SearchFragment();
        // The category and country filters come from the user preferences, and the last flag
        // passes the premium state.
        searchFragment.init(userPreferences.getSearchCategoryString(), userPreferences.getSearchCountryString(),
                false, false, false, false, JSBMUserTypeManager.sharedInstance().isPremium());
        if (text != null) {
            searchFragment.setSearchText(text);
        }
        searchFragment.setDelegate(new SearchFragment.SearchFragmentDelegate() {
            @Override
            public void onItemClicked(SearchFragment.SearchItem searchItem) {
                // A geometry fetched by hash arrives on the request's thread.
                runOnUiThread(() -> {
                    // The text is read before pop, while the search screen is still there.
                    String searchText = searchFragment.getSearchText();
                    JSFragmentManager.sharedInstance().pop();
                    showOnMap(searchItem.displayName, searchItem.getGeometry(), searchText);
                });
            }

            @Override
            public void onFinished() {
            }
        });
        JSFragmentManager.sharedInstance().showFragment(searchFragment, "search", JSFragmentManager.ANIMATION_FROMBOTTOM);
    }

    /**
     * Shows a picked place on the search layer and, for a point, opens its callout; a line or an
     * area is brought into view (the camera to its bounds, as for an imported geometry).
     */
    private void showOnMap(String name, com.mapbox.geojson.Geometry geometry, String searchText) {
        // Does nothing before the map is ready or when the item has no geometry.
        if (jsMapboxMap == null || geometry == null) {
            return;
        }
        JSSearchLayer searchLayer = jsMapboxMap.getLayerManager().getSearchLayer();
        // A null search text is stored as an empty string.
        searchLayer.setSearchGeometry(name, geometry, searchText == null ? "" : searchText);
        searchLayer.showSearchObjectCallout();
        if (!(geometry instanceof Point)) {
            // Turf's bbox is [west, south, east, north], and LatLngBounds.from takes north, east,
            // south, west. A line from (24.1, 56.9) to (24.3, 57.0) gives [24.1, 56.9, 24.3, 57.0]
            // and from(57.0, 24.3, 56.9, 24.1). The camera moves there with 50 px padding over
            // 1800 ms.
            double[] box = TurfMeasurement.bbox(geometry);
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(box[3], box[2], box[1], box[0]), 50), 1800);
        }
    }

    //endregion

    //region Map buttons

    private void initButtons() {
        // Each map button is unlocked so that taps on it are handled.
        for (JSLockableButton button : new JSLockableButton[]{activityBinding.actionLocation, activityBinding.action3d,
                activityBinding.zoomInButton, activityBinding.zoomOutButton, activityBinding.actionRouteStop, activityBinding.actionNavigation}) {
            button.unlock();
        }
        // State i is drawn for camera mode i, because onCameraMode passes the mode straight to
        // setState.
        int[] locationStateColors = {R.color.jsInactiveColor, R.color.jsActiveColor, R.color.jsBlue};
        for (int color : locationStateColors) {
            activityBinding.actionLocation.addState(AppCompatResources.getDrawable(this, R.drawable.mainscreen_currentlocation_white),
                    ContextCompat.getColor(this, color));
        }
        // Each tap moves on to the next camera mode: free, following, following with bearing. Without
        // the permission or with GPS off it asks for them instead.
        activityBinding.actionLocation.setClickListener(v -> {
            if (jsMapboxMap == null) return;
            JSLocationManager locationManager = jsMapboxMap.getLocationManager();
            if (!locationManager.checkLocationPermission()
                    || !((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The location manager asks for the permission or the settings; the settings
                // answer comes back through onActivityResult with this request code.
                locationManager.enableLocation(REQUEST_CHECK_SETTINGS);
                return;
            }
            JSCameraManager cameraManager = jsMapboxMap.getCameraManager();
            // The modes cycle 0, 1, 2 and back: from mode 2, (2 + 1) % 3 gives 0.
            cameraManager.setCameraMode((cameraManager.getCameraMode() + 1) % 3);
        });

        activityBinding.actionNavigation.setClickListener(v -> {
            if (navigationModuleKotlin != null) navigationModuleKotlin.prepareAndStartNavigation();
        });
        // The route stop button opens the route manager screen.
        activityBinding.actionRouteStop.setClickListener(v -> showScreen(new RouteManagerFragment(), "routemanager"));
        activityBinding.actionBookmarks.setOnClickListener(v -> {
            if (mapboxMap == null) return;
            // The bookmark goes at the map centre, which the dragging panel also shows.
            addBookmark(mapboxMap.getCameraPosition().target);
        });

        activityBinding.zoomInButton.setClickListener(v -> zoomBy(1));
        activityBinding.zoomOutButton.setClickListener(v -> zoomBy(-1));
        activityBinding.action3d.setClickListener(v -> {
            if (mapboxMap == null) return;
            // Any tilt above 0 counts as tilted and goes back to 0; a flat map tilts to 60
            // degrees, over 300 ms.
            jsMapboxMap.getCameraManager().animateCameraTilt(mapboxMap.getCameraPosition().tilt > 0 ? 0 : 60, 300);
        });

        activityBinding.actionCopy.setOnClickListener(v -> {
            if (mapboxMap == null) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The map centre is copied as "lat, lon" text, and the same text is shown in the
            // toast.
            clipboard.setPrimaryClip(ClipData.newPlainText("coordinates", formatCoordinates(mapboxMap.getCameraPosition().target)));
            Toast.makeText(this, formatCoordinates(mapboxMap.getCameraPosition().target), Toast.LENGTH_SHORT).show();
        });
        activityBinding.actionCorrections.setOnClickListener(v -> {
            if (mapboxMap == null) return;
            showMapCorrectionsDialog(mapboxMap.getCameraPosition().target);
        });
        activityBinding.actionShare.setOnClickListener(v -> {
            if (mapboxMap == null) return;
            LatLng target = mapboxMap.getCameraPosition().target;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Shares the map centre as a geo URI in plain text, through the system chooser with no
            // title.
            sendIntent.putExtra(Intent.EXTRA_TEXT, geoUri(target.getLatitude(), target.getLongitude()));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, null));
        });
    }

    /**
     * The bookmark manager asks for the name; a confirmed bookmark is stored.
     */
    private void addBookmark(LatLng point) {
        JSBMBookmarkManager bookmarkManager = JSBMResourceManager.sharedInstance().getBookmarkManager();
        // The name starts as the coordinates, and Point takes longitude first.
        JSBMBookmark bookmark = new JSBMBookmark(null);
        bookmark.setName(formatCoordinates(point));
        bookmark.setPoint(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
        // A duplicate gets the error toast. Otherwise the update listener is set to save the
        // manager's list to the preferences.
        if (bookmarkManager.addBookmark(bookmark, this) == JSBMBookmarkManager.EC_AddBookmark.DUPLICATE) {
            Toast.makeText(this, JSLocalizer.L("bookmarkmanager_addBookmarkDuplicateError"), Toast.LENGTH_SHORT).show();
        } else {
            bookmarkManager.setBookmarkManagerUpdateListener(() -> userPreferences.setBookmarks(bookmarkManager.getBookmarks()).push());
        }
    }

    private String formatCoordinates(LatLng latLng) {
        // Locale.US keeps '.' as the decimal mark on every device; (56.9, 24.6) gives "56.900000,
        // 24.600000".
        return String.format(Locale.US, "%.6f, %.6f", latLng.getLatitude(), latLng.getLongitude());
    }

    private static String geoUri(double latitude, double longitude) {
        // The same six-decimal format: (56.9, 24.6) gives "geo:56.900000,24.600000".
        return String.format(Locale.US, "geo:%.6f,%.6f", latitude, longitude);
    }

    private void zoomBy(double delta) {
        if (mapboxMap == null) return;
        // The step is relative to the current zoom, 300 ms long: zoomBy(1) at zoom 6 animates to
        // 7.
        jsMapboxMap.getCameraManager().animateCameraZoom(mapboxMap.getCameraPosition().zoom + delta, 300);
    }

    @Override
    public void onCameraMode(int cameraMode) {
        activityBinding.actionLocation.setState(cameraMode);
        if (cameraMode != JSCameraManager.CAMERA_NONE) {
            // Any tracking mode moves the centre, so the dragging panel for the old centre is
            // hidden.
            activityBinding.jsdraggingpanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCameraDismissed() {
    }

    /**
     * Ends location tracking so the navigation camera can take over. Returns false when tracking
     * was on, so the caller waits for the camera to settle.
     */
    public boolean clearStateButtonLocation() {
        // Before the map is ready there is no tracking to end, so the caller need not wait.
        if (jsMapboxMap == null) return true;
        JSCameraManager cameraManager = jsMapboxMap.getCameraManager();
        if (cameraManager.getCameraMode() == JSCameraManager.CAMERA_NONE) {
            return true;
        }
        cameraManager.setCameraMode(JSCameraManager.CAMERA_NONE);
        return false;
    }

    //endregion

    //region Bottom sheet

    private void initBottomSheet() {
        // Sound and banner switches are stored in this private "file_state" file; both default to
        // on when nothing is stored.
        SharedPreferences fileState = getSharedPreferences("file_state", Context.MODE_PRIVATE);
        bottomSheetBinding.bsbSwipeButton.setOnClickListener(v -> bottomSheetBehavior.setState(
                bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                        ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED));
        // The sound button shows its "off" look while selected.
        bottomSheetBinding.bsbSoundButton.setSelected(!fileState.getBoolean("state_sound", true));
        bottomSheetBinding.bsbSoundButton.setOnClickListener(v -> {
            // The stored value is flipped and saved: stored true gives sound false, and the button
            // then shows as selected.
            boolean sound = !fileState.getBoolean("state_sound", true);
            fileState.edit().putBoolean("state_sound", sound).apply();
            v.setSelected(!sound);
        });
        bottomSheetBinding.bsbBannerButton.setOnClickListener(v -> {
            boolean banner = !fileState.getBoolean("state_banner", true);
            fileState.edit().putBoolean("state_banner", banner).apply();
            // The instruction banner changes at once only during navigation; otherwise the stored
            // value is all that changes.
            if (navigationModuleKotlin != null && navigationModuleKotlin.getNavigationRunning()) {
                activityBinding.instructionView.setVisibility(banner ? View.VISIBLE : View.GONE);
            }
        });
    }

    //endregion

    //region Members used by the navigation module and the screens

    /**
     * A route result fills the route screen's path list and brings the route into view.
     */
    private final JSRoute.OnRouteApiItemChangedDelegate routeResultDelegate = new JSRoute.OnRouteApiItemChangedDelegate() {
        @Override
        public void onRouteApiItemChanged(JSRoute route, boolean isPeriodicLocationUpdate) {
            JSAPIRouteItem item = route.routeApiItem;
            // Results can arrive off the UI thread, so the screen and camera are updated on it.
            runOnUiThread(() -> {
                // Only a route screen that is currently shown under the "routemanager" tag gets
                // the path list; an empty result clears it.
                JSFragment fragment = JSFragmentManager.sharedInstance().getFragmentByTag("routemanager");
                if (fragment instanceof RouteManagerFragment) {
                    ((RouteManagerFragment) fragment).updatePathsList(MainActivity.this, item == null ? new ArrayList<>() : item.getPaths());
                }
                // Periodic location updates refresh the paths but do not move the camera.
                if (item != null && !isPeriodicLocationUpdate) {
                    jsMapboxMap.getLayerManager().getRouteLayer().animateCameraToShowRouteUI();
                }
            });
        }

        @Override
        public void onFailure(JSRoute route, boolean isPeriodicLocationUpdate, int failureCode) {
            // Only a missing routing service is reported to the user; other failure codes show
            // nothing here.
            if (failureCode == JSRoute.FAILURE_CODE_REQUEST_NOSERVICE) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, JSLocalizer.L("route_server_error"), Toast.LENGTH_SHORT).show());
            }
        }
    };

    public JSRouteManager getRouteManager() {
        // Null before the map is ready; getPointsFromNavigation, getModeNavigation and getShareUri
        // call methods on the result directly.
        return jsMapboxMap == null ? null : jsMapboxMap.getRouteManager();
    }

    public ArrayList<Point> getPointsFromNavigation() {
        // Needs a current route in the route manager.
        return getRouteManager().getCurrentRoute().getCurrentPoints();
    }

    public Location getLastLocation() {
        return jsMapboxMap == null ? null : jsMapboxMap.getLocationManager().getLastLocation();
    }

    /**
     * Speed of the last fix in metres per second, 0 without one.
     */
    public float getLastSpeed() {
        Location location = getLastLocation();
        // Location.getSpeed is 0 when the fix carries no speed, and 0 is also returned with no fix
        // at all.
        return location == null ? 0 : location.getSpeed();
    }

    /**
     * Routing profile: the mode of the current route.
     */
    public String getModeNavigation() {
        return getRouteManager().getCurrentRoute().mode;
    }

    public String getCurrentLangShortName() {
        return JSLocalizer.sharedInstance().getCurrentLanguage().shortName;
    }

    public void hideRouteLayer() {
        // The route and location layers are hidden and shown by the names at the top of the class.
        jsMapboxMap.getLayerManager().hideLayer(LAYER_ROUTE);
    }

    public void showRouteLayer() {
        jsMapboxMap.getLayerManager().showLayer(LAYER_ROUTE);
    }

    public void hideLocationMarkerMap() {
        jsMapboxMap.getLayerManager().hideLayer(LAYER_LOCATION);
    }

    public void showLocationMarkerMap() {
        jsMapboxMap.getLayerManager().showLayer(LAYER_LOCATION);
    }

    @Override
    public void hideLocationLayer() {
        // The navigation module asks through LocationLayerChangedDelegate, and both requests go to
        // the layer manager.
        hideLocationMarkerMap();
    }

    @Override
    public void showLocationLayer() {
        showLocationMarkerMap();
    }

    /**
     * Removes the route line drawn for the route manager; the navigation draws its own.
     */
    public void deleteMapRoute() {
        // Removes only the line drawn by the route layer, not the route itself.
        jsMapboxMap.getLayerManager().getRouteLayer().removeRouteLine();
    }

    /**
     * Shows the offline banner of the screen in use when there is no network.
     */
    public void uiActualStateInternetGPS() {
        boolean online = checkInternet();
        boolean navigating = navigationModuleKotlin != null && navigationModuleKotlin.getNavigationRunning();
        // Online, both banners are hidden. Offline during navigation, the navigation banner shows;
        // offline otherwise, the route banner shows.
        activityBinding.offlineBannerNavigation.getRoot().setVisibility(!online && navigating ? View.VISIBLE : View.GONE);
        activityBinding.offlineBannerRoute.getRoot().setVisibility(!online && !navigating ? View.VISIBLE : View.GONE);
    }

    /**
     * A geo URI of the current route's destination.
     */
    public Uri getShareUri() {
        List<Point> points = getRouteManager().getCurrentRoute().getCurrentPoints();
        // With no route points there is no destination, and "geo:0,0" is returned.
        if (points.isEmpty()) {
            return Uri.parse("geo:0,0");
        }
        // The last point of the current route is taken as the destination.
        Point destination = points.get(points.size() - 1);
        return Uri.parse(geoUri(destination.latitude(), destination.longitude()));
    }

    /**
     * The navigation panel over the map: speed limit and current speed.
     */
    public int getTopPanelVisibility() {
        // The panel's visibility as a View constant, so the navigation module can save it and set
        // it back.
        return activityBinding.speedContainer.getVisibility();
    }

    public void setTopPanelVisibility(int visibility) {
        activityBinding.speedContainer.setVisibility(visibility);
    }

    //endregion

    //region Settings

    public int getZoomButtonPreference() {
        // A JSBMUserPreferences ZOOM_BUTTON_STATE value.
        return userPreferences.getZoomButtonState();
    }

    public void setZoomButtonPreference(int state) {
        userPreferences.setZoomButtonState(state);
        // Each setter below pushes the user preferences, so the change is written out straight
        // away.
        userPreferences.push();
    }

    public void updateZoomButtonVisibility(boolean navigating) {
        int state = userPreferences.getZoomButtonState();
        // VISIBLE always shows the buttons, NAVIGATION_ONLY shows them only while navigating, and
        // any other state hides them.
        boolean visible = state == JSBMUserPreferences.ZOOM_BUTTON_STATE_VISIBLE
                || (state == JSBMUserPreferences.ZOOM_BUTTON_STATE_NAVIGATION_ONLY && navigating);
        activityBinding.zoomInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        activityBinding.zoomOutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean getMapRotationEnabled() {
        return userPreferences.getRotationEnabled();
    }

    public void setMapRotationEnabled(boolean enabled) {
        userPreferences.setRotationEnabled(enabled);
        userPreferences.push();
        // Applied to the map at once when it exists; otherwise onMapReady reads the preference.
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setRotateGesturesEnabled(enabled);
        }
    }

    public int getNightMode() {
        return userPreferences.getNightMode();
    }

    public void setTypeModeDayNight(int nightMode) {
        userPreferences.setNightMode(nightMode);
        userPreferences.push();
        // Sets the mode AppCompat uses for the app from now on.
        applyNightMode(nightMode);
    }

    private void applyNightMode(int nightMode) {
        // Values other than the four APP_MODE_NIGHT constants leave AppCompat's mode unchanged.
        switch (nightMode) {
            case JSBMUserPreferences.APP_MODE_NIGHT_ON:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case JSBMUserPreferences.APP_MODE_NIGHT_OFF:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case JSBMUserPreferences.APP_MODE_NIGHT_TIME_ONLY:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                break;
            case JSBMUserPreferences.APP_MODE_NIGHT_AS_SYSTEM:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    /**
     * While night mode applies (the uiMode AppCompat resolves from the setting) the map shows the
     * night style, which the settings list last; otherwise the night style gives way to the default.
     */
    private JSStyle nightModeStyle(JSStyleManager styleManager, JSStyle style, String styleDefault) {
        List<JSStyle> styles = styleManager.getStyles();
        JSStyle nightStyle = styles.isEmpty() ? null : styles.get(styles.size() - 1);
        // Without a night style, or with a last style whose name lacks "style_night", the chosen
        // style stays as it is.
        if (nightStyle == null || !nightStyle.name.contains(NIGHT_STYLE_NAME)) {
            return style;
        }
        // The night bit of the current configuration decides, so the follow-system and time-based
        // modes count as well.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (night) {
            return nightStyle;
        }
        // For styles [a, b, x_style_night] by day, a chosen x is swapped for the default found by
        // name, and a chosen a stays a.
        return style == nightStyle ? styleManager.getStyleByName(styleDefault) : style;
    }

    public boolean getSearchCountryPreference(String countryCode) {
        return userPreferences.getSearchCountryState(countryCode);
    }

    public void setSearchCountryPreference(String countryCode, boolean enabled) {
        userPreferences.setSearchCountryState(countryCode, enabled);
        // Each search filter change is pushed at once and read by the next search screen.
        userPreferences.push();
    }

    public boolean getSearchCategoryPreference(int index) {
        return userPreferences.getSearchCategoryState(index);
    }

    public void setSearchCategoryPreference(int index, boolean enabled) {
        userPreferences.setSearchCategoryState(index, enabled);
        userPreferences.push();
    }

    //endregion

    //region Map style dialog

    private void showStyleDialog() {
        if (jsMapboxMap == null) return;
        JSStyleManager styleManager = jsMapboxMap.getStyleManager();
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();
        List<JSStyle> styles = styleManager.getStyles();

        List<String> names = new ArrayList<>();
        boolean[] activated = new boolean[styles.size()];
        boolean[] visible = new boolean[styles.size()];
        for (int i = 0; i < styles.size(); i++) {
            JSStyle style = styles.get(i);
            names.add(JSLocalizer.L(style.name));
            // Paid styles are listed as active only for premium users.
            activated[i] = !style.isPaidVersion() || userTypeManager.isPremium();
            // isDpd users see only the styles marked for them; everyone else sees all of them.
            visible[i] = !userTypeManager.isDpd() || style.isDpdVersion();
        }

        StyleSelectDialog dialog = new StyleSelectDialog(this);
        // The current style's index preselects a row; a current style not in the list gives -1.
        dialog.setItems(names, styles.indexOf(styleManager.getCurrentStyle()), activated, visible);
        dialog.setOverlays(styleManager.overlayStyles);
        dialog.setExtraLayers(styleManager.extraLayers, styleManager.getExtraLayerVisibilityState(),
                styleManager.getExtraLayerCategoryVisibleState());
        dialog.setListener(new StyleSelectDialog.StyleDialogListener() {
            @Override
            public void onItemChecked(int checkedId) {
                // A manual choice clears the remembered paid style, so a later premium answer does
                // not switch back to it.
                paidStyle = null;
                styleManager.setCurrentStyle(styles.get(checkedId));
            }

            @Override
            public void onOverlayChanged() {
                boolean[] states = dialog.getOverlayCheckboxState();
                // The checkbox array covers only the overlays the dialog lists, so listed counts
                // through it while skipped overlays keep their state. For overlays [A, B skipped,
                // C] and states [true, false], A is selected and C is not.
                int listed = 0;
                for (JSOverlayStyle overlay : styleManager.overlayStyles) {
                    if (!dialog.skipOverlay(overlay) && listed < states.length) {
                        overlay.setSelected(states[listed++], userTypeManager.isPremium());
                    }
                }
                // The encoded overlay state is saved, then the style is set again to rebuild it
                // with the overlays.
                userPreferences.setOverlays(styleManager.getOverlayVisibilityStateEncoded()).push();
                styleManager.setCurrentStyle(styleManager.getCurrentStyle());
            }

            @Override
            public void onOverlayCategoryChanged() {
                for (JSOverlayStyle overlay : styleManager.overlayStyles) {
                    if (overlay.hasSubcategories()) {
                        // The subcategory checkboxes become a string with one character per box:
                        // [true, false, true] gives "101".
                        StringBuilder state = new StringBuilder();
                        for (boolean checked : dialog.getOverlaySubcategoryCheckboxState(overlay.name)) {
                            state.append(checked ? '1' : '0');
                        }
                        styleManager.setOverlaySubcategoryVisibilityState(overlay.name, state.toString());
                    }
                }
                // The style is set again so the new POI subcategory state is shown.
                styleManager.setCurrentStyle(styleManager.getCurrentStyle());
            }

            @Override
            public void onExtraLayerChanged() {
                boolean categoryVisible = dialog.getExtraLayerCategoryCheckboxState();
                dialog.setExtraLayersListVisibility(categoryVisible);
                boolean[] states = dialog.getExtraLayerCheckboxState();
                // The checkbox array covers listed layers only. Layers the dialog skips keep their
                // current entry in layerStates.
                boolean[] layerStates = styleManager.getExtraLayerVisibilityState();
                int listed = 0;
                for (int i = 0; i < styleManager.extraLayers.size(); i++) {
                    if (!dialog.skipExtraLayer(styleManager.extraLayers.get(i)) && listed < states.length) {
                        layerStates[i] = states[listed++];
                    }
                }
                styleManager.setExtraLayerVisibilityState(layerStates, categoryVisible);
                if (!userTypeManager.isPremium()) {
                    // Without premium, paid-only layers are hidden again after the user's choices
                    // are applied.
                    styleManager.hidePaidOnlyExtraLayers();
                }
                // Layer visibility is worked out again for the current zoom, then the encoded
                // state and the category switch are saved.
                styleManager.updateExtraLayerVisibility(mapboxMap.getCameraPosition().zoom);
                userPreferences.setExtraLayers(styleManager.getExtraLayerVisibilityStateEncoded())
                        .setExtraLayersVisible(categoryVisible).push();
            }
        });
        dialog.show();
    }

    //endregion

    //region Points of interest

    private boolean showPoiInfo(LatLng point) {
        // Each rendered feature under the tapped pixel is tried in turn; the first one the dialog
        // accepts is shown. If none is accepted, the method returns false and the click is not
        // consumed.
        PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
        for (Feature feature : mapboxMap.queryRenderedFeatures(pixel)) {
            PoiInfoDialog dialog = new PoiInfoDialog(this);
            if (dialog.setFeature(feature, point)) {
                dialog.setListenerPoiNavigation(this);
                dialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the point the destination of a route from the current location and starts it.
     */
    @Override
    public void onNavigationToPoi(LatLng point, String name) {
        // The route has two legs: one marked as the current location, then the chosen point.
        JSRoute route = new JSRoute(null);
        JSRoute.Leg origin = new JSRoute.Leg(null);
        origin.setName(JSRoute.WAYPOINT_CURRENT_LOCATION);
        route.addWaypoint(origin);
        JSRoute.Leg destination = new JSRoute.Leg(null);
        destination.setName(name);
        destination.setPoint(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
        route.addWaypoint(destination);
        // The route becomes current before its request, so routeResultDelegate is attached to it
        // when results arrive.
        getRouteManager().setCurrentRoute(route);
        route.request();
        navigationModuleKotlin.prepareAndStartNavigation();
    }

    //endregion

    //region Search result callout

    @Override
    public void onNavigateClicked(JSSearchCalloutView calloutView) {
        // The callout's subtitle becomes the destination name.
        onNavigationToPoi(calloutView.getCoordinates(), calloutView.getSubtitle());
    }

    @Override
    public void onRemoveClicked(JSSearchCalloutView calloutView) {
        JSSearchLayer searchLayer = jsMapboxMap.getLayerManager().getSearchLayer();
        // The callout is hidden and the search result is removed from the search layer.
        searchLayer.hideCallouts();
        searchLayer.removeSearchFeature();
    }

    /**
     * Opens the POI dialog with the hit's name and the address that reverse geocoding gives at its
     * point (in the fields the dialog reads); without an address, or when the request fails, the
     * name alone. _symbol makes the dialog take the feature, as it does a map symbol's.
     */
    @Override
    public void onMoreClicked(JSSearchCalloutView calloutView) {
        JsonObject properties = new JsonObject();
        properties.addProperty("_symbol", "search");
        properties.addProperty("NOSAUKUMS", calloutView.getSubtitle());
        // The dialog is always built on the UI thread, with whatever properties exist when show
        // runs.
        Runnable show = () -> runOnUiThread(() -> {
            PoiInfoDialog dialog = new PoiInfoDialog(this);
            if (dialog.setFeature(Feature.fromGeometry(null, properties), calloutView.getCoordinates())) {
                dialog.setListenerPoiNavigation(this);
                dialog.show();
            }
        });
        new JSAPIReverseGeocode().request(calloutView.getCoordinates(), false, new JSAPIDelegate() {
            @Override
            public void onResponse(JSJsonItem item) {
                JSAPIReverseGeocodeItem address = (JSAPIReverseGeocodeItem) item;
                // Only non-empty address parts are added; on failure the dialog shows with just
                // the name.
                if (!address.iela.isEmpty()) properties.addProperty("IELA", address.iela);
                if (!address.maja.isEmpty()) properties.addProperty("MAJA", address.maja);
                if (!address.apdz_vieta.isEmpty()) properties.addProperty("APDZ_VIETA", address.apdz_vieta);
                show.run();
            }

            @Override
            public void onFailure() {
                show.run();
            }
        });
    }

    @Override
    public void onCorrectionsClicked(JSSearchCalloutView calloutView, Feature referenceFeature) {
        showMapCorrectionsDialog(calloutView.getCoordinates());
    }

    /**
     * Sends the user's note about the map at the point, with the sender's name and e-mail.
     */
    private void showMapCorrectionsDialog(LatLng point) {
        DialogMapcorrectionsBinding binding = DialogMapcorrectionsBinding.inflate(getLayoutInflater());
        binding.textTitle.setText(JSLocalizer.L("mapcorrections_title"));
        binding.textName.setText(JSLocalizer.L("mapcorrections_name"));
        binding.textEmail.setText(JSLocalizer.L("mapcorrections_email"));
        binding.textComment.setText(JSLocalizer.L("mapcorrections_comment"));
        // The point goes with the note as a six-decimal geo URI.
        Uri pointUri = Uri.parse(geoUri(point.getLatitude(), point.getLongitude()));
        new AlertDialog.Builder(this, R.style.JSDialog)
                .setView(binding.getRoot())
                .setPositiveButton(JSLocalizer.L("mapcorrections_send"), (dialog, which) -> new JSAPIMapCorrections().request(
                        binding.editName.getText().toString(), binding.editEmail.getText().toString(),
                        binding.editComment.getText().toString(), pointUri,
                        result -> runOnUiThread(() -> Toast.makeText(this,
                                JSLocalizer.L(result ? "mapcorrections_sent" : "mapcorrections_failed"), Toast.LENGTH_SHORT).show())))
                .setNegativeButton(JSLocalizer.L("mapcorrections_cancel"), null)
                .show();
    }

    //endregion

    //region Lifecycle

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running screen is checked for a user type change, as the
        // launch intent was.
        JSBMUserTypeManager.sharedInstance().checkUserTypeIntent(intent, this);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then pops a screen shown over the map, and only then
        // leaves the activity.
        if (activityBinding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            activityBinding.drawerLayout.closeDrawers();
        } else if (JSFragmentManager.sharedInstance().getFragmentCount() > 0) {
            JSFragmentManager.sharedInstance().pop();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (jsMapboxMap != null) {
            // The location manager handles the answer to the permission request it made.
            jsMapboxMap.getLocationManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The answer of the location settings dialog that the location button offered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted settings dialog is passed on to the location manager, as a granted
        // result.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK && jsMapboxMap != null) {
            jsMapboxMap.getLocationManager().permissionResult(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The pause stopped the data layers' periodic updates; shown layers start them again.
        if (dataLayerDropdownController != null) {
            dataLayerDropdownController.onPremiumChanged(JSBMUserTypeManager.sharedInstance().isPremium());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The map view follows each activity lifecycle step, as the Mapbox MapView requires.
        mapView.onPause();
        if (mapboxMap != null) {
            CameraPosition cameraPosition = mapboxMap.getCameraPosition();
            // onMapReady reads this position back through getCameraLastPosition.
            userPreferences.setCameraLastPosition(cameraPosition);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();
        // The process-wide managers outlive this activity, so every delegate they were given is
        // removed here, the menu items' included.
        userTypeManager.removePremiumDelegate(premiumDelegate);
        userTypeManager.removePremiumDelegate(dataLayerDropdownController);
        JSBMUserManager.sharedInstance().removeOnAuthenticationDelegate(authenticationDelegate);
        JSLocalizer.sharedInstance().removeOnLanguageChangedDelegate(JSFragmentManager.sharedInstance());
        for (MenuItemAdapter.MenuItem menuItem : menuItems) {
            userTypeManager.removePremiumDelegate(menuItem);
        }
        if (navigationModuleKotlin != null) {
            // The navigation module is shut down before the map view it draws on is destroyed.
            navigationModuleKotlin.onDestroyHelper();
        }
        mapView.onDestroy();
        super.onDestroy();
    }

    //endregion
}
