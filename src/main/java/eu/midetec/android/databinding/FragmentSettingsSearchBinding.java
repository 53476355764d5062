/*
 * Binds the fragment_settings_search layout to typed fields: a back control and title, a
 * categories container with its label, and three country check boxes with their label. Either
 * inflate overload passes the new tree to bind. bind looks up the twelve child views in a fixed
 * order and builds an instance only when all are present; otherwise it throws with the name of the
 * first missing id. The fields are final and set only by the private constructor, so a bound
 * instance never holds a null view.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class FragmentSettingsSearchBinding implements ViewBinding {
  /**
   * Root of the tree. Its declared type forces the layout's top element to be a RelativeLayout, or
   * the cast in bind fails.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView actionBack;

  @NonNull
  public final LinearLayout actionSettingsContent;

  @NonNull
  public final LinearLayout layoutBack;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final LinearLayout layoutBottombarFloor1;

  @NonNull
  public final LinearLayout searchCategoriesContainer;

  @NonNull
  public final TextView searchCategoriesText;

  @NonNull
  public final CheckBox searchCountriesEstonia;

  @NonNull
  public final CheckBox searchCountriesLatvia;

  @NonNull
  public final CheckBox searchCountriesLithuania;

  @NonNull
  public final TextView searchCountriesText;

  @NonNull
  public final TextView textTitle;

  /**
   * Reached only from bind, after every argument has been found. It only stores the references.
   */
  private FragmentSettingsSearchBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView actionBack, @NonNull LinearLayout actionSettingsContent,
      @NonNull LinearLayout layoutBack, @NonNull LinearLayout layoutBottombar,
      @NonNull LinearLayout layoutBottombarFloor1,
      @NonNull LinearLayout searchCategoriesContainer, @NonNull TextView searchCategoriesText,
      @NonNull CheckBox searchCountriesEstonia, @NonNull CheckBox searchCountriesLatvia,
      @NonNull CheckBox searchCountriesLithuania, @NonNull TextView searchCountriesText,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.actionSettingsContent = actionSettingsContent;
    this.layoutBack = layoutBack;
    this.layoutBottombar = layoutBottombar;
    this.layoutBottombarFloor1 = layoutBottombarFloor1;
    this.searchCategoriesContainer = searchCategoriesContainer;
    this.searchCategoriesText = searchCategoriesText;
    this.searchCountriesEstonia = searchCountriesEstonia;
    this.searchCountriesLatvia = searchCountriesLatvia;
    this.searchCountriesLithuania = searchCountriesLithuania;
    this.searchCountriesText = searchCountriesText;
    this.textTitle = textTitle;
  }

  /**
   * Returns the root as a RelativeLayout, matching the cast made in bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching. The root then carries no LayoutParams derived from
    // its layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the layout's root. With a parent and true,
    // inflate would return the parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_settings_search, parent, false);
    // A true flag with a null parent fails on this call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Setting id before each search means a break leaves it holding the id that failed. The code
    // after the block runs only on such a break, because the block ends in a return.
    missingId: {
      id = R.id.action_back;
      // Returns null instead of throwing when nothing below rootView has this id. A view of
      // another class with this id throws ClassCastException at the assignment.
      TextView actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
        break missingId;
      }

      id = R.id.action_settings_content;
      LinearLayout actionSettingsContent = ViewBindings.findChildViewById(rootView, id);
      if (actionSettingsContent == null) {
        break missingId;
      }

      id = R.id.layout_back;
      LinearLayout layoutBack = ViewBindings.findChildViewById(rootView, id);
      if (layoutBack == null) {
        break missingId;
      }

      id = R.id.layout_bottombar;
      LinearLayout layoutBottombar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombar == null) {
        break missingId;
      }

      id = R.id.layout_bottombar_floor1;
      LinearLayout layoutBottombarFloor1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarFloor1 == null) {
        break missingId;
      }

      id = R.id.search_categories_container;
      LinearLayout searchCategoriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchCategoriesContainer == null) {
        break missingId;
      }

      id = R.id.search_categories_text;
      TextView searchCategoriesText = ViewBindings.findChildViewById(rootView, id);
      if (searchCategoriesText == null) {
        break missingId;
      }

      id = R.id.search_countries_estonia;
      CheckBox searchCountriesEstonia = ViewBindings.findChildViewById(rootView, id);
      if (searchCountriesEstonia == null) {
        break missingId;
      }

      id = R.id.search_countries_latvia;
      CheckBox searchCountriesLatvia = ViewBindings.findChildViewById(rootView, id);
      if (searchCountriesLatvia == null) {
        break missingId;
      }

      id = R.id.search_countries_lithuania;
      CheckBox searchCountriesLithuania = ViewBindings.findChildViewById(rootView, id);
      if (searchCountriesLithuania == null) {
        break missingId;
      }

      id = R.id.search_countries_text;
      TextView searchCountriesText = ViewBindings.findChildViewById(rootView, id);
      if (searchCountriesText == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout, even though all twelve
      // children were found.
      return new FragmentSettingsSearchBinding((RelativeLayout) rootView, actionBack,
          actionSettingsContent, layoutBack, layoutBottombar, layoutBottombarFloor1,
          searchCategoriesContainer, searchCategoriesText, searchCountriesEstonia,
          searchCountriesLatvia, searchCountriesLithuania, searchCountriesText, textTitle);
    }
    // Example: if search_countries_latvia were absent, the first eight lookups succeed, the ninth
    // breaks, and the message ends with the full resource name ending in
    // id/search_countries_latvia.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
