/*
 * Binds the views of the popup_window layout so callers get typed references instead of looking
 * children up by id. The inflate overloads inflate the layout and hand the root to bind, which
 * casts the root and looks up three required children. If any child is absent, bind throws a
 * NullPointerException that names the missing id, so a changed layout fails at bind time rather
 * than on later use.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class PopupWindowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout navigationSuggestionPopup;

  @NonNull
  public final ImageButton popupCloseButton;

  @NonNull
  public final Button popupDoNotRemind;

  @NonNull
  public final TextView popupText;

  private PopupWindowBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout navigationSuggestionPopup, @NonNull ImageButton popupCloseButton,
      @NonNull Button popupDoNotRemind, @NonNull TextView popupText) {
    this.rootView = rootView;
    this.navigationSuggestionPopup = navigationSuggestionPopup;
    this.popupCloseButton = popupCloseButton;
    this.popupDoNotRemind = popupDoNotRemind;
    this.popupText = popupText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false and added afterwards; parent only
    // supplies layout parameters here. Passing attachToParent true requires a non-null parent,
    // because parent.addView is called on it.
    View root = inflater.inflate(R.layout.popup_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupWindowBinding bind(@NonNull View rootView) {
    // The root view itself is the navigationSuggestionPopup, so this field and getRoot return the
    // same view; a root that is not a ConstraintLayout fails this cast.
    ConstraintLayout navigationSuggestionPopup = (ConstraintLayout) rootView;

    int id;
    // Each lookup stores its id before searching, so a break out of this labeled block leaves id
    // holding the first child that was not found.
    missingId: {
      id = R.id.popupCloseButton;
      ImageButton popupCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (popupCloseButton == null) {
        break missingId;
      }

      id = R.id.popupDoNotRemind;
      Button popupDoNotRemind = ViewBindings.findChildViewById(rootView, id);
      if (popupDoNotRemind == null) {
        break missingId;
      }

      id = R.id.popupText;
      TextView popupText = ViewBindings.findChildViewById(rootView, id);
      if (popupText == null) {
        break missingId;
      }

      return new PopupWindowBinding((ConstraintLayout) rootView, navigationSuggestionPopup,
          popupCloseButton, popupDoNotRemind, popupText);
    }
    // The resource name turns the numeric id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
