/*
 * Binds five child views of the fragment_search layout: a plain View, the app's JSSearchBar, a
 * LinearLayout, a TextView and a RecyclerView. inflate creates the tree from that layout and
 * passes its root to bind. bind looks up the five children in a fixed order. It either builds a
 * binding with all of them or throws, naming the first missing ID.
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
import eu.midetec.android.views.JSSearchBar;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so any view class with ID search_background satisfies the lookup.
   */
  @NonNull
  public final View searchBackground;

  /**
   * The lookup result is assigned to JSSearchBar, so the view with this ID must be that class or a
   * subclass. Otherwise bind throws ClassCastException.
   */
  @NonNull
  public final JSSearchBar searchJssearchbar;

  @NonNull
  public final LinearLayout searchNotFoundResultsBox;

  @NonNull
  public final TextView searchNotFoundResultsText;

  @NonNull
  public final RecyclerView searchRecyclerview;

  /**
   * Private; bind is its only caller and checks each argument for null first.
   */
  private FragmentSearchBinding(@NonNull RelativeLayout rootView, @NonNull View searchBackground,
      @NonNull JSSearchBar searchJssearchbar, @NonNull LinearLayout searchNotFoundResultsBox,
      @NonNull TextView searchNotFoundResultsText, @NonNull RecyclerView searchRecyclerview) {
    this.rootView = rootView;
    this.searchBackground = searchBackground;
    this.searchJssearchbar = searchJssearchbar;
    this.searchNotFoundResultsBox = searchNotFoundResultsBox;
    this.searchNotFoundResultsText = searchNotFoundResultsText;
    this.searchRecyclerview = searchRecyclerview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root gets no layout parameters from a container and is not attached, so
   * the caller adds getRoot() where it is needed.
   */
  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, not parent. Attaching happens
    // below, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root already added to parent stays attached.
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing view reports its own ID.
    int id;
    // Each break leaves the block before the return. The code after it runs only when a lookup
    // returned null, and id then holds that lookup's ID.
    missingId: {
      // Order decides what is reported. With search_background and search_recyclerview both
      // missing, the block exits at search_background, and only that ID appears in the message.
      id = R.id.search_background;
      View searchBackground = ViewBindings.findChildViewById(rootView, id);
      if (searchBackground == null) {
        break missingId;
      }

      id = R.id.search_jssearchbar;
      JSSearchBar searchJssearchbar = ViewBindings.findChildViewById(rootView, id);
      if (searchJssearchbar == null) {
        break missingId;
      }

      id = R.id.search_not_found_results_box;
      LinearLayout searchNotFoundResultsBox = ViewBindings.findChildViewById(rootView, id);
      if (searchNotFoundResultsBox == null) {
        break missingId;
      }

      id = R.id.search_not_found_results_text;
      TextView searchNotFoundResultsText = ViewBindings.findChildViewById(rootView, id);
      if (searchNotFoundResultsText == null) {
        break missingId;
      }

      id = R.id.search_recyclerview;
      RecyclerView searchRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (searchRecyclerview == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout, or it throws ClassCastException.
      return new FragmentSearchBinding((RelativeLayout) rootView, searchBackground,
          searchJssearchbar, searchNotFoundResultsBox, searchNotFoundResultsText,
          searchRecyclerview);
    }
    // The message ends with the full resource name, for example
    // "eu.midetec.android:id/search_recyclerview".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException, so callers wanting to handle it must
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
