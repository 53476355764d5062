/*
 * Wraps the bookmark-adding dialog layout, holding its LinearLayout root, a clear ImageView and a
 * name EditText as fields. Callers get an instance through either inflate overload or through bind
 * directly. Both inflate overloads end in bind, which looks up both child views by id and builds
 * the object through the private constructor. If a view is missing, bind throws an exception
 * naming the first id it cannot find.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class BookmarkAddDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookmarkNameClear;

  @NonNull
  public final EditText bookmarkNameEdit;

  private BookmarkAddDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bookmarkNameClear, @NonNull EditText bookmarkNameEdit) {
    this.rootView = rootView;
    this.bookmarkNameClear = bookmarkNameClear;
    this.bookmarkNameEdit = bookmarkNameEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkAddDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkAddDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root; attaching
    // is left to the next step, so a non-null parent is needed when attachToParent is true.
    View root = inflater.inflate(R.layout.bookmark_add_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkAddDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the last id looked up, so when a break leaves this block the exception below
    // names exactly the missing view, e.g. bookmark_name_edit if only the edit field is absent.
    missingId: {
      id = R.id.bookmark_name_clear;
      ImageView bookmarkNameClear = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkNameClear == null) {
        break missingId;
      }

      id = R.id.bookmark_name_edit;
      EditText bookmarkNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkNameEdit == null) {
        break missingId;
      }

      return new BookmarkAddDialogBinding((LinearLayout) rootView, bookmarkNameClear,
          bookmarkNameEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
