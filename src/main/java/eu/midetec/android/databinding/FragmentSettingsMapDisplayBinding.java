/*
 * Binds the views of the fragment_settings_map_display layout to typed fields, so a settings
 * screen can reach its back control, title, dark-mode and zoom-button radio buttons and groups,
 * and map-rotation switch without doing its own lookups. Either inflate overload builds the view
 * tree and passes its root to bind. bind looks up all nineteen child views by id and calls the
 * private constructor only after every one is found. An instance therefore exists only when each
 * field refers to a view in that tree. A missing view ends the lookup with an exception instead.
 */
package eu.midetec.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import eu.midetec.android.R;

/**
 * Holds one view tree. The fields are set once and the class keeps no other state, so binding a
 * different tree needs another bind call.
 */
public final class FragmentSettingsMapDisplayBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot. bind casts it, so the
   * layout's top element must be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView actionBack;

  @NonNull
  public final LinearLayout actionSettingsContent;

  @NonNull
  public final TextView darkMode;

  @NonNull
  public final RadioButton darkModeSettingsNight;

  @NonNull
  public final RadioButton darkModeSettingsOff;

  @NonNull
  public final RadioButton darkModeSettingsOn;

  @NonNull
  public final RadioGroup darkModeSettingsRadioGroup;

  @NonNull
  public final RadioButton darkModeSettingsSystem;

  @NonNull
  public final LinearLayout layoutBack;

  @NonNull
  public final LinearLayout layoutBottombar;

  @NonNull
  public final LinearLayout layoutBottombarFloor1;

  @NonNull
  public final SwitchMaterial mapRotationSwitch;

  @NonNull
  public final TextView mapRotationSwitchLabel;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final RadioButton zoomButtonSettingsNavigation;

  @NonNull
  public final RadioButton zoomButtonSettingsOff;

  @NonNull
  public final RadioButton zoomButtonSettingsOn;

  @NonNull
  public final RadioGroup zoomButtonSettingsRadioGroup;

  @NonNull
  public final TextView zoomButtons;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already passed
   * its null check there. The constructor only stores the references.
   */
  private FragmentSettingsMapDisplayBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView actionBack, @NonNull LinearLayout actionSettingsContent,
      @NonNull TextView darkMode, @NonNull RadioButton darkModeSettingsNight,
      @NonNull RadioButton darkModeSettingsOff, @NonNull RadioButton darkModeSettingsOn,
      @NonNull RadioGroup darkModeSettingsRadioGroup, @NonNull RadioButton darkModeSettingsSystem,
      @NonNull LinearLayout layoutBack, @NonNull LinearLayout layoutBottombar,
      @NonNull LinearLayout layoutBottombarFloor1, @NonNull SwitchMaterial mapRotationSwitch,
      @NonNull TextView mapRotationSwitchLabel, @NonNull TextView textTitle,
      @NonNull RadioButton zoomButtonSettingsNavigation,
      @NonNull RadioButton zoomButtonSettingsOff, @NonNull RadioButton zoomButtonSettingsOn,
      @NonNull RadioGroup zoomButtonSettingsRadioGroup, @NonNull TextView zoomButtons) {
    this.rootView = rootView;
    this.actionBack = actionBack;
    this.actionSettingsContent = actionSettingsContent;
    this.darkMode = darkMode;
    this.darkModeSettingsNight = darkModeSettingsNight;
    this.darkModeSettingsOff = darkModeSettingsOff;
    this.darkModeSettingsOn = darkModeSettingsOn;
    this.darkModeSettingsRadioGroup = darkModeSettingsRadioGroup;
    this.darkModeSettingsSystem = darkModeSettingsSystem;
    this.layoutBack = layoutBack;
    this.layoutBottombar = layoutBottombar;
    this.layoutBottombarFloor1 = layoutBottombarFloor1;
    this.mapRotationSwitch = mapRotationSwitch;
    this.mapRotationSwitchLabel = mapRotationSwitchLabel;
    this.textTitle = textTitle;
    this.zoomButtonSettingsNavigation = zoomButtonSettingsNavigation;
    this.zoomButtonSettingsOff = zoomButtonSettingsOff;
    this.zoomButtonSettingsOn = zoomButtonSettingsOn;
    this.zoomButtonSettingsRadioGroup = zoomButtonSettingsRadioGroup;
    this.zoomButtons = zoomButtons;
  }

  /**
   * Declares RelativeLayout instead of View as the return type, so callers get the concrete root
   * type without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent. The root is not attached, and without a parent LayoutInflater does
   * not turn the root's own layout_width and layout_height attributes into LayoutParams.
   */
  @NonNull
  public static FragmentSettingsMapDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsMapDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand below. This way the parent still supplies the root's
    // LayoutParams, and bind receives the layout's own root rather than the parent that inflate
    // returns when it attaches.
    View root = inflater.inflate(R.layout.fragment_settings_map_display, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsMapDisplayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Each step stores its id before searching, so a break leaves id naming the view that was not
    // found. The lookups run in a fixed order, so when several views are missing only the first is
    // reported. Control reaches the code after the block only through a break, because the block
    // ends in a return.
    missingId: {
      id = R.id.action_back;
      // findChildViewById searches the views below rootView and returns null, not an exception,
      // when no view carries this id.
      TextView actionBack = ViewBindings.findChildViewById(rootView, id);
      if (actionBack == null) {
        break missingId;
      }

      id = R.id.action_settings_content;
      LinearLayout actionSettingsContent = ViewBindings.findChildViewById(rootView, id);
      if (actionSettingsContent == null) {
        break missingId;
      }

      id = R.id.dark_mode;
      TextView darkMode = ViewBindings.findChildViewById(rootView, id);
      if (darkMode == null) {
        break missingId;
      }

      id = R.id.dark_mode_settings_night;
      RadioButton darkModeSettingsNight = ViewBindings.findChildViewById(rootView, id);
      if (darkModeSettingsNight == null) {
        break missingId;
      }

      id = R.id.dark_mode_settings_off;
      RadioButton darkModeSettingsOff = ViewBindings.findChildViewById(rootView, id);
      if (darkModeSettingsOff == null) {
        break missingId;
      }

      id = R.id.dark_mode_settings_on;
      RadioButton darkModeSettingsOn = ViewBindings.findChildViewById(rootView, id);
      if (darkModeSettingsOn == null) {
        break missingId;
      }

      id = R.id.dark_mode_settings_radio_group;
      RadioGroup darkModeSettingsRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (darkModeSettingsRadioGroup == null) {
        break missingId;
      }

      id = R.id.dark_mode_settings_system;
      RadioButton darkModeSettingsSystem = ViewBindings.findChildViewById(rootView, id);
      if (darkModeSettingsSystem == null) {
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

      // The lookup result is cast to the declared type when it is assigned. A view with this id
      // but of another class throws ClassCastException here instead of taking the missing-id path.
      id = R.id.map_rotation_switch;
      SwitchMaterial mapRotationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (mapRotationSwitch == null) {
        break missingId;
      }

      id = R.id.map_rotation_switch_label;
      TextView mapRotationSwitchLabel = ViewBindings.findChildViewById(rootView, id);
      if (mapRotationSwitchLabel == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.zoom_button_settings_navigation;
      RadioButton zoomButtonSettingsNavigation = ViewBindings.findChildViewById(rootView, id);
      if (zoomButtonSettingsNavigation == null) {
        break missingId;
      }

      id = R.id.zoom_button_settings_off;
      RadioButton zoomButtonSettingsOff = ViewBindings.findChildViewById(rootView, id);
      if (zoomButtonSettingsOff == null) {
        break missingId;
      }

      id = R.id.zoom_button_settings_on;
      RadioButton zoomButtonSettingsOn = ViewBindings.findChildViewById(rootView, id);
      if (zoomButtonSettingsOn == null) {
        break missingId;
      }

      id = R.id.zoom_button_settings_radio_group;
      RadioGroup zoomButtonSettingsRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (zoomButtonSettingsRadioGroup == null) {
        break missingId;
      }

      id = R.id.zoom_buttons;
      TextView zoomButtons = ViewBindings.findChildViewById(rootView, id);
      if (zoomButtons == null) {
        break missingId;
      }

      // Even when all nineteen children were found, this cast throws ClassCastException if the
      // layout's top element is not a RelativeLayout.
      return new FragmentSettingsMapDisplayBinding((RelativeLayout) rootView, actionBack,
          actionSettingsContent, darkMode, darkModeSettingsNight, darkModeSettingsOff,
          darkModeSettingsOn, darkModeSettingsRadioGroup, darkModeSettingsSystem, layoutBack,
          layoutBottombar, layoutBottombarFloor1, mapRotationSwitch, mapRotationSwitchLabel,
          textTitle, zoomButtonSettingsNavigation, zoomButtonSettingsOff, zoomButtonSettingsOn,
          zoomButtonSettingsRadioGroup, zoomButtons);
    }
    // Example: if the layout lacked text_title, the first thirteen lookups succeed, the fourteenth
    // fails, and id is left at R.id.text_title. getResourceName then gives the full
    // package:id/entry name ending in id/text_title.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException whose message is the fixed prefix followed by
    // that resource name. bind never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
