/*
 * Binds the views of the fragment_routemanager layout to typed fields, so callers can reach them
 * without looking them up. The inflate methods build the view tree from that layout and pass its
 * root to bind. bind finds each of the thirty child views by ID. It either returns a binding that
 * holds all of them or throws, naming the first ID it could not find. Every instance therefore
 * holds a full set of non-null views and keeps no other state.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import eu.midetec.android.CustomViewPager;
import eu.midetec.android.R;

/**
 * Immutable holder: every field is final and is set once by the private constructor.
 */
public final class FragmentRoutemanagerBinding implements ViewBinding {
  /**
   * The root passed to bind, stored as a RelativeLayout because bind casts it to that type;
   * callers get it through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Callers read the public fields directly. Each one is non-null because bind refuses to build a
   * binding when any lookup fails.
   */
  @NonNull
  public final TextView actionBack;

  @NonNull
  public final TextView actionBack2;

  @NonNull
  public final TextView actionBegin;

  /**
   * Declared with the app's CustomViewPager type, so the view with this ID must be that class or a
   * subclass. Otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CustomViewPager actionRoutemanagerContent;

  @NonNull
  public final TabLayout actionRoutestab;

  @NonNull
  public final ImageButton buttonSaveRoute;

  @NonNull
  public final ImageButton buttonShareRoute;

  @NonNull
  public final ImageView iconCargoRouting;

  @NonNull
  public final ImageView iconCyclingRouting;

  @NonNull
  public final ImageView iconDrivingRouting;

  @NonNull
  public final ImageView iconRemoveRoutes;

  /**
   * The name follows its layout ID, icon_walkking_routing, spelling included.
   */
  @NonNull
  public final ImageView iconWalkkingRouting;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final LinearLayout layoutBottombar2Floor1;

  @NonNull
  public final LinearLayout layoutBottombar2Floor2;

  @NonNull
  public final LinearLayout layoutBottombarFloor2;

  @NonNull
  public final LinearLayout layoutBottombarPage1;

  @NonNull
  public final LinearLayout layoutBottombarPage2;

  @NonNull
  public final LinearLayout layoutCargoRouting;

  @NonNull
  public final LinearLayout layoutCyclingRouting;

  @NonNull
  public final LinearLayout layoutDrivingRouting;

  @NonNull
  public final LinearLayout layoutRemoveRoutes;

  @NonNull
  public final LinearLayout layoutRouteOptions;

  @NonNull
  public final LinearLayout layoutRouteOptionsList;

  @NonNull
  public final LinearLayout layoutTopbar;

  @NonNull
  public final LinearLayout layoutTopbarPage1;

  @NonNull
  public final LinearLayout layoutWalkingRouting;

  @NonNull
  public final LinearLayout pathsContainer;

  @NonNull
  public final TextView routeOptionsClear;

  @NonNull
  public final TextView textRemoveRoutes;

  /**
   * Private, so the only way to get an instance is through bind, which checks each argument first.
   * The constructor itself checks nothing and only stores references in parameter order.
   */
  private FragmentRoutemanagerBinding(@NonNull RelativeLayout rootView, @NonNull TextView actionBack,
      @NonNull TextView actionBack2, @NonNull TextView actionBegin,
      @NonNull CustomViewPager actionRoutemanagerContent, @NonNull TabLayout actionRoutestab,
      @NonNull ImageButton buttonSaveRoute, @NonNull ImageButton buttonShareRoute,
      @NonNull ImageView iconCargoRouting, @NonNull ImageView iconCyclingRouting,
      @NonNull ImageView iconDrivingRouting, @NonNull ImageView iconRemoveRoutes,
      @NonNull ImageView iconWalkkingRouting, @NonNull LinearLayout layoutBottombar,
      @NonNull LinearLayout layoutBottombar2Floor1, @NonNull LinearLayout layoutBottombar2Floor2,
      @NonNull LinearLayout layoutBottombarFloor2, @NonNull LinearLayout layoutBottombarPage1,
      @NonNull LinearLayout layoutBottombarPage2, @NonNull LinearLayout layoutCargoRouting,
      @NonNull LinearLayout layoutCyclingRouting, @NonNull LinearLayout layoutDrivingRouting,
      @NonNull LinearLayout layoutRemoveRoutes, @NonNull LinearLayout layoutRouteOptions,
      @NonNull LinearLayout layoutRouteOptionsList, @NonNull LinearLayout layoutTopbar,
      @NonNull LinearLayout layoutTopbarPage1, @NonNull LinearLayout layoutWalkingRouting,
      @NonNull LinearLayout pathsContainer, @NonNull TextView routeOptionsClear,
      @NonNull TextView textRemoveRoutes) {
    // Only references are stored; no view is changed, styled or given a listener here.
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.actionBack2 = actionBack2;
    this.actionBegin = actionBegin;
    this.actionRoutemanagerContent = actionRoutemanagerContent;
    this.actionRoutestab = actionRoutestab;
    this.buttonSaveRoute = buttonSaveRoute;
    this.buttonShareRoute = buttonShareRoute;
    this.iconCargoRouting = iconCargoRouting;
    this.iconCyclingRouting = iconCyclingRouting;
    this.iconDrivingRouting = iconDrivingRouting;
    this.iconRemoveRoutes = iconRemoveRoutes;
    this.iconWalkkingRouting = iconWalkkingRouting;
    this.layoutBottombar = layoutBottombar;
    this.layoutBottombar2Floor1 = layoutBottombar2Floor1;
    this.layoutBottombar2Floor2 = layoutBottombar2Floor2;
    this.layoutBottombarFloor2 = layoutBottombarFloor2;
    this.layoutBottombarPage1 = layoutBottombarPage1;
    this.layoutBottombarPage2 = layoutBottombarPage2;
    this.layoutCargoRouting = layoutCargoRouting;
    this.layoutCyclingRouting = layoutCyclingRouting;
    this.layoutDrivingRouting = layoutDrivingRouting;
    this.layoutRemoveRoutes = layoutRemoveRoutes;
    this.layoutRouteOptions = layoutRouteOptions;
    this.layoutRouteOptionsList = layoutRouteOptionsList;
    this.layoutTopbar = layoutTopbar;
    this.layoutTopbarPage1 = layoutTopbarPage1;
    this.layoutWalkingRouting = layoutWalkingRouting;
    this.pathsContainer = pathsContainer;
    this.routeOptionsClear = routeOptionsClear;
    this.textRemoveRoutes = textRemoveRoutes;
  }

