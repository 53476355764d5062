/*
 * Gives typed access to the views of the dialog_select_style layout. An inflate method builds the
 * tree from that layout and hands its root to bind. bind must find all six required children by id
 * before the private constructor stores them in final fields; a missing one aborts with an
 * exception naming it. getRoot then exposes the LinearLayout root.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class DialogSelectStyleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final LinearLayout checkboxesOverlays;

  @NonNull
  public final TextView noConnectionWarning;

  @NonNull
  public final LinearLayout poiCategories;

  @NonNull
  public final RadioGroup radiogroupStyles;

  @NonNull
  public final TextView textTitle;

  private DialogSelectStyleBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonCancel, @NonNull LinearLayout checkboxesOverlays,
      @NonNull TextView noConnectionWarning, @NonNull LinearLayout poiCategories,
      @NonNull RadioGroup radiogroupStyles, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.checkboxesOverlays = checkboxesOverlays;
    this.noConnectionWarning = noConnectionWarning;
    this.poiCategories = poiCategories;
    this.radiogroupStyles = radiogroupStyles;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectStyleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectStyleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the addView call below, so bind always receives the layout's own root
    // rather than the parent. A true attachToParent with a null parent fails there with
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_select_style, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectStyleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The first lookup to come back null breaks out with id naming that view, so the lookups after
    // it are skipped and only it is reported.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.checkboxes_overlays;
      LinearLayout checkboxesOverlays = ViewBindings.findChildViewById(rootView, id);
      if (checkboxesOverlays == null) {
        break missingId;
      }

      id = R.id.no_connection_warning;
      TextView noConnectionWarning = ViewBindings.findChildViewById(rootView, id);
      if (noConnectionWarning == null) {
        break missingId;
      }

      id = R.id.poi_categories;
      LinearLayout poiCategories = ViewBindings.findChildViewById(rootView, id);
      if (poiCategories == null) {
        break missingId;
      }

      id = R.id.radiogroup_styles;
      RadioGroup radiogroupStyles = ViewBindings.findChildViewById(rootView, id);
      if (radiogroupStyles == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // This is reached only when all six lookups succeeded, and the cast throws
      // ClassCastException if the bound root is not a LinearLayout.
      return new DialogSelectStyleBinding((LinearLayout) rootView, buttonCancel, checkboxesOverlays,
          noConnectionWarning, poiCategories, radiogroupStyles, textTitle);
    }
    // If, say, radiogroup_styles is absent but the four views before it are found, id equals
    // R.id.radiogroup_styles here and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
