/*
 * Holds typed references to the views of the bottom sheet layout, so callers can reach its banner,
 * route, sound, stop and swipe controls and its distance and time text fields without repeated
 * lookups. inflate creates the layout and hands the root to bind. bind looks each view up by id in
 * a fixed order, builds the instance through the private constructor, and fails with a
 * NullPointerException naming the first required view it cannot find. Four fields are @Nullable:
 * the endpoint container and content, the midpoint icon and the leg arrival time. bind stores null
 * for these instead of failing, so callers must check them before use.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class BottomSheetBehaviorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bsbBannerButton;

  @NonNull
  public final LinearLayout bsbContainerHorizontalBar;

  @NonNull
  public final TextView bsbDistanceFull;

  @NonNull
  public final TextView bsbDistanceLeg;

  @Nullable
  public final LinearLayout bsbEndpointContainer;

  @Nullable
  public final LinearLayout bsbEndpointContent;

  @NonNull
  public final LinearLayout bsbFirstPanel;

  @NonNull
  public final LinearLayout bsbMidpointContainer;

  @Nullable
  public final ImageView bsbMidpointIcon;

  @NonNull
  public final ImageView bsbRouteButton;

  @NonNull
  public final LinearLayout bsbSecondPanel;

  @NonNull
  public final ImageView bsbSoundButton;

  @NonNull
  public final Button bsbStopButton;

  @NonNull
  public final FrameLayout bsbSwipeButton;

  @NonNull
  public final TextView bsbTimeArrival;

  @Nullable
  public final TextView bsbTimeArrivalLeg;

  @NonNull
  public final TextView bsbTimeFull;

  @NonNull
  public final TextView bsbTimeLeg;

  /**
   * Typed as plain View, so bind accepts any view class found under this id.
   */
  @NonNull
  public final View bsbVerticalDivider;

  private BottomSheetBehaviorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bsbBannerButton, @NonNull LinearLayout bsbContainerHorizontalBar,
      @NonNull TextView bsbDistanceFull, @NonNull TextView bsbDistanceLeg,
      @Nullable LinearLayout bsbEndpointContainer, @Nullable LinearLayout bsbEndpointContent,
      @NonNull LinearLayout bsbFirstPanel, @NonNull LinearLayout bsbMidpointContainer,
      @Nullable ImageView bsbMidpointIcon, @NonNull ImageView bsbRouteButton,
      @NonNull LinearLayout bsbSecondPanel, @NonNull ImageView bsbSoundButton,
      @NonNull Button bsbStopButton, @NonNull FrameLayout bsbSwipeButton,
      @NonNull TextView bsbTimeArrival, @Nullable TextView bsbTimeArrivalLeg,
      @NonNull TextView bsbTimeFull, @NonNull TextView bsbTimeLeg,
      @NonNull View bsbVerticalDivider) {
    this.rootView = rootView;
    this.bsbBannerButton = bsbBannerButton;
    this.bsbContainerHorizontalBar = bsbContainerHorizontalBar;
    this.bsbDistanceFull = bsbDistanceFull;
    this.bsbDistanceLeg = bsbDistanceLeg;
    this.bsbEndpointContainer = bsbEndpointContainer;
    this.bsbEndpointContent = bsbEndpointContent;
    this.bsbFirstPanel = bsbFirstPanel;
    this.bsbMidpointContainer = bsbMidpointContainer;
    this.bsbMidpointIcon = bsbMidpointIcon;
    this.bsbRouteButton = bsbRouteButton;
    this.bsbSecondPanel = bsbSecondPanel;
    this.bsbSoundButton = bsbSoundButton;
    this.bsbStopButton = bsbStopButton;
    this.bsbSwipeButton = bsbSwipeButton;
    this.bsbTimeArrival = bsbTimeArrival;
    this.bsbTimeArrivalLeg = bsbTimeArrivalLeg;
    this.bsbTimeFull = bsbTimeFull;
    this.bsbTimeLeg = bsbTimeLeg;
    this.bsbVerticalDivider = bsbVerticalDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetBehaviorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from parent; addView below does the attaching, and it needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_behavior, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetBehaviorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required lookup stores its id in id before searching, so a break out of this labeled
    // block leaves id naming the view that was not found; lookups stop at the first missing view,
    // so later ids are never checked.
    missingId: {
      id = R.id.bsb_banner_button;
      ImageView bsbBannerButton = ViewBindings.findChildViewById(rootView, id);
      if (bsbBannerButton == null) {
        break missingId;
      }

      id = R.id.bsb_container_horizontal_bar;
      LinearLayout bsbContainerHorizontalBar = ViewBindings.findChildViewById(rootView, id);
      if (bsbContainerHorizontalBar == null) {
        break missingId;
      }

      id = R.id.bsb_distance_full;
      TextView bsbDistanceFull = ViewBindings.findChildViewById(rootView, id);
      if (bsbDistanceFull == null) {
        break missingId;
      }

      id = R.id.bsb_distance_leg;
      TextView bsbDistanceLeg = ViewBindings.findChildViewById(rootView, id);
      if (bsbDistanceLeg == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      LinearLayout bsbEndpointContainer = ViewBindings.findChildViewById(rootView,
          R.id.bsb_endpoint_container);

      // Optional view, may be absent in some layout variants
      LinearLayout bsbEndpointContent = ViewBindings.findChildViewById(rootView,
          R.id.bsb_endpoint_content);

      // The optional lookups just above pass their id directly and never break, so a missing
      // endpoint view leaves id untouched and simply becomes null in the constructor call.
      id = R.id.bsb_first_panel;
      LinearLayout bsbFirstPanel = ViewBindings.findChildViewById(rootView, id);
      if (bsbFirstPanel == null) {
        break missingId;
      }

      id = R.id.bsb_midpoint_container;
      LinearLayout bsbMidpointContainer = ViewBindings.findChildViewById(rootView, id);
      if (bsbMidpointContainer == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      ImageView bsbMidpointIcon = ViewBindings.findChildViewById(rootView, R.id.bsb_midpoint_icon);

      id = R.id.bsb_route_button;
      ImageView bsbRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (bsbRouteButton == null) {
        break missingId;
      }

      id = R.id.bsb_second_panel;
      LinearLayout bsbSecondPanel = ViewBindings.findChildViewById(rootView, id);
      if (bsbSecondPanel == null) {
        break missingId;
      }

      id = R.id.bsb_sound_button;
      ImageView bsbSoundButton = ViewBindings.findChildViewById(rootView, id);
      if (bsbSoundButton == null) {
        break missingId;
      }

      id = R.id.bsb_stop_button;
      Button bsbStopButton = ViewBindings.findChildViewById(rootView, id);
      if (bsbStopButton == null) {
        break missingId;
      }

      id = R.id.bsb_swipe_button;
      FrameLayout bsbSwipeButton = ViewBindings.findChildViewById(rootView, id);
      if (bsbSwipeButton == null) {
        break missingId;
      }

      id = R.id.bsb_time_arrival;
      TextView bsbTimeArrival = ViewBindings.findChildViewById(rootView, id);
      if (bsbTimeArrival == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      TextView bsbTimeArrivalLeg = ViewBindings.findChildViewById(rootView,
          R.id.bsb_time_arrival_leg);

      id = R.id.bsb_time_full;
      TextView bsbTimeFull = ViewBindings.findChildViewById(rootView, id);
      if (bsbTimeFull == null) {
        break missingId;
      }

      id = R.id.bsb_time_leg;
      TextView bsbTimeLeg = ViewBindings.findChildViewById(rootView, id);
      if (bsbTimeLeg == null) {
        break missingId;
      }

      id = R.id.bsb_vertical_divider;
      View bsbVerticalDivider = ViewBindings.findChildViewById(rootView, id);
      if (bsbVerticalDivider == null) {
        break missingId;
      }

      // Reached only when all fifteen required views exist, with arguments in the constructor's
      // order; the cast throws ClassCastException if the root handed to bind is not a
      // LinearLayout.
      return new BottomSheetBehaviorBinding((LinearLayout) rootView, bsbBannerButton,
          bsbContainerHorizontalBar, bsbDistanceFull, bsbDistanceLeg, bsbEndpointContainer,
          bsbEndpointContent, bsbFirstPanel, bsbMidpointContainer, bsbMidpointIcon, bsbRouteButton,
          bsbSecondPanel, bsbSoundButton, bsbStopButton, bsbSwipeButton, bsbTimeArrival,
          bsbTimeArrivalLeg, bsbTimeFull, bsbTimeLeg, bsbVerticalDivider);
    }
    // getResourceName turns the numeric id into its package:id/entry form; if bsb_time_leg is
    // absent, id was set to R.id.bsb_time_leg just before the break, so the message ends with
    // id/bsb_time_leg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
