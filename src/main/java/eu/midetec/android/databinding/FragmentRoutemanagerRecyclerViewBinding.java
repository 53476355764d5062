/*
 * Binds the fragment_routemanager_recycler_view layout, whose only required child is a
 * RecyclerView with ID recycler_view. inflate builds the tree and hands its root to bind. bind
 * either returns a binding that holds the root and the list view, or throws naming the missing ID.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

public final class FragmentRoutemanagerRecyclerViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentRoutemanagerRecyclerViewBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoutemanagerRecyclerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutemanagerRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout's root; parent only supplies
    // layout parameters. If attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_routemanager_recycler_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutemanagerRecyclerViewBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing view reports its own ID.
    int id;
    // With a single lookup the block has one exit through break and one through return; the throw
    // below runs only after the break.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout.
      return new FragmentRoutemanagerRecyclerViewBinding((RelativeLayout) rootView, recyclerView);
    }
    // Turns the integer ID into its full resource name, for example
    // "eu.midetec.android:id/recycler_view", so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
