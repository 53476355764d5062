/*
 * Binds the three child views of the itemcell_mainmenu_header layout, under a RelativeLayout root,
 * to typed fields. Inflation always goes through bind, which finds menu_desc, menu_logo and
 * menu_title_img in that order. The first one that is absent aborts the binding with an exception
 * naming it, so a returned object always has all three references set.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

/**
 * The fields are final and set only through the private constructor called from bind.
 */
public final class ItemcellMainmenuHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView menuDesc;

  @NonNull
  public final ImageView menuLogo;

  @NonNull
  public final ImageView menuTitleImg;

  private ItemcellMainmenuHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView menuDesc, @NonNull ImageView menuLogo, @NonNull ImageView menuTitleImg) {
    this.rootView = rootView;
    this.menuDesc = menuDesc;
    this.menuLogo = menuLogo;
    this.menuTitleImg = menuTitleImg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemcellMainmenuHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemcellMainmenuHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the header root itself, which bind needs. The
    // parent, if any, contributes only layout parameters here.
    View root = inflater.inflate(R.layout.itemcell_mainmenu_header, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, or addView throws before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemcellMainmenuHeaderBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // When a lookup fails, id keeps the failing id and control jumps past the return to the error
    // path below.
    missingId: {
      id = R.id.menu_desc;
      TextView menuDesc = ViewBindings.findChildViewById(rootView, id);
      if (menuDesc == null) {
        break missingId;
      }

      id = R.id.menu_logo;
      ImageView menuLogo = ViewBindings.findChildViewById(rootView, id);
      if (menuLogo == null) {
        break missingId;
      }

      id = R.id.menu_title_img;
      ImageView menuTitleImg = ViewBindings.findChildViewById(rootView, id);
      if (menuTitleImg == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout. Any other root type throws a
      // ClassCastException after all lookups have passed.
      return new ItemcellMainmenuHeaderBinding((RelativeLayout) rootView, menuDesc, menuLogo,
          menuTitleImg);
    }
    // getResourceName turns the numeric id into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