  /**
   * Narrows ViewBinding.getRoot to RelativeLayout, so callers can use layout-specific methods
   * without a cast. It returns the same view that was passed to bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating without a parent. The root gets no layout parameters from a container
   * and is attached to nothing, so the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static FragmentRoutemanagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false.
   */
  @NonNull
  public static FragmentRoutemanagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own top view rather
    // than the parent. A non-null parent still supplies layout parameters for that top view.
    View root = inflater.inflate(R.layout.fragment_routemanager, parent, false);
    // Attaching by hand keeps root pointing at the layout's top view, which bind needs. When
    // attachToParent is true and parent is null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child makes bind throw, so inflate throws too. If attachToParent was true, the
    // root has already been added to parent by then and stays there.
    return bind(root);
  }

  /**
   * Works on a view tree that already exists, for example one inflated elsewhere from this layout.
   * The root must be a RelativeLayout, and all thirty IDs must be found beneath it with matching
   * view types. Otherwise the method throws instead of returning a partial binding.
   */
  @NonNull
  public static FragmentRoutemanagerBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing view reports its own ID.
    int id;
    // Each failed lookup breaks out of the labeled block, jumping past the return. The only exit
    // without an exception is returning a full binding, so the code after the block runs only when
    // a lookup came back null.
    missingId: {
      // Lookups run in field order, and only the first missing view is reported. For example, with
      // both action_back2 and text_remove_routes absent, the block exits at action_back2, and the
      // message names only that ID.
      id = R.id.action_back;
      // findChildViewById returns null when no view with this ID exists under the root. The result
      // is assigned through an unchecked generic cast, so a view of another type with this ID
      // throws ClassCastException here instead of giving null.
      TextView actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
        break missingId;
      }

      id = R.id.action_back2;
      TextView actionBack2 = ViewBindings.findChildViewById(rootView, id);
      if (actionBack2 == null) {
        break missingId;
      }

      id = R.id.action_begin;
      TextView actionBegin = ViewBindings.findChildViewById(rootView, id);
      if (actionBegin == null) {
        break missingId;
      }

      id = R.id.action_routemanager_content;
      CustomViewPager actionRoutemanagerContent = ViewBindings.findChildViewById(rootView, id);
      if (actionRoutemanagerContent == null) {
        break missingId;
      }

      id = R.id.action_routestab;
      TabLayout actionRoutestab = ViewBindings.findChildViewById(rootView, id);
      if (actionRoutestab == null) {
        break missingId;
      }

      id = R.id.button_save_route;
      ImageButton buttonSaveRoute = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveRoute == null) {
        break missingId;
      }

      id = R.id.button_share_route;
      ImageButton buttonShareRoute = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareRoute == null) {
        break missingId;
      }

      id = R.id.icon_cargo_routing;
      ImageView iconCargoRouting = ViewBindings.findChildViewById(rootView, id);
      if (iconCargoRouting == null) {
        break missingId;
      }

      id = R.id.icon_cycling_routing;
      ImageView iconCyclingRouting = ViewBindings.findChildViewById(rootView, id);
      if (iconCyclingRouting == null) {
        break missingId;
      }

      id = R.id.icon_driving_routing;
      ImageView iconDrivingRouting = ViewBindings.findChildViewById(rootView, id);
      if (iconDrivingRouting == null) {
        break missingId;
      }

      id = R.id.icon_remove_routes;
      ImageView iconRemoveRoutes = ViewBindings.findChildViewById(rootView, id);
      if (iconRemoveRoutes == null) {
        break missingId;
      }

      id = R.id.icon_walkking_routing;
      ImageView iconWalkkingRouting = ViewBindings.findChildViewById(rootView, id);
      if (iconWalkkingRouting == null) {
        break missingId;
      }

      id = R.id.layout_bottombar;
      LinearLayout layoutBottombar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombar == null) {
        break missingId;
      }

      id = R.id.layout_bottombar2_floor1;
      LinearLayout layoutBottombar2Floor1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombar2Floor1 == null) {
        break missingId;
      }

      id = R.id.layout_bottombar2_floor2;
      LinearLayout layoutBottombar2Floor2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombar2Floor2 == null) {
        break missingId;
      }

      id = R.id.layout_bottombar_floor2;
      LinearLayout layoutBottombarFloor2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarFloor2 == null) {
        break missingId;
      }

      id = R.id.layout_bottombar_page1;
      LinearLayout layoutBottombarPage1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarPage1 == null) {
        break missingId;
      }

      id = R.id.layout_bottombar_page2;
      LinearLayout layoutBottombarPage2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarPage2 == null) {
        break missingId;
      }

      id = R.id.layout_cargo_routing;
      LinearLayout layoutCargoRouting = ViewBindings.findChildViewById(rootView, id);
      if (layoutCargoRouting == null) {
        break missingId;
      }

      id = R.id.layout_cycling_routing;
      LinearLayout layoutCyclingRouting = ViewBindings.findChildViewById(rootView, id);
      if (layoutCyclingRouting == null) {
        break missingId;
      }

      id = R.id.layout_driving_routing;
      LinearLayout layoutDrivingRouting = ViewBindings.findChildViewById(rootView, id);
      if (layoutDrivingRouting == null) {
        break missingId;
      }

      id = R.id.layout_remove_routes;
      LinearLayout layoutRemoveRoutes = ViewBindings.findChildViewById(rootView, id);
      if (layoutRemoveRoutes == null) {
        break missingId;
      }

      id = R.id.layout_route_options;
      LinearLayout layoutRouteOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutRouteOptions == null) {
        break missingId;
      }

      id = R.id.layout_route_options_list;
      LinearLayout layoutRouteOptionsList = ViewBindings.findChildViewById(rootView, id);
      if (layoutRouteOptionsList == null) {
        break missingId;
      }

      id = R.id.layout_topbar;
      LinearLayout layoutTopbar = ViewBindings.findChildViewById(rootView, id);
      if (layoutTopbar == null) {
        break missingId;
      }

      id = R.id.layout_topbar_page1;
      LinearLayout layoutTopbarPage1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutTopbarPage1 == null) {
        break missingId;
      }

      id = R.id.layout_walking_routing;
      LinearLayout layoutWalkingRouting = ViewBindings.findChildViewById(rootView, id);
      if (layoutWalkingRouting == null) {
        break missingId;
      }

      id = R.id.paths_container;
      LinearLayout pathsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pathsContainer == null) {
        break missingId;
      }

      id = R.id.route_options_clear;
      TextView routeOptionsClear = ViewBindings.findChildViewById(rootView, id);
      if (routeOptionsClear == null) {
        break missingId;
      }

      // This is the last lookup. Once it succeeds, every local is non-null and the constructor
      // call below can run.
      id = R.id.text_remove_routes;
      TextView textRemoveRoutes = ViewBindings.findChildViewById(rootView, id);
      if (textRemoveRoutes == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout. Any other root type throws
      // ClassCastException even after all thirty lookups succeed.
      return new FragmentRoutemanagerBinding((RelativeLayout) rootView, actionBack, actionBack2,
          actionBegin, actionRoutemanagerContent, actionRoutestab, buttonSaveRoute,
          buttonShareRoute, iconCargoRouting, iconCyclingRouting, iconDrivingRouting,
          iconRemoveRoutes, iconWalkkingRouting, layoutBottombar, layoutBottombar2Floor1,
          layoutBottombar2Floor2, layoutBottombarFloor2, layoutBottombarPage1, layoutBottombarPage2,
          layoutCargoRouting, layoutCyclingRouting, layoutDrivingRouting, layoutRemoveRoutes,
          layoutRouteOptions, layoutRouteOptionsList, layoutTopbar, layoutTopbarPage1,
          layoutWalkingRouting, pathsContainer, routeOptionsClear, textRemoveRoutes);
    }
    // getResourceName gives the full name, for example "eu.midetec.android:id/action_back" when
    // the back view is missing. The message therefore names the exact layout ID.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, not a dedicated exception type, so
    // callers that want to handle it must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
