/*
 * Binds the fragment_offlinemanager layout, rooted at a RelativeLayout, to typed fields for its
 * back control, bottom bars, help views, RecyclerView and title. inflate builds the tree and
 * defers to bind, which resolves eight required ids in a fixed order. bind constructs the binding
 * only if all eight are present; otherwise it throws with the first missing view's resource name.
 * The private constructor is the only writer of the final fields.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class FragmentOfflinemanagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView actionBack;

  /**
   * layout_back is a FrameLayout in this layout but a LinearLayout in FragmentAboutBinding. bind
   * throws ClassCastException if the view found here is not a FrameLayout.
   */
  @NonNull
  public final FrameLayout layoutBack;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final LinearLayout layoutBottombarFloor3;

  @NonNull
  public final LinearLayout layoutOptimizationHelp;

  @NonNull
  public final RecyclerView offlinemanagerRecyclerView;

  @NonNull
  public final TextView regionDownloadHelpText;

  @NonNull
  public final TextView textTitle;

  private FragmentOfflinemanagerBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView actionBack, @NonNull FrameLayout layoutBack,
      @NonNull LinearLayout layoutBottombar, @NonNull LinearLayout layoutBottombarFloor3,
      @NonNull LinearLayout layoutOptimizationHelp,
      @NonNull RecyclerView offlinemanagerRecyclerView,
      @NonNull TextView regionDownloadHelpText, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.layoutBack = layoutBack;
    this.layoutBottombar = layoutBottombar;
    this.layoutBottombarFloor3 = layoutBottombarFloor3;
    this.layoutOptimizationHelp = layoutOptimizationHelp;
    this.offlinemanagerRecyclerView = offlinemanagerRecyclerView;
    this.regionDownloadHelpText = regionDownloadHelpText;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOfflinemanagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is neither attached nor given layout params by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOfflinemanagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view equal to this layout's root, which bind casts to
    // RelativeLayout. Attaching is left to addView, which throws NullPointerException when
    // attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_offlinemanager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOfflinemanagerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The lookups run in the order below, and the first null one exits with id left on it, so
    // later views are not looked up.
    missingId: {
      id = R.id.action_back;
      TextView actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
        break missingId;
      }

      id = R.id.layout_back;
      FrameLayout layoutBack = ViewBindings.findChildViewById(rootView, id);
      if (layoutBack == null) {
        break missingId;
      }

      id = R.id.layout_bottombar;
      LinearLayout layoutBottombar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombar == null) {
        break missingId;
      }

      id = R.id.layout_bottombar_floor3;
      LinearLayout layoutBottombarFloor3 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarFloor3 == null) {
        break missingId;
      }

      id = R.id.layout_optimization_help;
      LinearLayout layoutOptimizationHelp = ViewBindings.findChildViewById(rootView, id);
      if (layoutOptimizationHelp == null) {
        break missingId;
      }

      id = R.id.offlinemanager_recycler_view;
      RecyclerView offlinemanagerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (offlinemanagerRecyclerView == null) {
        break missingId;
      }

      id = R.id.region_download_help_text;
      TextView regionDownloadHelpText = ViewBindings.findChildViewById(rootView, id);
      if (regionDownloadHelpText == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // This is only reached with all eight views found, and a root other than a RelativeLayout
      // makes the cast throw ClassCastException.
      return new FragmentOfflinemanagerBinding((RelativeLayout) rootView, actionBack, layoutBack,
          layoutBottombar, layoutBottombarFloor3, layoutOptimizationHelp, offlinemanagerRecyclerView,
          regionDownloadHelpText, textTitle);
    }
    // For example, with the first five views found and offlinemanager_recycler_view missing, id
    // holds R.id.offlinemanager_recycler_view and the message names it, whatever the state of
    // region_download_help_text and text_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
