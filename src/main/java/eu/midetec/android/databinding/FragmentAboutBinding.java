/*
 * Binds the fragment_about layout, rooted at a RelativeLayout, to five typed view fields, one of
 * them the RecyclerView at about_recycler_view. Callers can inflate, which builds the tree and
 * calls bind, or call bind on a tree they already have. Either way, bind finds every required
 * child by id and builds the binding, or throws naming the first view it could not find. The
 * fields are final and written only by the private constructor.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class FragmentAboutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView aboutRecyclerView;

  @NonNull
  public final TextView actionBack;

  @NonNull
  public final LinearLayout layoutBack;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final TextView textTitle;

  private FragmentAboutBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView aboutRecyclerView, @NonNull TextView actionBack,
      @NonNull LinearLayout layoutBack, @NonNull LinearLayout layoutBottombar,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.aboutRecyclerView = aboutRecyclerView;
    this.actionBack = actionBack;
    this.layoutBack = layoutBack;
    this.layoutBottombar = layoutBottombar;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through addView rather than the inflater keeps the returned root equal to this
    // layout's root, which bind requires. A true attachToParent with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each null lookup breaks out with id left on that view. The order is about_recycler_view,
    // action_back, layout_back, layout_bottombar, text_title.
    missingId: {
      id = R.id.about_recycler_view;
      RecyclerView aboutRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (aboutRecyclerView == null) {
        break missingId;
      }

      id = R.id.action_back;
      TextView actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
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

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new FragmentAboutBinding((RelativeLayout) rootView, aboutRecyclerView, actionBack,
          layoutBack, layoutBottombar, textTitle);
    }
    // For instance, if only layout_bottombar is missing, id holds R.id.layout_bottombar and the
    // text_title lookup never runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
