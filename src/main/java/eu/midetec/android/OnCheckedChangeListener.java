/*
 * Reports a ToggleImageButton's new checked state to whoever listens.
 */
package eu.midetec.android;

public interface OnCheckedChangeListener {
    void onCheckedChanged(ToggleImageButton button, boolean isChecked);
}
