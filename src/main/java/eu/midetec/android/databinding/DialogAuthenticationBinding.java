/*
 * Binds the authentication dialog layout, exposing its user and password EditTexts and four
 * TextViews as final fields. Both inflate overloads end in bind, which finds all six views by id.
 * bind then either builds the instance through the private constructor or throws a
 * NullPointerException naming the first missing view. No field is nullable, so every reference an
 * instance holds is non-null.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class DialogAuthenticationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final EditText editUser;

  @NonNull
  public final TextView textPassword;

  @NonNull
  public final TextView textRestore;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textUser;

  private DialogAuthenticationBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editPassword, @NonNull EditText editUser, @NonNull TextView textPassword,
      @NonNull TextView textRestore, @NonNull TextView textTitle, @NonNull TextView textUser) {
    this.rootView = rootView;
    this.editPassword = editPassword;
    this.editUser = editUser;
    this.textPassword = textPassword;
    this.textRestore = textRestore;
    this.textTitle = textTitle;
    this.textUser = textUser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAuthenticationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAuthenticationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens through addView below rather than through the inflater, so parent is only
    // consulted for layout params here and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_authentication, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAuthenticationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and the first null breaks out with id set to that view's id, so a
    // layout lacking both edit_user and text_title reports only edit_user.
    missingId: {
      id = R.id.edit_password;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.edit_user;
      EditText editUser = ViewBindings.findChildViewById(rootView, id);
      if (editUser == null) {
        break missingId;
      }

      id = R.id.text_password;
      TextView textPassword = ViewBindings.findChildViewById(rootView, id);
      if (textPassword == null) {
        break missingId;
      }

      id = R.id.text_restore;
      TextView textRestore = ViewBindings.findChildViewById(rootView, id);
      if (textRestore == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.text_user;
      TextView textUser = ViewBindings.findChildViewById(rootView, id);
      if (textUser == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout and throws ClassCastException
      // otherwise; it is reached only after all six lookups succeed.
      return new DialogAuthenticationBinding((LinearLayout) rootView, editPassword, editUser,
          textPassword, textRestore, textTitle, textUser);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
