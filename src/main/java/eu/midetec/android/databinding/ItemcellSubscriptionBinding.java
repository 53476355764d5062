/*
 * Binds the four text views of the itemcell_subscription layout, under a LinearLayout root, to
 * typed fields. The inflate overloads produce the view tree and pass its root to bind. bind finds
 * price, price_per, subtitle and title in that order, and builds the binding only if all four are
 * present. If one is missing, it throws a NullPointerException naming the first absent view.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

/**
 * Unlike the RelativeLayout item bindings, this root is a LinearLayout, and getRoot returns that
 * type.
 */
public final class ItemcellSubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView price;

  @NonNull
  public final TextView pricePer;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemcellSubscriptionBinding(@NonNull LinearLayout rootView, @NonNull TextView price,
      @NonNull TextView pricePer, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.price = price;
    this.pricePer = pricePer;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemcellSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemcellSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the new root as the return value for bind. A given parent supplies
    // layout parameters only.
    View root = inflater.inflate(R.layout.itemcell_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellSubscriptionBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each lookup that returns null leaves the block with id naming the failed view. For example,
    // a missing price_per skips the subtitle and title lookups.
    missingId: {
      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.price_per;
      TextView pricePer = ViewBindings.findChildViewById(rootView, id);
      if (pricePer == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws a ClassCastException unless the root is a LinearLayout. It runs only after
      // all four lookups succeed.
      return new ItemcellSubscriptionBinding((LinearLayout) rootView, price, pricePer, subtitle,
          title);
    }
    // The message gets the full resource name instead of the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
