/*
 * Gives typed access to the views of the dialog_route_along_geometry layout. Either inflate method
 * builds the tree from that layout and passes its root to bind. bind looks up each required child
 * by id and returns a binding only when all seven are found; otherwise it throws with the name of
 * the first missing one. The private constructor is the only writer of the final fields, so a
 * binding keeps pointing at the same views.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class DialogRouteAlongGeometryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCargo;

  @NonNull
  public final Button buttonDriving;

  @NonNull
  public final Button buttonWalking;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final CheckBox routeToStartCheckbox;

  @NonNull
  public final TextView startButton;

  @NonNull
  public final TextView title;

  private DialogRouteAlongGeometryBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonCargo, @NonNull Button buttonDriving, @NonNull Button buttonWalking,
      @NonNull Button cancelButton, @NonNull CheckBox routeToStartCheckbox,
      @NonNull TextView startButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonCargo = buttonCargo;
    this.buttonDriving = buttonDriving;
    this.buttonWalking = buttonWalking;
    this.cancelButton = cancelButton;
    this.routeToStartCheckbox = routeToStartCheckbox;
    this.startButton = startButton;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRouteAlongGeometryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRouteAlongGeometryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent supply layout params to the root without attaching
    // it, and keeps the returned view equal to this layout's root. Attaching happens below, and
    // with attachToParent true a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.dialog_route_along_geometry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRouteAlongGeometryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup leaves this block with id still set to that view's id. The lookups run in
    // this fixed order, so if several views are missing only the first one is named.
    missingId: {
      id = R.id.button_cargo;
      Button buttonCargo = ViewBindings.findChildViewById(rootView, id);
      if (buttonCargo == null) {
        break missingId;
      }

      id = R.id.button_driving;
      Button buttonDriving = ViewBindings.findChildViewById(rootView, id);
      if (buttonDriving == null) {
        break missingId;
      }

      id = R.id.button_walking;
      Button buttonWalking = ViewBindings.findChildViewById(rootView, id);
      if (buttonWalking == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.route_to_start_checkbox;
      CheckBox routeToStartCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (routeToStartCheckbox == null) {
        break missingId;
      }

      id = R.id.start_button;
      TextView startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound tree is not a LinearLayout.
      return new DialogRouteAlongGeometryBinding((LinearLayout) rootView, buttonCargo,
          buttonDriving, buttonWalking, cancelButton, routeToStartCheckbox, startButton, title);
    }
    // For example, with the three mode buttons and cancel_button present but
    // route_to_start_checkbox absent, id holds R.id.route_to_start_checkbox and the message ends
    // with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
