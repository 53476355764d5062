/*
 * Binds the point-of-interest information dialog layout, holding a cancel Button, a navigate
 * AppCompatTextView and twelve TextViews for address, description, contact, transit line lists and
 * other details, all non-null. Callers use either inflate overload, which creates the view tree
 * and calls bind, or call bind on an existing root. bind looks up all fourteen children in a fixed
 * order and builds the instance, or throws a NullPointerException naming the first missing id. An
 * instance keeps no state beyond these references and the root.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class DialogPoiInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  /**
   * Declared as AppCompatTextView rather than Button, so bind casts whatever it finds under this
   * id to that type, and the layout must supply a matching view class.
   */
  @NonNull
  public final AppCompatTextView poidialogNavigateButton;

  @NonNull
  public final TextView textAddress;

  @NonNull
  public final TextView textBusList;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textHillHeight;

  @NonNull
  public final TextView textIntercityBusList;

  @NonNull
  public final TextView textPhoneNumber;

  @NonNull
  public final TextView textPoiEmail;

  @NonNull
  public final TextView textPoiWebsite;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textTramList;

  @NonNull
  public final TextView textTrolleybusList;

  @NonNull
  public final TextView textType;

  /**
   * Argument order must match the call in bind exactly, because many parameters share the TextView
   * type and a swap would still compile.
   */
  private DialogPoiInfoBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
      @NonNull AppCompatTextView poidialogNavigateButton, @NonNull TextView textAddress,
      @NonNull TextView textBusList, @NonNull TextView textDescription,
      @NonNull TextView textHillHeight, @NonNull TextView textIntercityBusList,
      @NonNull TextView textPhoneNumber, @NonNull TextView textPoiEmail,
      @NonNull TextView textPoiWebsite, @NonNull TextView textTitle,
      @NonNull TextView textTramList, @NonNull TextView textTrolleybusList,
      @NonNull TextView textType) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.poidialogNavigateButton = poidialogNavigateButton;
    this.textAddress = textAddress;
    this.textBusList = textBusList;
    this.textDescription = textDescription;
    this.textHillHeight = textHillHeight;
    this.textIntercityBusList = textIntercityBusList;
    this.textPhoneNumber = textPhoneNumber;
    this.textPoiEmail = textPoiEmail;
    this.textPoiWebsite = textPoiWebsite;
    this.textTitle = textTitle;
    this.textTramList = textTramList;
    this.textTrolleybusList = textTrolleybusList;
    this.textType = textType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPoiInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the returned root is detached and
    // has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPoiInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create layout params for the root while attaching is
    // deferred to addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_poi_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPoiInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required lookup assigns id before searching, and a null result breaks out of this
    // block; the code after it then converts id to a resource name for the exception.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.poidialog_navigate_button;
      AppCompatTextView poidialogNavigateButton = ViewBindings.findChildViewById(rootView, id);
      if (poidialogNavigateButton == null) {
        break missingId;
      }

      id = R.id.text_address;
      TextView textAddress = ViewBindings.findChildViewById(rootView, id);
      if (textAddress == null) {
        break missingId;
      }

      id = R.id.text_bus_list;
      TextView textBusList = ViewBindings.findChildViewById(rootView, id);
      if (textBusList == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      id = R.id.text_hill_height;
      TextView textHillHeight = ViewBindings.findChildViewById(rootView, id);
      if (textHillHeight == null) {
        break missingId;
      }

      id = R.id.text_intercity_bus_list;
      TextView textIntercityBusList = ViewBindings.findChildViewById(rootView, id);
      if (textIntercityBusList == null) {
        break missingId;
      }

      // If text_phone_number is missing, the block exits here with id equal to
      // R.id.text_phone_number, and the six later lookups never run.
      id = R.id.text_phone_number;
      TextView textPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (textPhoneNumber == null) {
        break missingId;
      }

      id = R.id.text_poi_email;
      TextView textPoiEmail = ViewBindings.findChildViewById(rootView, id);
      if (textPoiEmail == null) {
        break missingId;
      }

      id = R.id.text_poi_website;
      TextView textPoiWebsite = ViewBindings.findChildViewById(rootView, id);
      if (textPoiWebsite == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.text_tram_list;
      TextView textTramList = ViewBindings.findChildViewById(rootView, id);
      if (textTramList == null) {
        break missingId;
      }

      id = R.id.text_trolleybus_list;
      TextView textTrolleybusList = ViewBindings.findChildViewById(rootView, id);
      if (textTrolleybusList == null) {
        break missingId;
      }

      id = R.id.text_type;
      TextView textType = ViewBindings.findChildViewById(rootView, id);
      if (textType == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups return views; casting rootView to LinearLayout
      // throws ClassCastException if bind was handed a root of another type.
      return new DialogPoiInfoBinding((LinearLayout) rootView, buttonCancel, poidialogNavigateButton,
          textAddress, textBusList, textDescription, textHillHeight, textIntercityBusList,
          textPhoneNumber, textPoiEmail, textPoiWebsite, textTitle, textTramList,
          textTrolleybusList, textType);
    }
    // getResourceName yields the package:id/entry form, e.g. a message ending in id/text_type when
    // only that last view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
