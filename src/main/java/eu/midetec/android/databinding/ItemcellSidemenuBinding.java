/*
 * Binds the three child views of the itemcell_sidemenu layout, under a RelativeLayout root, to
 * typed fields. The inflate overloads build the view tree and delegate to bind. bind looks up
 * menuitem_divider, menuitem_icon and menuitem_title in that order. If one is missing, bind throws
 * a NullPointerException carrying that view's resource name rather than returning a binding with
 * null fields.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

/**
 * Each field keeps the view found at bind time. The references are final and never reassigned.
 */
public final class ItemcellSidemenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout menuitemDivider;

  @NonNull
  public final ImageView menuitemIcon;

  @NonNull
  public final TextView menuitemTitle;

  private ItemcellSidemenuBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout menuitemDivider, @NonNull ImageView menuitemIcon,
      @NonNull TextView menuitemTitle) {
    this.rootView = rootView;
    this.menuitemDivider = menuitemDivider;
    this.menuitemIcon = menuitemIcon;
    this.menuitemTitle = menuitemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemcellSidemenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemcellSidemenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root, not the parent, is returned because attachToRoot is false. bind depends
    // on this to search the item's own views.
    View root = inflater.inflate(R.layout.itemcell_sidemenu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellSidemenuBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // A failed lookup leaves this block with id still set to the missing view's id. Later lookups
    // are not attempted.
    missingId: {
      id = R.id.menuitem_divider;
      LinearLayout menuitemDivider = ViewBindings.findChildViewById(rootView, id);
      if (menuitemDivider == null) {
        break missingId;
      }

      id = R.id.menuitem_icon;
      ImageView menuitemIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuitemIcon == null) {
        break missingId;
      }

      id = R.id.menuitem_title;
      TextView menuitemTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuitemTitle == null) {
        break missingId;
      }

      // Reached only when all three views exist. A root that is not a RelativeLayout throws a
      // ClassCastException here.
      return new ItemcellSidemenuBinding((RelativeLayout) rootView, menuitemDivider, menuitemIcon,
          menuitemTitle);
    }
    // Converts the stored id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
