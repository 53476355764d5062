/*
 * Binds the fragment_bookmarkmanager layout, rooted at a RelativeLayout, to typed fields for its
 * back action, a TabLayout, a CustomViewPager and two bottom-bar LinearLayouts. inflate builds the
 * tree and defers to bind, which resolves the five required children by id in a fixed order. bind
 * returns a binding only when none is missing; otherwise it throws naming the first view it could
 * not find. Each field is final and set once by the private constructor.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class FragmentBookmarkmanagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView actionBack;

  /**
   * If the view at action_bookmarkmanager_content is not a CustomViewPager, the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final CustomViewPager actionBookmarkmanagerContent;

  @NonNull
  public final TabLayout actionBookmarkstab;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final LinearLayout layoutBottombarFloor1;

  private FragmentBookmarkmanagerBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView actionBack, @NonNull CustomViewPager actionBookmarkmanagerContent,
      @NonNull TabLayout actionBookmarkstab, @NonNull LinearLayout layoutBottombar,
      @NonNull LinearLayout layoutBottombarFloor1) {
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.actionBookmarkmanagerContent = actionBookmarkmanagerContent;
    this.actionBookmarkstab = actionBookmarkstab;
    this.layoutBottombar = layoutBottombar;
    this.layoutBottombarFloor1 = layoutBottombarFloor1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookmarkmanagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookmarkmanagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so bind gets this layout's own root. Attaching is done
    // by addView below, which throws NullPointerException when attachToParent is true and parent
    // is null.
    View root = inflater.inflate(R.layout.fragment_bookmarkmanager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookmarkmanagerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null lookup exits here with id on that view and skips the remaining lookups.
    missingId: {
      id = R.id.action_back;
      TextView actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
        break missingId;
      }

      id = R.id.action_bookmarkmanager_content;
      CustomViewPager actionBookmarkmanagerContent = ViewBindings.findChildViewById(rootView, id);
      if (actionBookmarkmanagerContent == null) {
        break missingId;
      }

      id = R.id.action_bookmarkstab;
      TabLayout actionBookmarkstab = ViewBindings.findChildViewById(rootView, id);
      if (actionBookmarkstab == null) {
        break missingId;
      }

      id = R.id.layout_bottombar;
      LinearLayout layoutBottombar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombar == null) {
        break missingId;
      }

      id = R.id.layout_bottombar_floor1;
      LinearLayout layoutBottombarFloor1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarFloor1 == null) {
        break missingId;
      }

      // The cast requires the bound root to be a RelativeLayout, or it throws ClassCastException.
      return new FragmentBookmarkmanagerBinding((RelativeLayout) rootView, actionBack,
          actionBookmarkmanagerContent, actionBookmarkstab, layoutBottombar, layoutBottombarFloor1);
    }
    // For example, with action_back found but action_bookmarkmanager_content missing, the message
    // names action_bookmarkmanager_content even if the tab and bottom bars are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
