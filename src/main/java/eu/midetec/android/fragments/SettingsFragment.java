/*
 * Shows a settings screen as a list of section rows in a RecyclerView. onCreateView builds three
 * parallel arrays (localization keys, premium-only flags, section fragments) and wraps each
 * section into a button whose click either asks for a subscription or shows that section's
 * fragment through JSFragmentManager. onLanguageChanged re-reads the localized strings into the
 * header and buttons and redraws the rows. It uses binding and settingsSectionButtons, so it
 * depends on onCreateView having inflated the view and built the buttons first.
 */
package eu.midetec.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.midetec.android.MainActivity;
import eu.midetec.android.databinding.FragmentSettingsBinding;
import eu.midetec.android.databinding.ItemcellSettingsSectionBinding;
import eu.midetec.android.fragments.settingssections.SettingsSectionMapAndDisplay;
import eu.midetec.android.fragments.settingssections.SettingsSectionSearch;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.localization.JSLocalizer;

import java.util.ArrayList;

public class SettingsFragment extends JSFragment {

    /**
     * Pairs a row's displayed text with its click action; title is mutable so onLanguageChanged
     * can relocalize it in place without rebuilding the listeners.
     */
    private static class SettingsSectionButton {

        public String title;
        public View.OnClickListener onClickListener;

        public SettingsSectionButton(String title, View.OnClickListener onClickListener) {
            this.title = title;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Index i of the fragments, titles and premium flags describes the same section, so all three
     * must keep the same length and order.
     */
    private ArrayList<JSFragment> settingsSectionFragments;
    private String[] settingsSectionTitles;
    private boolean[] settingsSectionPremiumOnly;
    private ArrayList<SettingsSectionButton> settingsSectionButtons;

    /**
     * Draws one row per entry of the outer settingsSectionButtons list, read live at bind time, so
     * that list must be filled before the RecyclerView lays out.
     */
    public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ItemViewHolder> {

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ItemcellSettingsSectionBinding binding;

            public ItemViewHolder(ItemcellSettingsSectionBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        public SettingsAdapter() {
        }

        @NonNull
        @Override
        public SettingsAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemcellSettingsSectionBinding binding = ItemcellSettingsSectionBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new ItemViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull SettingsAdapter.ItemViewHolder holder, int index) {
            // The adapter position maps directly to the button index, which is also the section
            // index.
            SettingsSectionButton sectionButton = settingsSectionButtons.get(index);
            holder.binding.settingsItemTitle.setText(sectionButton.title);
            holder.itemView.setOnClickListener(sectionButton.onClickListener);
            // Set on every bind because holders are recycled, so a reused holder never keeps an
            // old visibility state.
            holder.binding.settingsItemDivider.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return settingsSectionButtons.size();
        }
    }

    private FragmentSettingsBinding binding;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.settingsSectionTitles = new String[] { "settings_map_and_display", "settings_search" };
        // Section 0 (map and display) opens for everyone; section 1 (search) requires premium.
        this.settingsSectionPremiumOnly = new boolean[]{ false, true };

        this.settingsSectionFragments = new ArrayList<>();
        this.settingsSectionFragments.add(new SettingsSectionMapAndDisplay());        // Section 1
        this.settingsSectionFragments.add(new SettingsSectionSearch());                // Section 2

        // Without an attached activity, no view is inflated and the buttons are never built.
        FragmentActivity context = getActivity();
        if (context == null) {
            return null;
        }

        // Inflate view
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        RelativeLayout v = binding.getRoot();

        // Set layout manager
        binding.settingsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Set the adapter
        SettingsFragment.SettingsAdapter settingsAdapter = new SettingsFragment.SettingsAdapter();
        binding.settingsRecyclerView.setAdapter(settingsAdapter);

        // Actions
        binding.actionBack.setOnClickListener((View view) -> {
            // The back stack is popped before the fragment's own onBackPressed hook runs.
            context.getSupportFragmentManager().popBackStack();
            onBackPressed();
        });

        // Buttons
        settingsSectionButtons = new ArrayList<>();
        for (int i = 0; i < settingsSectionTitles.length; i++) {
            // Copied so the click lambda captures this section's index rather than the changing
            // loop variable.
            int finalIndex = i;
            settingsSectionButtons.add(new SettingsFragment.SettingsSectionButton(JSLocalizer.L(settingsSectionTitles[i]), view -> {
                // Example: tapping row 1 as a non-premium user requests a subscription instead;
                // row 0 always opens its fragment.
                if (settingsSectionPremiumOnly[finalIndex] && !JSBMUserTypeManager.sharedInstance().isPremium()) {
                    ((MainActivity) getActivity()).action_requestSubscription();
                } else {
                    // Each tap shows the same fragment instance created in this onCreateView call.
                    JSFragmentManager.sharedInstance().showFragment(settingsSectionFragments.get(finalIndex), "settings_section", 1, true);
                }
            }));
        }

        // Runs once here so the header and row titles match the current language before the view
        // is returned.
        onLanguageChanged(JSLocalizer.sharedInstance().getCurrentLanguage());

        return v;
    }

    @Override
    public void init(boolean isHost, boolean followCurrentLocation, boolean removeSafeInsets) {
        super.init(isHost, followCurrentLocation, removeSafeInsets);
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language) {
        binding.actionBack.setText(JSLocalizer.L("bookmarkmanager_back"));
        binding.textTitle.setText(JSLocalizer.L("settings"));

        for (int i = 0; i < settingsSectionTitles.length; i++) {
            settingsSectionButtons.get(i).title = JSLocalizer.L(settingsSectionTitles[i]);
        }

        if (binding.settingsRecyclerView.getAdapter() != null) {
            binding.settingsRecyclerView.getAdapter().notifyItemRangeChanged(0, settingsSectionButtons.size());
        }
    }
}
