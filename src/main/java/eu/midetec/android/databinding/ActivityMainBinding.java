/*
 * Binds the activity_main layout to typed view fields, so callers reach each view without calling
 * findViewById. inflate builds the view tree and hands its root to bind. bind looks up every
 * required child by ID in a fixed order and stops at the first one that is missing. Three included
 * layouts, the bottom sheet and two offline banners, get their own nested bindings built from the
 * view that was found. If any ID is absent, bind throws with that ID's resource name and returns
 * no partial binding.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mapbox.services.android.navigation.ui.v5.RecenterButton;
import com.mapbox.services.android.navigation.ui.v5.instruction.InstructionView;

import eu.midetec.android.R;
import eu.midetec.android.views.JSBMDraggingPanel;
import eu.midetec.android.views.JSDropdownBar;
import eu.midetec.android.views.JSLockableButton;
import eu.midetec.engine.JSMapView;

/**
 * Holds only final references. Nothing is looked up again after bind, so the fields stay tied to
 * the view tree they were built from.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot. bind casts the view it is given to DrawerLayout, so
   * the layout's top element has to be one.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * The action controls come in two kinds: JSLockableButton fields and plain ImageView icons. bind
   * requires both kinds.
   */
  @NonNull
  public final JSLockableButton action3d;

  @NonNull
  public final ImageView actionBookmarks;

  @NonNull
  public final ImageView actionCopy;

  @NonNull
  public final ImageView actionCorrections;

  @NonNull
  public final JSLockableButton actionLocation;

  @NonNull
  public final JSLockableButton actionNavigation;

  @NonNull
  public final JSLockableButton actionRouteStop;

  @NonNull
  public final ImageView actionShare;

  /**
   * A nested binding, not a view: bind finds the included view by this ID and passes it to
   * BottomSheetBehaviorBinding.bind.
   */
  @NonNull
  public final BottomSheetBehaviorBinding bottomSheetBehaviorId;

  @NonNull
  public final CoordinatorLayout coordinatorContainer;

  /**
   * The same object as rootView; bind assigns the root cast to DrawerLayout and does not search
   * for a child.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ProgressBar fullProgressSpinnerView;

  @NonNull
  public final LinearLayout groupButtonMap;

  @NonNull
  public final FrameLayout igisNavigationButton;

  @NonNull
  public final InstructionView instructionView;

  @NonNull
  public final JSBMDraggingPanel jsdraggingpanel;

  @NonNull
  public final JSDropdownBar jsdropdownbar;

  @NonNull
  public final RelativeLayout layoutContent;

  @NonNull
  public final JSMapView mapView;

  @NonNull
  public final TextView nameCurrentStreet;

  @NonNull
  public final ListView navView;

  /**
   * Nested bindings for included banner layouts, built the same way as bottomSheetBehaviorId.
   */
  @NonNull
  public final OfflineBannerNavigationBinding offlineBannerNavigation;

  @NonNull
  public final OfflineBannerRouteBinding offlineBannerRoute;

  /**
   * recenterBtn is the navigation UI library's RecenterButton, while recenterButton is the app's
   * JSLockableButton. They are separate views with separate IDs, and both are required.
   */
  @NonNull
  public final RecenterButton recenterBtn;

  @NonNull
  public final JSLockableButton recenterButton;

  /**
   * The current speed and the speed limit each have a container, a background image and a text
   * value. Each of these is a separate required ID.
   */
  @NonNull
  public final FrameLayout speedContainer;

  @NonNull
  public final FrameLayout speedCurrent;

  @NonNull
  public final ImageView speedCurrentBackground;

  @NonNull
  public final TextView speedCurrentValue;

  @NonNull
  public final ImageView speedLimitBackground;

  @NonNull
  public final FrameLayout speedLimitLayout;

  @NonNull
  public final TextView speedLimitValue;

  @NonNull
  public final TextView textAttribution;

  @NonNull
  public final TextView textDraggingCoordinates;

  @NonNull
  public final JSLockableButton zoomInButton;

  @NonNull
  public final JSLockableButton zoomOutButton;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull JSLockableButton action3d,
      @NonNull ImageView actionBookmarks, @NonNull ImageView actionCopy,
      @NonNull ImageView actionCorrections, @NonNull JSLockableButton actionLocation,
      @NonNull JSLockableButton actionNavigation, @NonNull JSLockableButton actionRouteStop,
      @NonNull ImageView actionShare, @NonNull BottomSheetBehaviorBinding bottomSheetBehaviorId,
      @NonNull CoordinatorLayout coordinatorContainer, @NonNull DrawerLayout drawerLayout,
      @NonNull ProgressBar fullProgressSpinnerView, @NonNull LinearLayout groupButtonMap,
      @NonNull FrameLayout igisNavigationButton, @NonNull InstructionView instructionView,
      @NonNull JSBMDraggingPanel jsdraggingpanel, @NonNull JSDropdownBar jsdropdownbar,
      @NonNull RelativeLayout layoutContent, @NonNull JSMapView mapView,
      @NonNull TextView nameCurrentStreet, @NonNull ListView navView,
      @NonNull OfflineBannerNavigationBinding offlineBannerNavigation,
      @NonNull OfflineBannerRouteBinding offlineBannerRoute, @NonNull RecenterButton recenterBtn,
      @NonNull JSLockableButton recenterButton, @NonNull FrameLayout speedContainer,
      @NonNull FrameLayout speedCurrent, @NonNull ImageView speedCurrentBackground,
      @NonNull TextView speedCurrentValue, @NonNull ImageView speedLimitBackground,
      @NonNull FrameLayout speedLimitLayout, @NonNull TextView speedLimitValue,
      @NonNull TextView textAttribution, @NonNull TextView textDraggingCoordinates,
      @NonNull JSLockableButton zoomInButton, @NonNull JSLockableButton zoomOutButton) {
    this.rootView = rootView;
    this.action3d = action3d;
    this.actionBookmarks = actionBookmarks;
    this.actionCopy = actionCopy;
    this.actionCorrections = actionCorrections;
    this.actionLocation = actionLocation;
    this.actionNavigation = actionNavigation;
    this.actionRouteStop = actionRouteStop;
    this.actionShare = actionShare;
    this.bottomSheetBehaviorId = bottomSheetBehaviorId;
    this.coordinatorContainer = coordinatorContainer;
    this.drawerLayout = drawerLayout;
    this.fullProgressSpinnerView = fullProgressSpinnerView;
    this.groupButtonMap = groupButtonMap;
    this.igisNavigationButton = igisNavigationButton;
    this.instructionView = instructionView;
    this.jsdraggingpanel = jsdraggingpanel;
    this.jsdropdownbar = jsdropdownbar;
    this.layoutContent = layoutContent;
    this.mapView = mapView;
    this.nameCurrentStreet = nameCurrentStreet;
    this.navView = navView;
    this.offlineBannerNavigation = offlineBannerNavigation;
    this.offlineBannerRoute = offlineBannerRoute;
    this.recenterBtn = recenterBtn;
    this.recenterButton = recenterButton;
    this.speedContainer = speedContainer;
    this.speedCurrent = speedCurrent;
    this.speedCurrentBackground = speedCurrentBackground;
    this.speedCurrentValue = speedCurrentValue;
    this.speedLimitBackground = speedLimitBackground;
    this.speedLimitLayout = speedLimitLayout;
    this.speedLimitValue = speedLimitValue;
    this.textAttribution = textAttribution;
    this.textDraggingCoordinates = textDraggingCoordinates;
    this.zoomInButton = zoomInButton;
    this.zoomOutButton = zoomOutButton;
  }

  /**
   * Implements ViewBinding by returning the layout root.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree; the caller attaches its root, for example with
   * setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. The returned view is then the layout root rather
    // than the parent, and parent still supplies the layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true the parent must be non-null; the root is then added as the parent's
    // last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it names the view that was not
    // found.
    int id;
    // Labeled block: each failed lookup jumps past the return to the error code below. The binding
    // is returned only when every lookup succeeds.
    missingId: {
      id = R.id.action_3d;
      // ViewBindings.findChildViewById returns null when no child view under the root has this ID.
      JSLockableButton action3d = ViewBindings.findChildViewById(rootView, id);
      if (action3d == null) {
        break missingId;
      }

      id = R.id.action_bookmarks;
      ImageView actionBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (actionBookmarks == null) {
        break missingId;
      }

      id = R.id.action_copy;
      ImageView actionCopy = ViewBindings.findChildViewById(rootView, id);
      if (actionCopy == null) {
        break missingId;
      }

      id = R.id.action_corrections;
      ImageView actionCorrections = ViewBindings.findChildViewById(rootView, id);
      if (actionCorrections == null) {
        break missingId;
      }

      id = R.id.action_location;
      JSLockableButton actionLocation = ViewBindings.findChildViewById(rootView, id);
      if (actionLocation == null) {
        break missingId;
      }

      id = R.id.action_navigation;
      JSLockableButton actionNavigation = ViewBindings.findChildViewById(rootView, id);
      if (actionNavigation == null) {
        break missingId;
      }

      id = R.id.action_route_stop;
      JSLockableButton actionRouteStop = ViewBindings.findChildViewById(rootView, id);
      if (actionRouteStop == null) {
        break missingId;
      }

      id = R.id.action_share;
      ImageView actionShare = ViewBindings.findChildViewById(rootView, id);
      if (actionShare == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_behavior_id;
      // Kept as a plain View because the included layout gets its own binding below.
      View bottomSheetBehaviorId = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetBehaviorId == null) {
        break missingId;
      }
      // The include is bound right after it is found, so its views are resolved before the lookups
      // that follow.
      BottomSheetBehaviorBinding bottomSheetBehaviorBinding = BottomSheetBehaviorBinding.bind(bottomSheetBehaviorId);

      id = R.id.coordinator_container;
      CoordinatorLayout coordinatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorContainer == null) {
        break missingId;
      }

      // No lookup here: the root itself is the drawer layout, so this entry cannot be missing.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.full_progress_spinner_view;
      ProgressBar fullProgressSpinnerView = ViewBindings.findChildViewById(rootView, id);
      if (fullProgressSpinnerView == null) {
        break missingId;
      }

      id = R.id.group_button_map;
      LinearLayout groupButtonMap = ViewBindings.findChildViewById(rootView, id);
      if (groupButtonMap == null) {
        break missingId;
      }

      id = R.id.igis_navigation_button;
      FrameLayout igisNavigationButton = ViewBindings.findChildViewById(rootView, id);
      if (igisNavigationButton == null) {
        break missingId;
      }

      id = R.id.instruction_view;
      InstructionView instructionView = ViewBindings.findChildViewById(rootView, id);
      if (instructionView == null) {
        break missingId;
      }

      id = R.id.jsdraggingpanel;
      JSBMDraggingPanel jsdraggingpanel = ViewBindings.findChildViewById(rootView, id);
      if (jsdraggingpanel == null) {
        break missingId;
      }

      id = R.id.jsdropdownbar;
      JSDropdownBar jsdropdownbar = ViewBindings.findChildViewById(rootView, id);
      if (jsdropdownbar == null) {
        break missingId;
      }

      id = R.id.layout_content;
      RelativeLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.mapView;
      JSMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.name_current_street;
      TextView nameCurrentStreet = ViewBindings.findChildViewById(rootView, id);
      if (nameCurrentStreet == null) {
        break missingId;
      }

      id = R.id.nav_view;
      ListView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.offline_banner_navigation;
      // Found as a plain View and then wrapped in its own binding, like the bottom sheet above.
      View offlineBannerNavigation = ViewBindings.findChildViewById(rootView, id);
      if (offlineBannerNavigation == null) {
        break missingId;
      }
      OfflineBannerNavigationBinding offlineBannerNavigationBinding = OfflineBannerNavigationBinding.bind(offlineBannerNavigation);

      id = R.id.offline_banner_route;
      // Second included banner; it is handled the same way through OfflineBannerRouteBinding.
      View offlineBannerRoute = ViewBindings.findChildViewById(rootView, id);
      if (offlineBannerRoute == null) {
        break missingId;
      }
      OfflineBannerRouteBinding offlineBannerRouteBinding = OfflineBannerRouteBinding.bind(offlineBannerRoute);

      id = R.id.recenterBtn;
      // The lookup is typed by the variable, so this ID must belong to the library's
      // RecenterButton and not to recenter_button below.
      RecenterButton recenterBtn = ViewBindings.findChildViewById(rootView, id);
      if (recenterBtn == null) {
        break missingId;
      }

      id = R.id.recenter_button;
      JSLockableButton recenterButton = ViewBindings.findChildViewById(rootView, id);
      if (recenterButton == null) {
        break missingId;
      }

      id = R.id.speed_container;
      FrameLayout speedContainer = ViewBindings.findChildViewById(rootView, id);
      if (speedContainer == null) {
        break missingId;
      }

      id = R.id.speed_current;
      FrameLayout speedCurrent = ViewBindings.findChildViewById(rootView, id);
      if (speedCurrent == null) {
        break missingId;
      }

      id = R.id.speed_current_background;
      ImageView speedCurrentBackground = ViewBindings.findChildViewById(rootView, id);
      if (speedCurrentBackground == null) {
        break missingId;
      }

      id = R.id.speed_current_value;
      TextView speedCurrentValue = ViewBindings.findChildViewById(rootView, id);
      if (speedCurrentValue == null) {
        break missingId;
      }

      id = R.id.speed_limit_background;
      ImageView speedLimitBackground = ViewBindings.findChildViewById(rootView, id);
      if (speedLimitBackground == null) {
        break missingId;
      }

      id = R.id.speed_limit_layout;
      FrameLayout speedLimitLayout = ViewBindings.findChildViewById(rootView, id);
      if (speedLimitLayout == null) {
        break missingId;
      }

      id = R.id.speed_limit_value;
      TextView speedLimitValue = ViewBindings.findChildViewById(rootView, id);
      if (speedLimitValue == null) {
        break missingId;
      }

      id = R.id.text_attribution;
      TextView textAttribution = ViewBindings.findChildViewById(rootView, id);
      if (textAttribution == null) {
        break missingId;
      }

      id = R.id.text_dragging_coordinates;
      TextView textDraggingCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (textDraggingCoordinates == null) {
        break missingId;
      }

      // The zoom buttons are the last two lookups; once they succeed, every required ID has been
      // found.
      id = R.id.zoom_in_button;
      JSLockableButton zoomInButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomInButton == null) {
        break missingId;
      }

      id = R.id.zoom_out_button;
      JSLockableButton zoomOutButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutButton == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as drawerLayout, so getRoot() and
      // drawerLayout return the same object.
      return new ActivityMainBinding((DrawerLayout) rootView, action3d, actionBookmarks, actionCopy,
          actionCorrections, actionLocation, actionNavigation, actionRouteStop, actionShare,
          bottomSheetBehaviorBinding, coordinatorContainer, drawerLayout, fullProgressSpinnerView,
          groupButtonMap, igisNavigationButton, instructionView, jsdraggingpanel, jsdropdownbar,
          layoutContent, mapView, nameCurrentStreet, navView, offlineBannerNavigationBinding,
          offlineBannerRouteBinding, recenterBtn, recenterButton, speedContainer, speedCurrent,
          speedCurrentBackground, speedCurrentValue, speedLimitBackground, speedLimitLayout,
          speedLimitValue, textAttribution, textDraggingCoordinates, zoomInButton, zoomOutButton);
    }
    // Reached only through a break, with id still set to the failed lookup. For example, if
    // R.id.mapView is the first ID not found, the message ends with its full resource name, such
    // as "eu.midetec.android:id/mapView".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a layout that lacks any required view fail when bind is called, not
    // later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
