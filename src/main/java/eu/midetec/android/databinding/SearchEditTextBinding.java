/*
 * Binds the search_edit_text layout, whose root is a single EditText. The inflate overloads
 * inflate the layout and pass its root to bind, which exposes that root both through getRoot and
 * as searchbarEdittext.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eu.midetec.android.R;

public final class SearchEditTextBinding implements ViewBinding {
  @NonNull
  private final EditText rootView;

  @NonNull
  public final EditText searchbarEdittext;

  private SearchEditTextBinding(@NonNull EditText rootView, @NonNull EditText searchbarEdittext) {
    this.rootView = rootView;
    this.searchbarEdittext = searchbarEdittext;
  }

  @Override
  @NonNull
  public EditText getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.search_edit_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchEditTextBinding bind(@NonNull View rootView) {
    // bind checks for null explicitly and throws a NullPointerException naming the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout has no children to look up: the root is the edit text, so both fields hold the
    // same view.
    EditText searchbarEdittext = (EditText) rootView;

    return new SearchEditTextBinding((EditText) rootView, searchbarEdittext);
  }
}
