/*
 * Binds the single text view of the offline_banner_route layout, under a FrameLayout root, to a
 * typed field. inflate builds the tree and bind finds offline_banner_text. If that view is
 * missing, bind throws a NullPointerException naming it, so a returned binding always holds a
 * non-null view.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.midetec.android.R;

/**
 * Same shape as the navigation banner binding, but tied to a different layout resource.
 */
public final class OfflineBannerRouteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView offlineBannerText;

  private OfflineBannerRouteBinding(@NonNull FrameLayout rootView,
      @NonNull TextView offlineBannerText) {
    this.rootView = rootView;
    this.offlineBannerText = offlineBannerText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OfflineBannerRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OfflineBannerRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the banner root that bind expects. Attaching
    // happens only afterward, on request.
    View root = inflater.inflate(R.layout.offline_banner_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OfflineBannerRouteBinding bind(@NonNull View rootView) {
    // Reports the resource name of the child view if it is missing.
    int id;
    // If the lookup returns null, control leaves the block with id holding offline_banner_text's
    // id.
    missingId: {
      id = R.id.offline_banner_text;
      TextView offlineBannerText = ViewBindings.findChildViewById(rootView, id);
      if (offlineBannerText == null) {
        break missingId;
      }

      // Reached only when the text view was found. The root must be a FrameLayout or the cast
      // throws.
      return new OfflineBannerRouteBinding((FrameLayout) rootView, offlineBannerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
