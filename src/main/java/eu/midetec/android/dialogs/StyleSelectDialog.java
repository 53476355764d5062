/*
 * Shows a dialog for picking a map style from a radio group and for toggling overlays, overlay
 * subcategories and extra layers through checkboxes built at runtime. All checkboxes share
 * overlaysCheckboxGroup and are told apart only by their String tag. The tag scan in
 * getCheckboxesWithTag walks the children in layout order, so each state getter returns values in
 * the order the boxes were added. The caller fills the dialog with setItems, setOverlays and
 * setExtraLayers, and hears changes through StyleDialogListener. Apart from the style id, the
 * callbacks pass no state, so checkbox states are read back with the getters.
 */
package eu.midetec.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.Mapbox;

import eu.midetec.android.R;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.styles.JSExtraLayer;
import eu.midetec.engine.styles.JSOverlayCategory;
import eu.midetec.engine.styles.JSOverlayStyle;
import eu.midetec.engine.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StyleSelectDialog extends Dialog {

    /**
     * May be null, and every callback checks it before calling out, so a dialog with no listener
     * still ticks and unticks boxes.
     */
    private StyleDialogListener listener;

    /**
     * Id of the last accepted style button, which is also its index in the list passed to
     * setItems. It is used to put the check back when an unavailable style is tapped.
     */
    private int selectedStyleId;
    private RadioGroup radioGroup;


    /**
     * Tags on the generated checkboxes. A subcategory box carries the prefix plus its overlay's
     * name, so an overlay named "parks" gives "subcategory_parks".
     */
    private final String CHECKBOX_OVERLAY = "overlay";
    private final String CHECKBOX_TRAILS_OVERVIEW = "trails_all";
    private final String CHECKBOX_TRAIL = "trail";
    private final String CHECKBOX_SUBCATEGORY_PREFIX = "subcategory_";
    /**
     * Holds every generated checkbox. The tag scans skip children that are not tagged CheckBoxes.
     */
    private LinearLayout overlaysCheckboxGroup;

    public StyleSelectDialog(Context context) {
        // The app's dialog theme gives the width of its other dialogs.
        super(context, R.style.JSDialog);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_style);

        TextView titleText = findViewById(R.id.text_title);
        radioGroup = findViewById(R.id.radiogroup_styles);
        Button cancelButton = findViewById(R.id.button_cancel);
        overlaysCheckboxGroup = findViewById(R.id.checkboxes_overlays);
        TextView noConnectionWarningTextView = findViewById(R.id.no_connection_warning);

        // Connectivity is checked once, here, so the warning does not change while the dialog
        // stays open.
        if (Mapbox.isConnected()) {
            noConnectionWarningTextView.setVisibility(View.GONE);
        } else {
            noConnectionWarningTextView.setVisibility(View.VISIBLE);
            noConnectionWarningTextView.setText(JSLocalizer.L("style_connectionWarningDialog"));
        }
        titleText.setText(JSLocalizer.L("style_titleDialog"));

        // Unavailable styles are listed but not activated. Checking one puts the check back on the
        // last accepted button, which re-enters this listener with that id and reports it to
        // onItemChecked again.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (radioGroup.findViewById(checkedId).isActivated()) {
                boolean selected = ((RadioButton)group.findViewById(checkedId)).isChecked();
                selectedStyleId = checkedId;
                if (selected && listener != null)
                    listener.onItemChecked(checkedId);
            } else {
                // style not available, restore the previous selection
                RadioButton previous = (RadioButton)radioGroup.findViewById(selectedStyleId);
                // Null when selectedStyleId has no button, for example when the selected style was
                // hidden, so the tapped button is simply unchecked.
                if (previous != null)
                    previous.setChecked(true);
                else
                    ((RadioButton)group.findViewById(checkedId)).setChecked(false);

            }

        });
        cancelButton.setText(JSLocalizer.L("style_cancelDialog"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    public void setListener(StyleDialogListener listener) {
        this.listener = listener;
    }


    /**
     *
     * @param item - list of styles
     * @param selected - selected style id
     * @param activated - whether each style is available
     * @param visible - whether each style is listed
     */
    public void setItems(List<String> item, int selected, boolean[] activated, boolean[] visible) {
        // The item, activated and visible arguments are indexed together, so both arrays need at
        // least item.size() entries. Calling this again replaces every button.
        Context context = getContext();

        radioGroup.removeAllViews();
        selectedStyleId = selected;

        for (int i = 0; i < item.size(); i++) {
            if (visible[i]) {
                RadioButton radioButton = new RadioButton(context);
                radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int size1 = ContextUtils.calculatePixelsForDP(context, 10);
                int size2 = ContextUtils.calculatePixelsForDP(context, 8);
                // Ids are list indexes, and hidden styles get no button, so ids can have gaps:
                // with visible {true, false, true} the buttons get ids 0 and 2.
                radioButton.setId(i);
                // The right padding is twice the left. At a density of 2, 10dp gives 20px, so the
                // padding is 20, 16, 40, 16.
                radioButton.setPadding(size1, size2, 2*size1, size2);
                radioButton.setText(item.get(i));
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                radioButton.setTextColor(ContextCompat.getColor(context, activated[i] ? R.color.jsBlue : R.color.jsLightGray));
                // The activated flag, not enabled, marks availability. The buttons stay checkable,
                // and the group listener does the refusing.
                radioButton.setActivated(activated[i]);

                radioGroup.addView(radioButton);
                // The button is already in the group here, so checking it goes through the group's
                // change listener, and an activated selection is reported to onItemChecked.
                if (i == selected)
                    radioButton.setChecked(true);
            }
        }
    }


    /**
     * Returns one entry per subcategory box of the named overlay, in the order
     * setOverlaySubcategories added them. The array is empty when that overlay has no boxes.
     */
    public boolean[] getOverlaySubcategoryCheckboxState(String category) {
        if (overlaysCheckboxGroup != null) {
            List<CheckBox> checkBoxes = getCheckboxesWithTag(CHECKBOX_SUBCATEGORY_PREFIX + category);
            boolean[] ar = new boolean[checkBoxes.size()];
            for (int i = 0; i < checkBoxes.size(); i++) {
                ar[i] = checkBoxes.get(i).isChecked();
            }
            return ar;
        } else {
            Timber.e("overlaysCheckboxGroup is null");
            return new boolean[0];
        }
    }

    /**
     * Returns checkboxes state of overlays listed in dialog
     * @return array where i member indicates if i overlay is enabled
     */
    public boolean[] getOverlayCheckboxState() {
        if (overlaysCheckboxGroup != null) {
            // The length counts only the overlays setOverlays listed. Overlays dropped by
            // skipOverlay have no entry, so an index can differ from the list passed in.
            List<CheckBox> checkBoxes = getCheckboxesWithTag(CHECKBOX_OVERLAY);
            boolean[] ar = new boolean[checkBoxes.size()];

            for (int i = 0; i < checkBoxes.size(); i++) {
                ar[i] = checkBoxes.get(i).isChecked();
            }

            return ar;
        } else {
            Timber.e("overlaysCheckboxGroup is null");
            return new boolean[0];
        }
    }

    /**
     * Returns checkboxes state, if all extra layers should be visible
     * @return boolean checkbox state
     */
    public boolean getExtraLayerCategoryCheckboxState() {
        // False until setExtraLayers has built the box. Each call of setExtraLayers replaces it,
        // so at most one exists.
        List<CheckBox> checkBoxes = getCheckboxesWithTag(CHECKBOX_TRAILS_OVERVIEW);
        if (checkBoxes.size() < 1)
            return false;

        return checkBoxes.get(0).isChecked();
    }

    /**
     * Returns checkboxes state of extra layers listed in dialog
     * @return array where i member indicates if i extra layer is enabled
     */
    public boolean[] getExtraLayerCheckboxState() {
        // Layers dropped by skipExtraLayer have no box. For layers [a, b, c] with b skipped, the
        // result has two entries, for a and c.
        if (overlaysCheckboxGroup != null) {
            List<CheckBox> checkBoxes = getCheckboxesWithTag(CHECKBOX_TRAIL);
            boolean[] ar = new boolean[checkBoxes.size()];
            for (int i = 0; i < checkBoxes.size(); i++) {
                ar[i] = checkBoxes.get(i).isChecked();
            }
            return ar;
        } else {
            Timber.e("overlaysCheckboxGroup is null");
            return new boolean[0];
        }
    }

    /**
     * Set subcategory checkboxes of overlay
     *
     */
    public void setOverlaySubcategories(JSOverlayStyle overlay) {

        Context context = getContext();
        // Subcategory boxes are found again later only through this tag, so the overlay name must
        // match what setOverlaySubcategoryListVisibility and getOverlaySubcategoryCheckboxState
        // are given.
        String tagName = CHECKBOX_SUBCATEGORY_PREFIX + overlay.name;

        // Removing this overlay's existing boxes first lets repeated calls replace them rather
        // than add duplicates.
        List<CheckBox> existingCheckboxes = getCheckboxesWithTag(tagName);
        for (int i = 0; i < existingCheckboxes.size(); i++) {
            overlaysCheckboxGroup.removeView(existingCheckboxes.get(i));
        }

        for (int i = 0; i < overlay.getSubcategories().size(); i++) {
            JSOverlayCategory oc = overlay.getSubcategories().get(i);
            CheckBox checkBox = new CheckBox(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int size = ContextUtils.calculatePixelsForDP(context, 10);
            // The left margin of three times the base indents the box under its overlay. size / 4
            // is integer division, so 20px gives 5px top and bottom.
            params.setMargins(size * 3, size / 4, size, size / 4);
            checkBox.setPadding(size, 0, size, 0);
            checkBox.setLayoutParams(params);
            checkBox.setTag(tagName);
            checkBox.setText(JSLocalizer.L(overlay.name + "_" + oc.getName()));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // The state is set before the listener is attached, so building the list reports no
            // change.
            checkBox.setChecked(oc.visible);
            checkBox.setTextColor(ContextCompat.getColor(context, R.color.jsText));

            // Subcategories start hidden unless their overlay is selected, and the overlay
            // checkbox listener toggles them later.
            if (overlay.getSelected())
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.GONE);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (listener != null)
                    listener.onOverlayCategoryChanged();
            });

            // The box is appended at the end of the group. It sits under its overlay only when
            // this runs straight after that overlay's box is added, as setOverlays does.
            overlaysCheckboxGroup.addView(checkBox);
        }
    }

    /**
     * The result is grouped by tag in the order of the tags array, not in layout order.
     */
    private List<CheckBox> getCheckboxesWithTags(String[] tags) {
        ArrayList<CheckBox> items = new ArrayList<>();
        for (String t : tags) {
            items.addAll(getCheckboxesWithTag(t));
        }
        return items;
    }

    /**
     * Matches tags exactly and casts them to String, which holds for every tag set in this class.
     */
    private List<CheckBox> getCheckboxesWithTag(String tag) {
        List<CheckBox> items = new ArrayList<>();

        for (int i = 0; i < overlaysCheckboxGroup.getChildCount(); i++) {
            View child = overlaysCheckboxGroup.getChildAt(i);
            if (child instanceof CheckBox) {
                CheckBox childBox = (CheckBox)child;
                if (childBox.getTag() != null && ((String)childBox.getTag()).equals(tag))
                        items.add(childBox);
            }
        }
        return items;
    }


    /**
     * Changes only visibility. A hidden box keeps its checked state and still counts in the state
     * getters.
     */
    public void setOverlaySubcategoryListVisibility(String category, boolean visible) {
        List<CheckBox> checkboxes = getCheckboxesWithTag(CHECKBOX_SUBCATEGORY_PREFIX + category);
        for (int i=0; i<checkboxes.size(); i++) {
            if (visible) {
                checkboxes.get(i).setVisibility(View.VISIBLE);
            } else {
                checkboxes.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Changes only visibility. Hidden layer boxes keep their checked state for
     * getExtraLayerCheckboxState.
     */
    public void setExtraLayersListVisibility(boolean visible) {
        List<CheckBox> checkboxes = getCheckboxesWithTag(CHECKBOX_TRAIL);
        for (int i=0; i<checkboxes.size(); i++) {
            if (visible) {
                checkboxes.get(i).setVisibility(View.VISIBLE);
            } else {
                checkboxes.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set checkboxes list with overlays of current style
     *
     */
    public void setOverlays(ArrayList<JSOverlayStyle> overlaysList) {
        Context context = getContext();
        List<CheckBox> existingCheckboxes = getCheckboxesWithTag(CHECKBOX_OVERLAY);
        for (int i = 0; i < existingCheckboxes.size(); i++) {
            overlaysCheckboxGroup.removeView(existingCheckboxes.get(i));
        }
        // Walks backwards because removeViewAt shifts later children down. This drops the
        // subcategory views of every overlay, since they are rebuilt below.
        for (int i = overlaysCheckboxGroup.getChildCount() - 1; i >= 0; i--) {
            Object tag = overlaysCheckboxGroup.getChildAt(i).getTag();
            if (tag instanceof String && ((String) tag).startsWith(CHECKBOX_SUBCATEGORY_PREFIX))
                overlaysCheckboxGroup.removeViewAt(i);
        }

        for (JSOverlayStyle ol : overlaysList) {
            if (skipOverlay(ol))
                continue;

            CheckBox checkBox = new CheckBox(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int size = ContextUtils.calculatePixelsForDP(context, 10);
            int size2 = ContextUtils.calculatePixelsForDP(context, 4);
            params.setMargins(size, size2, size, size2);
            checkBox.setPadding(size, 0, size, 0);
            checkBox.setLayoutParams(params);
            checkBox.setText(JSLocalizer.L(ol.name));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            checkBox.setTag(CHECKBOX_OVERLAY);
            checkBox.setChecked(ol.getSelected());
            checkBox.setActivated(!ol.isPaidVersion());

            // Attached after setChecked, so building the list does not report a change. The
            // listener selects the overlay: a refused one (paid, without premium) is unticked
            // again, and the overlay's subcategories show while it is selected.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (listener != null) {
                    listener.onOverlayChanged();
                    // This relies on onOverlayChanged having updated ol.getSelected() before it
                    // returns. With no listener, nothing is reverted and the subcategory
                    // visibility is left as it is.
                    if (isChecked && !ol.getSelected())
                        buttonView.setChecked(false);
                    setOverlaySubcategoryListVisibility(ol.name, ol.getSelected());
                }
            });

            overlaysCheckboxGroup.addView(checkBox);
            // Called right after the overlay's own box is added, so its subcategories follow it
            // directly in the layout.
            if (ol.hasSubcategories()) {
                setOverlaySubcategories(ol);
            }
        }
    }

    /**
     * When the user type manager reports isDpd, only overlays with isDpdVersion are listed.
     * Otherwise every overlay is listed.
     */
    public boolean skipOverlay(JSOverlayStyle ol) {
        if (JSBMUserTypeManager.sharedInstance().isDpd()) {
            return !ol.isDpdVersion();
        }

        return false;
    }

    /**
     * Set checkboxes list with trails of current style
     *
     */
    public void setExtraLayers(ArrayList<JSExtraLayer> extraLayerList, boolean[] checkList, boolean allLayers) {
        // checkList is indexed like extraLayerList, skipped layers included, so it needs at least
        // extraLayerList.size() entries.
        Context context = getContext();

        // remove old layer checkboxes
        List<CheckBox> existingCheckboxes = getCheckboxesWithTags(new String[] {CHECKBOX_TRAIL, CHECKBOX_TRAILS_OVERVIEW});
        for (int i = 0; i < existingCheckboxes.size(); i++) {
            overlaysCheckboxGroup.removeView(existingCheckboxes.get(i));
        }


        CheckBox allLayersCheckbox = new CheckBox(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int size = ContextUtils.calculatePixelsForDP(context, 10);
        int size2 = size / 4;
        params.setMargins(size, size2, size, size2);
        allLayersCheckbox.setPadding(size, 0, size, 0);
        allLayersCheckbox.setLayoutParams(params);
        allLayersCheckbox.setText(JSLocalizer.L("overlay_trails"));
        allLayersCheckbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        allLayersCheckbox.setTag(CHECKBOX_TRAILS_OVERVIEW);
        // The state is set before the listener, so building the summary box reports no change.
        allLayersCheckbox.setChecked(allLayers);

        allLayersCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null)
                listener.onExtraLayerChanged();
        });
        overlaysCheckboxGroup.addView(allLayersCheckbox);

        for (int i = 0; i < (int)extraLayerList.size(); i++) {
            if (skipExtraLayer(extraLayerList.get(i)))
                continue;

            CheckBox checkBox = new CheckBox(context);

            int size3 = ContextUtils.calculatePixelsForDP(context, 10);
            int size4 = size3 / 4;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(size3 * 3, size4, size3, size4);
            checkBox.setPadding(size3,0,size3,0);
            checkBox.setLayoutParams(params);
            checkBox.setTag(CHECKBOX_TRAIL);
            checkBox.setText(JSLocalizer.L("style_extralayer_" + extraLayerList.get(i).getName()));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            // Visibility comes from allLayers only at build time. Later taps on the summary box
            // change nothing here, and the caller uses setExtraLayersListVisibility for that.
            if (allLayers)
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.GONE);

            // Paid layers are marked not activated, but nothing in this class stops them from
            // being checked.
            checkBox.setActivated(!extraLayerList.get(i).isPaidVersion());
            checkBox.setTextColor(ContextCompat.getColor(context, R.color.jsText));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (listener != null)
                    listener.onExtraLayerChanged();
            });
            overlaysCheckboxGroup.addView(checkBox);
            // Unlike the other boxes, the state is set after the listener is attached, so every
            // layer that starts checked fires onExtraLayerChanged while the list is built.
            checkBox.setChecked(checkList[i]);
        }
    }

    /**
     * When isDpd is true, layers with isDpdVersion are hidden, which is the reverse of the overlay
     * rule in skipOverlay.
     */
    public boolean skipExtraLayer(JSExtraLayer eLayer) {
        if (JSBMUserTypeManager.sharedInstance().isDpd()) {
            return eLayer.isDpdVersion();
        }

        return false;
    }


    /**
     * Only onItemChecked carries data, the style index. The other callbacks mean that state should
     * be read back with the getters.
     */
    public interface StyleDialogListener {
        void onItemChecked(int checkedId);
        void onOverlayChanged();
        void onOverlayCategoryChanged();
        void onExtraLayerChanged();
    }

    /**
     * The first state set a view matches picks the colour, so a disabled box is background gray
     * whether or not it is checked. When isPaid is false, every state is gray.
     */
    public ColorStateList getCheckBoxStyle(Context context, boolean isPaid) {
        if (isPaid) {
            return new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, // Disabled
                            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // Enabled and not checked
                            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}   // Enabled and checked
                    },
                    new int[]{
                            ContextCompat.getColor(context, R.color.jsBackgroundGray),
                            ContextCompat.getColor(context, R.color.jsMenuItemTitle),
                            ContextCompat.getColor(context, R.color.jsBlue)
                    }
            );
        } else {
            return new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, // Disabled
                            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // Enabled and not checked
                            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}   // Enabled and checked
                    },
                    new int[]{
                            ContextCompat.getColor(context, R.color.jsBackgroundGray),
                            ContextCompat.getColor(context, R.color.jsBackgroundGray),
                            ContextCompat.getColor(context, R.color.jsBackgroundGray)
                    }
            );
        }
    }

    /**
     * Only the enabled state is distinguished. When isPaid is true, enabled buttons are blue and
     * disabled ones gray; when it is false, all are gray.
     */
    public ColorStateList getRadioButtonStyle(Context context, boolean isPaid) {
                if (isPaid) {
            return new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, // Disabled
                            new int[]{android.R.attr.state_enabled}   // Enabled
                    },
                    new int[]{
                            ContextCompat.getColor(context, R.color.jsBackgroundGray),
                            ContextCompat.getColor(context, R.color.jsBlue)
                    }
            );
        } else {
            return new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, // Disabled
                            new int[]{android.R.attr.state_enabled}   // Enabled
                    },
                    new int[]{
                            ContextCompat.getColor(context, R.color.jsBackgroundGray),
                            ContextCompat.getColor(context, R.color.jsBackgroundGray)
                    }
            );
        }
    }



}
