/*
 * Inflates each listed generated view binding under the app theme and requires a root from each.
 * Any layout that fails to inflate or bind fails the test by throwing.
 */
package eu.midetec.android.databinding;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import eu.midetec.android.R;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * The theme wrapper supplies AppTheme's attributes, which layouts that use theme attributes or
     * AppCompat widgets need in order to inflate.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** bind() throws for any view its layout lacks or holds with another type. */
    @Test
    public void everyBindingInflates() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each binding is inflated without a parent. The list is explicit, so a new layout is
        // covered only once it is added here.
        List<ViewBinding> bindings = Arrays.asList(
                ActivityMainBinding.inflate(inflater),
                BookmarkAddDialogBinding.inflate(inflater),
                BottomSheetBehaviorBinding.inflate(inflater),
                DialogAuthenticationBinding.inflate(inflater),
                DialogMapcorrectionsBinding.inflate(inflater),
                DialogPoiInfoBinding.inflate(inflater),
                DialogRouteAlongGeometryBinding.inflate(inflater),
                DialogSelectStyleBinding.inflate(inflater),
                DialogSubOffersBinding.inflate(inflater),
                FragmentAboutBinding.inflate(inflater),
                FragmentBookmarkmanagerBinding.inflate(inflater),
                FragmentGeometryBinding.inflate(inflater),
                FragmentOfflinemanagerBinding.inflate(inflater),
                FragmentRoutemanagerBinding.inflate(inflater),
                FragmentRoutemanagerRecyclerViewBinding.inflate(inflater),
                FragmentSearchBinding.inflate(inflater),
                FragmentSettingsBinding.inflate(inflater),
                FragmentSettingsMapDisplayBinding.inflate(inflater),
                FragmentSettingsSearchBinding.inflate(inflater),
                GeometryListItemBinding.inflate(inflater),
                IconInstructionListBinding.inflate(inflater),
                ItemcellLeftTextRightBinding.inflate(inflater),
                ItemcellLeftTextRightEditBinding.inflate(inflater),
                ItemcellMainmenuHeaderBinding.inflate(inflater),
                ItemcellOfflineBinding.inflate(inflater),
                ItemcellSettingsSectionBinding.inflate(inflater),
                ItemcellSidemenuBinding.inflate(inflater),
                ItemcellSubscriptionBinding.inflate(inflater),
                OfflineBannerNavigationBinding.inflate(inflater),
                OfflineBannerRouteBinding.inflate(inflater),
                PanelGeometryBinding.inflate(inflater),
                PopupWindowBinding.inflate(inflater),
                SearchEditTextBinding.inflate(inflater));
        for (ViewBinding binding : bindings) {
            // Reaching this loop already means every inflate succeeded; the check also rejects a
            // binding with no root.
            assertNotNull(binding.getRoot());
        }
    }
}
