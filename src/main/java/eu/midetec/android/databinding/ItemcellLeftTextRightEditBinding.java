/*
 * Binds the views of the itemcell_left_text_right_edit layout to typed fields so callers can reach
 * them without repeated lookups. Either inflate overload creates the layout and passes its root to
 * bind. bind looks up the eight child views by id in a fixed order and hands them, with the root
 * cast to RelativeLayout, to the private constructor. The references are final, so they never
 * change after construction. A layout lacking any required id makes bind throw instead of
 * returning a partly filled binding.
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
 * Each public field holds a view found under the root. All of them are non-null once an instance
 * exists, because bind returns only after every lookup has found its view.
 */
public final class ItemcellLeftTextRightEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageLeft;

  @NonNull
  public final ImageView imageRight;

  @NonNull
  public final ImageView imageRightEdit;

  @NonNull
  public final RelativeLayout layoutCell;

  @NonNull
  public final LinearLayout layoutSeperator;

  @NonNull
  public final RelativeLayout maskImageLeft;

  @NonNull
  public final RelativeLayout maskImageRight;

  @NonNull
  public final TextView textBody;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found.
   */
  private ItemcellLeftTextRightEditBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageLeft, @NonNull ImageView imageRight,
      @NonNull ImageView imageRightEdit, @NonNull RelativeLayout layoutCell,
      @NonNull LinearLayout layoutSeperator, @NonNull RelativeLayout maskImageLeft,
      @NonNull RelativeLayout maskImageRight, @NonNull TextView textBody) {
    this.rootView = rootView;
    this.imageLeft = imageLeft;
    this.imageRight = imageRight;
    this.imageRightEdit = imageRightEdit;
    this.layoutCell = layoutCell;
    this.layoutSeperator = layoutSeperator;
    this.maskImageLeft = maskImageLeft;
    this.maskImageRight = maskImageRight;
    this.textBody = textBody;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemcellLeftTextRightEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies layout parameters during inflation. Attaching happens
   * afterward, so bind always receives the new root rather than the parent.
   */
  @NonNull
  public static ItemcellLeftTextRightEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new root itself. With true it would return the
    // parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.itemcell_left_text_right_edit, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true. A null parent then throws a NullPointerException
      // here, before any view is bound.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellLeftTextRightEditBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the id it tried, so
    // the code after the block knows which view was missing. A full pass returns from inside the
    // block and never reaches that code.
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

      id = R.id.image_right_edit;
      ImageView imageRightEdit = ViewBindings.findChildViewById(rootView, id);
      if (imageRightEdit == null) {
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

      id = R.id.text_body;
      TextView textBody = ViewBindings.findChildViewById(rootView, id);
      if (textBody == null) {
        break missingId;
      }

      // The cast runs only after all eight lookups succeed. A root that is not a RelativeLayout
      // throws a ClassCastException here.
      return new ItemcellLeftTextRightEditBinding((RelativeLayout) rootView, imageLeft, imageRight,
          imageRightEdit, layoutCell, layoutSeperator, maskImageLeft, maskImageRight, textBody);
    }
    // The resource name has the form "package:type/entry", for example
    // "eu.midetec.android:id/text_body".
    String missingId = rootView.getResources().getResourceName(id);
    // The constructor is never reached on this path, so no partly bound object escapes. The caller
    // gets only the exception naming the absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
