/*
 * Binds the three child views of the itemcell_settings_section layout, under a RelativeLayout
 * root, to typed fields. inflate creates the view tree and bind locates settings_item_divider,
 * settings_item_layout and settings_item_title in that order. A binding is built only when all
 * three exist. Otherwise bind throws a NullPointerException naming the first absent view.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

/**
 * The root is kept private and exposed through getRoot, while the three child views are public
 * final fields.
 */
public final class ItemcellSettingsSectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout settingsItemDivider;

  @NonNull
  public final LinearLayout settingsItemLayout;

  @NonNull
  public final TextView settingsItemTitle;

  private ItemcellSettingsSectionBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout settingsItemDivider, @NonNull LinearLayout settingsItemLayout,
      @NonNull TextView settingsItemTitle) {
    this.rootView = rootView;
    this.settingsItemDivider = settingsItemDivider;
    this.settingsItemLayout = settingsItemLayout;
    this.settingsItemTitle = settingsItemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemcellSettingsSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemcellSettingsSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the section root, which is what bind has to receive. The
    // parent only shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.itemcell_settings_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellSettingsSectionBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // On a failed lookup, id holds that view's id when control leaves the block, and the lookups
    // after it are skipped.
    missingId: {
      id = R.id.settings_item_divider;
      LinearLayout settingsItemDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemDivider == null) {
        break missingId;
      }

      id = R.id.settings_item_layout;
      LinearLayout settingsItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemLayout == null) {
        break missingId;
      }

      id = R.id.settings_item_title;
      TextView settingsItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemTitle == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root. It is reached only after all three lookups have
      // returned views.
      return new ItemcellSettingsSectionBinding((RelativeLayout) rootView, settingsItemDivider,
          settingsItemLayout, settingsItemTitle);
    }
    // The message carries the full resource name, for example
    // "eu.midetec.android:id/settings_item_title".
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is constructed on this path. Callers see only the exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
