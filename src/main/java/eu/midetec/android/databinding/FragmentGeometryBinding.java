/*
 * Binds the fragment_geometry layout, rooted at a LinearLayout, to eleven typed fields. They cover
 * a panel with close and expand buttons, a scrollable geometry list, two plain View dividers and
 * an import button. Inflation builds the tree and passes it to bind, which resolves all eleven ids
 * in a fixed order and builds the binding only when every one is found; the first failure throws
 * with that view's resource name. Fields are final and set once by the private constructor, so
 * they keep referring to the same views.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class FragmentGeometryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout closePanelButton;

  /**
   * This is held as a plain View, so any view class at this id satisfies the lookup, and only View
   * methods are available through the field.
   */
  @NonNull
  public final View dividerScrollImportButton;

  @NonNull
  public final View dividerTitleScroll;

  @NonNull
  public final FrameLayout expandListButton;

  @NonNull
  public final ImageView expandListButtonImage;

  @NonNull
  public final LinearLayout geometryList;

  /**
   * Typed as ScrollView: if the view with id geometry_list_scrollview is of another class, bind
   * throws ClassCastException when storing the lookup result.
   */
  @NonNull
  public final ScrollView geometryListScrollview;

  @NonNull
  public final Button importButton;

  @NonNull
  public final TextView importGeometryTitle;

  @NonNull
  public final LinearLayout listTitle;

  @NonNull
  public final LinearLayout mainPanel;

  private FragmentGeometryBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout closePanelButton, @NonNull View dividerScrollImportButton,
      @NonNull View dividerTitleScroll, @NonNull FrameLayout expandListButton,
      @NonNull ImageView expandListButtonImage, @NonNull LinearLayout geometryList,
      @NonNull ScrollView geometryListScrollview, @NonNull Button importButton,
      @NonNull TextView importGeometryTitle, @NonNull LinearLayout listTitle,
      @NonNull LinearLayout mainPanel) {
    this.rootView = rootView;
    this.closePanelButton = closePanelButton;
    this.dividerScrollImportButton = dividerScrollImportButton;
    this.dividerTitleScroll = dividerTitleScroll;
    this.expandListButton = expandListButton;
    this.expandListButtonImage = expandListButtonImage;
    this.geometryList = geometryList;
    this.geometryListScrollview = geometryListScrollview;
    this.importButton = importButton;
    this.importGeometryTitle = importGeometryTitle;
    this.listTitle = listTitle;
    this.mainPanel = mainPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGeometryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGeometryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns this layout's root, which bind expects,
    // instead of the parent. Attaching follows via addView, and a true attachToParent with a null
    // parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.fragment_geometry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGeometryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each of the eleven lookups breaks out on null with id still naming it, so later lookups are
    // skipped.
    missingId: {
      id = R.id.close_panel_button;
      FrameLayout closePanelButton = ViewBindings.findChildViewById(rootView, id);
      if (closePanelButton == null) {
        break missingId;
      }

      id = R.id.divider_scroll_import_button;
      View dividerScrollImportButton = ViewBindings.findChildViewById(rootView, id);
      if (dividerScrollImportButton == null) {
        break missingId;
      }

      id = R.id.divider_title_scroll;
      View dividerTitleScroll = ViewBindings.findChildViewById(rootView, id);
      if (dividerTitleScroll == null) {
        break missingId;
      }

      id = R.id.expand_list_button;
      FrameLayout expandListButton = ViewBindings.findChildViewById(rootView, id);
      if (expandListButton == null) {
        break missingId;
      }

      id = R.id.expand_list_button_image;
      ImageView expandListButtonImage = ViewBindings.findChildViewById(rootView, id);
      if (expandListButtonImage == null) {
        break missingId;
      }

      id = R.id.geometry_list;
      LinearLayout geometryList = ViewBindings.findChildViewById(rootView, id);
      if (geometryList == null) {
        break missingId;
      }

      id = R.id.geometry_list_scrollview;
      ScrollView geometryListScrollview = ViewBindings.findChildViewById(rootView, id);
      if (geometryListScrollview == null) {
        break missingId;
      }

      id = R.id.import_button;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.import_geometry_title;
      TextView importGeometryTitle = ViewBindings.findChildViewById(rootView, id);
      if (importGeometryTitle == null) {
        break missingId;
      }

      id = R.id.list_title;
      LinearLayout listTitle = ViewBindings.findChildViewById(rootView, id);
      if (listTitle == null) {
        break missingId;
      }

      id = R.id.main_panel;
      LinearLayout mainPanel = ViewBindings.findChildViewById(rootView, id);
      if (mainPanel == null) {
        break missingId;
      }

      // This is reached only after all eleven lookups succeed, and the cast throws
      // ClassCastException unless the root is a LinearLayout.
      return new FragmentGeometryBinding((LinearLayout) rootView, closePanelButton,
          dividerScrollImportButton, dividerTitleScroll, expandListButton, expandListButtonImage,
          geometryList, geometryListScrollview, importButton, importGeometryTitle, listTitle,
          mainPanel);
    }
    // For example, if expand_list_button_image and import_button are both missing, id holds
    // R.id.expand_list_button_image, because it is looked up first, and only that name appears in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
