/*
 * Gives typed access to six child views of the fragment_settings layout, among them a RecyclerView
 * and two TextViews. inflate turns the layout into a view tree and hands its root to bind. bind
 * looks up each child by ID in a fixed order and returns a binding only if all six are present.
 * Otherwise it throws with the name of the first missing ID. The binding only holds references and
 * adds no behavior to the views.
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

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Uses the same R.id.action_back constant as the route manager binding, but each binding
   * searches only inside its own root.
   */
  @NonNull
  public final TextView actionBack;

  @NonNull
  public final LinearLayout layoutBack;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final LinearLayout layoutBottombarFloor1;

  @NonNull
  public final RecyclerView settingsRecyclerView;

  @NonNull
  public final TextView textTitle;

  private FragmentSettingsBinding(@NonNull RelativeLayout rootView, @NonNull TextView actionBack,
      @NonNull LinearLayout layoutBack, @NonNull LinearLayout layoutBottombar,
      @NonNull LinearLayout layoutBottombarFloor1, @NonNull RecyclerView settingsRecyclerView,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.layoutBack = layoutBack;
    this.layoutBottombar = layoutBottombar;
    this.layoutBottombarFloor1 = layoutBottombarFloor1;
    this.settingsRecyclerView = settingsRecyclerView;
    this.textTitle = textTitle;
  }

  /**
   * Narrows the return type to RelativeLayout and returns the view given to bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the caller must place getRoot() in a
   * container.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind expects. A non-null
    // parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root that was attached above stays in parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing view reports its own ID.
    int id;
    // A break skips the return below, so the throw after the block runs only when a lookup found
    // nothing.
    missingId: {
      // Lookups run in field order, and only the first missing one is reported. With action_back
      // and text_title both absent, the message names action_back.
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

      id = R.id.layout_bottombar_floor1;
      LinearLayout layoutBottombarFloor1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottombarFloor1 == null) {
        break missingId;
      }

      id = R.id.settings_recycler_view;
      RecyclerView settingsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecyclerView == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout, or it throws ClassCastException
      // after all lookups succeed.
      return new FragmentSettingsBinding((RelativeLayout) rootView, actionBack, layoutBack,
          layoutBottombar, layoutBottombarFloor1, settingsRecyclerView, textTitle);
    }
    // Reports the full resource name, for example "eu.midetec.android:id/text_title" when the
    // title view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported as a NullPointerException, so code that handles a missing view must
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
