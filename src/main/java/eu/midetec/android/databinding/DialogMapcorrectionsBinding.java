/*
 * Binds the map corrections dialog layout, holding three EditTexts for comment, email and name,
 * four TextViews and the LinearLayout root. inflate creates the view tree and passes its root to
 * bind. bind resolves each of the seven children by id and constructs the instance, or throws a
 * NullPointerException that names the first child it could not find. getRoot returns the same root
 * that bind received.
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

public final class DialogMapcorrectionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editComment;

  @NonNull
  public final EditText editEmail;

  @NonNull
  public final EditText editName;

  @NonNull
  public final TextView textComment;

  @NonNull
  public final TextView textEmail;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so the only way to get an instance is through bind, after each view has been
   * confirmed non-null.
   */
  private DialogMapcorrectionsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editComment, @NonNull EditText editEmail, @NonNull EditText editName,
      @NonNull TextView textComment, @NonNull TextView textEmail, @NonNull TextView textName,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.editComment = editComment;
    this.editEmail = editEmail;
    this.editName = editName;
    this.textComment = textComment;
    this.textEmail = textEmail;
    this.textName = textName;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMapcorrectionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes get no LayoutParams from a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMapcorrectionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then calling addView keeps a single attach path; with
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_mapcorrections, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMapcorrectionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If edit_email is absent, the block exits right after its lookup with id set to
    // R.id.edit_email, and edit_name and the later views are never searched.
    missingId: {
      id = R.id.edit_comment;
      EditText editComment = ViewBindings.findChildViewById(rootView, id);
      if (editComment == null) {
        break missingId;
      }

      id = R.id.edit_email;
      EditText editEmail = ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      id = R.id.edit_name;
      EditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.text_comment;
      TextView textComment = ViewBindings.findChildViewById(rootView, id);
      if (textComment == null) {
        break missingId;
      }

      id = R.id.text_email;
      TextView textEmail = ViewBindings.findChildViewById(rootView, id);
      if (textEmail == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new DialogMapcorrectionsBinding((LinearLayout) rootView, editComment, editEmail,
          editName, textComment, textEmail, textName, textTitle);
    }
    // The name is resolved from rootView's Resources, so the message shows the readable id name
    // instead of the integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
