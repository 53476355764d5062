/*
 * Binds the eight child views of the itemcell_offline layout, under a RelativeLayout root, to
 * typed fields. Both inflate overloads funnel into bind. bind looks up image_left, image_right,
 * layout_cell, layout_seperator, mask_image_left, mask_image_right, subtext_body and text_body in
 * that order, and constructs the binding only if all are present. If one is absent, its resource
 * name goes into a NullPointerException and no binding is returned. The object holds no state
 * beyond these final view references and the root.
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
 * Each field is non-null after construction. bind is the only caller of the constructor and passes
 * only views it has found.
 */
public final class ItemcellOfflineBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageLeft;

  @NonNull
  public final ImageView imageRight;

  @NonNull
  public final RelativeLayout layoutCell;

  @NonNull
  public final LinearLayout layoutSeperator;

  @NonNull
  public final RelativeLayout maskImageLeft;

  @NonNull
  public final RelativeLayout maskImageRight;

  @NonNull
  public final TextView subtextBody;

  @NonNull
  public final TextView textBody;

  /**
   * Private, so a binding with missing views cannot be created from outside bind.
   */
  private ItemcellOfflineBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageLeft,
      @NonNull ImageView imageRight, @NonNull RelativeLayout layoutCell,
      @NonNull LinearLayout layoutSeperator, @NonNull RelativeLayout maskImageLeft,
      @NonNull RelativeLayout maskImageRight, @NonNull TextView subtextBody,
      @NonNull TextView textBody) {
    this.rootView = rootView;
    this.imageLeft = imageLeft;
    this.imageRight = imageRight;
    this.layoutCell = layoutCell;
    this.layoutSeperator = layoutSeperator;
    this.maskImageLeft = maskImageLeft;
    this.maskImageRight = maskImageRight;
    this.subtextBody = subtextBody;
    this.textBody = textBody;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemcellOfflineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemcellOfflineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflated root as the return value so bind can search it. Supplying
    // the parent still lets the root get matching layout parameters.
    View root = inflater.inflate(R.layout.itemcell_offline, parent, false);
    if (attachToParent) {
      // Adds the root to the parent only on request. A null parent with attachToParent true fails
      // here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellOfflineBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // The labeled block lets each failed lookup leave with one break, carrying the missing id out
    // in the shared variable. For example, if subtext_body is missing, id equals R.id.subtext_body
    // when the block exits, and text_body is never searched.
    missingId: {
      id = R.id.image_left;
      ImageView imageLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageLeft == null) {
        break missingId;
      }

      id = R.id.image_right;
      ImageView imageRight = ViewBindings.findChildViewById(rootView, id);
      if (imageRight == null) {
        break missingId;
      }

      id = R.id.layout_cell;
      RelativeLayout layoutCell = ViewBindings.findChildViewById(rootView, id);
      if (layoutCell == null) {
        break missingId;
      }

      id = R.id.layout_seperator;
      LinearLayout layoutSeperator = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeperator == null) {
        break missingId;
      }

      id = R.id.mask_image_left;
      RelativeLayout maskImageLeft = ViewBindings.findChildViewById(rootView, id);
      if (maskImageLeft == null) {
        break missingId;
      }

      id = R.id.mask_image_right;
      RelativeLayout maskImageRight = ViewBindings.findChildViewById(rootView, id);
      if (maskImageRight == null) {
        break missingId;
      }

      id = R.id.subtext_body;
      TextView subtextBody = ViewBindings.findChildViewById(rootView, id);
      if (subtextBody == null) {
        break missingId;
      }

      id = R.id.text_body;
      TextView textBody = ViewBindings.findChildViewById(rootView, id);
      if (textBody == null) {
        break missingId;
      }

      // Runs only when all eight lookups have succeeded. The cast throws a ClassCastException if
      // the root is not a RelativeLayout.
      return new ItemcellOfflineBinding((RelativeLayout) rootView, imageLeft, imageRight, layoutCell,
          layoutSeperator, maskImageLeft, maskImageRight, subtextBody, textBody);
    }
    // The name is resolved only on the failure path, so a successful bind never queries the
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
