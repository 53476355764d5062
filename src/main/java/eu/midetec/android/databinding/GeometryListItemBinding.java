/*
 * Binds one row of the geometry_list_item layout: a LinearLayout holding a name label and four
 * image buttons for colour, delete, navigation and visibility. inflate passes the new row to bind.
 * bind finds the five children by id and builds the binding only if all exist; otherwise it
 * throws, naming the first missing id.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class GeometryListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton colorButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageButton navigationButton;

  @NonNull
  public final ImageButton visibilityToggle;

  /**
   * Private, so every instance comes from bind with all five views already checked.
   */
  private GeometryListItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton colorButton, @NonNull ImageButton deleteButton,
      @NonNull TextView name, @NonNull ImageButton navigationButton,
      @NonNull ImageButton visibilityToggle) {
    this.rootView = rootView;
    this.colorButton = colorButton;
    this.deleteButton = deleteButton;
    this.name = name;
    this.navigationButton = navigationButton;
    this.visibilityToggle = visibilityToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeometryListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeometryListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with a parent and attachToParent false gives the row LayoutParams from that parent
    // without adding it. Adding the row is then left to the caller.
    View root = inflater.inflate(R.layout.geometry_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeometryListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // id is written before each search, so after a break it names the missing view. The order here
    // decides which id is reported when several are missing.
    missingId: {
      id = R.id.color_button;
      ImageButton colorButton = ViewBindings.findChildViewById(rootView, id);
      if (colorButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.navigation_button;
      ImageButton navigationButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationButton == null) {
        break missingId;
      }

      id = R.id.visibility_toggle;
      ImageButton visibilityToggle = ViewBindings.findChildViewById(rootView, id);
      if (visibilityToggle == null) {
        break missingId;
      }

      // The row's root must be a LinearLayout, or this cast throws ClassCastException.
      return new GeometryListItemBinding((LinearLayout) rootView, colorButton, deleteButton, name,
          navigationButton, visibilityToggle);
    }
    // Example: if visibility_toggle were absent, the first four lookups succeed and the message
    // ends with the resource name ending in id/visibility_toggle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
