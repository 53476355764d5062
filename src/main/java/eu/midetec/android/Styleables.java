package eu.midetec.android;

// The styleable attribute sets that the views of this package read: index 0 the unchecked, 1 the checked drawable
public class Styleables {
    public static final int[] ToggleImageButton = R.styleable.ToggleImageButton;
}
