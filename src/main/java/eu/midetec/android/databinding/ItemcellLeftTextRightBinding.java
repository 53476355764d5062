/*
 * Binds the itemcell_left_text_right layout: a RelativeLayout cell with a left and a right image,
 * two RelativeLayouts with ids starting mask_image, a body text and a separator LinearLayout.
 * Either inflate overload passes the new tree to bind. bind looks up these seven views in a fixed
 * order and returns a binding only when all are found; otherwise it throws, naming the first
 * missing id. All fields are final and non-null after construction.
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

public final class ItemcellLeftTextRightBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageLeft;

  @NonNull
  public final ImageView imageRight;

  /**
   * Found by id below the root, so it is a separate view from rootView even though both are
   * RelativeLayouts.
   */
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
   * Private, so bind is the only caller and has already checked each argument.
   */
  private ItemcellLeftTextRightBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageLeft, @NonNull ImageView imageRight,
      @NonNull RelativeLayout layoutCell, @NonNull LinearLayout layoutSeperator,
      @NonNull RelativeLayout maskImageLeft, @NonNull RelativeLayout maskImageRight,
      @NonNull TextView textBody) {
    this.rootView = rootView;
    this.imageLeft = imageLeft;
    this.imageRight = imageRight;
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
  public static ItemcellLeftTextRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemcellLeftTextRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that bind gets the cell's own root. The cell is attached by hand only when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.itemcell_left_text_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellLeftTextRightBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Each step records its id first, so a break leaves id naming the view that was not found.
    // Code after the block runs only on a break.
    missingId: {
      id = R.id.image_left;
      // findChildViewById returns null when no view below rootView has this id. A view of another
      // class with the id instead throws ClassCastException at this assignment.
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

      id = R.id.text_body;
      TextView textBody = ViewBindings.findChildViewById(rootView, id);
      if (textBody == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a RelativeLayout.
      return new ItemcellLeftTextRightBinding((RelativeLayout) rootView, imageLeft, imageRight,
          layoutCell, layoutSeperator, maskImageLeft, maskImageRight, textBody);
    }
    // Example: if layout_seperator were absent, image_left, image_right and layout_cell are found,
    // the fourth lookup breaks, and the message ends with the resource name ending in
    // id/layout_seperator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
