/*
 * Binds the dialog_sub_offers layout, whose root is a ScrollView, to three typed fields. Inflating
 * and binding run in that order: inflate builds the tree, and bind fills the fields only when
 * offers_list, sub_description and sub_title are all found. Otherwise bind throws with the missing
 * view's name.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class DialogSubOffersBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout offersList;

  @NonNull
  public final TextView subDescription;

  @NonNull
  public final TextView subTitle;

  private DialogSubOffersBinding(@NonNull ScrollView rootView, @NonNull LinearLayout offersList,
      @NonNull TextView subDescription, @NonNull TextView subTitle) {
    this.rootView = rootView;
    this.offersList = offersList;
    this.subDescription = subDescription;
    this.subTitle = subTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubOffersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubOffersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and attaching with addView keeps bind working on this layout's root. A
    // true attachToParent needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_sub_offers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubOffersBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The lookups run offers_list, sub_description, sub_title, and the first absent one ends the
    // block with id left on it.
    missingId: {
      id = R.id.offers_list;
      LinearLayout offersList = ViewBindings.findChildViewById(rootView, id);
      if (offersList == null) {
        break missingId;
      }

      id = R.id.sub_description;
      TextView subDescription = ViewBindings.findChildViewById(rootView, id);
      if (subDescription == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a ScrollView.
      return new DialogSubOffersBinding((ScrollView) rootView, offersList, subDescription,
          subTitle);
    }
    // For example, with offers_list found but sub_description missing, the message names
    // sub_description, and sub_title is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
