/*
 * Binds the seven child views of the panel_geometry layout, under a LinearLayout root, to typed
 * fields. Both inflate overloads create the panel and hand its root to bind. bind finds
 * close_panel_button, expand_list_button, geometry_list, geometry_list_scrollview, import_button,
 * import_geometry_title and list_title in that order. Only when all are present does it build the
 * binding. Any missing view aborts with a NullPointerException naming the first one absent.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

/**
 * The fields mix FrameLayout, LinearLayout, ScrollView, Button and TextView types. Each lookup in
 * bind must match its field's type.
 */
public final class PanelGeometryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout closePanelButton;

  @NonNull
  public final FrameLayout expandListButton;

  @NonNull
  public final LinearLayout geometryList;

  @NonNull
  public final ScrollView geometryListScrollview;

  @NonNull
  public final Button importButton;

  @NonNull
  public final TextView importGeometryTitle;

  @NonNull
  public final LinearLayout listTitle;

  private PanelGeometryBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout closePanelButton, @NonNull FrameLayout expandListButton,
      @NonNull LinearLayout geometryList, @NonNull ScrollView geometryListScrollview,
      @NonNull Button importButton, @NonNull TextView importGeometryTitle,
      @NonNull LinearLayout listTitle) {
    this.rootView = rootView;
    this.closePanelButton = closePanelButton;
    this.expandListButton = expandListButton;
    this.geometryList = geometryList;
    this.geometryListScrollview = geometryListScrollview;
    this.importButton = importButton;
    this.importGeometryTitle = importGeometryTitle;
    this.listTitle = listTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelGeometryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelGeometryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the panel root itself for bind. The parent, if given, only provides
    // layout parameters.
    View root = inflater.inflate(R.layout.panel_geometry, parent, false);
    if (attachToParent) {
      // Attaches the panel only when asked. A null parent here throws a NullPointerException
      // before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelGeometryBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // On any null lookup, id keeps the failing id and control skips to the error path. For
    // example, a missing import_button leaves the last two views unsearched.
    missingId: {
      id = R.id.close_panel_button;
      FrameLayout closePanelButton = ViewBindings.findChildViewById(rootView, id);
      if (closePanelButton == null) {
        break missingId;
      }

      id = R.id.expand_list_button;
      FrameLayout expandListButton = ViewBindings.findChildViewById(rootView, id);
      if (expandListButton == null) {
        break missingId;
      }

      id = R.id.geometry_list;
      LinearLayout geometryList = ViewBindings.findChildViewById(rootView, id);
      if (geometryList == null) {
        break missingId;
      }

      // The assignment casts the found view to ScrollView. A view with this id but a different
      // class would throw a ClassCastException rather than break out of the block.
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

      // Constructed only after all seven lookups succeed. The root cast throws a
      // ClassCastException unless the root is a LinearLayout.
      return new PanelGeometryBinding((LinearLayout) rootView, closePanelButton, expandListButton,
          geometryList, geometryListScrollview, importButton, importGeometryTitle, listTitle);
    }
    // The message names the view as "package:type/entry", for example
    // "eu.midetec.android:id/import_button".
    String missingId = rootView.getResources().getResourceName(id);
    // No panel binding exists on this path, so callers never receive one with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
