package eu.midetec.android.views;

import androidx.annotation.NonNull;

/**
 * Receives what the user does in a JSSearchBar.
 */
public interface JSSearchBarDelegate {

    void onLeftButtonPressed(JSSearchBar searchBar);

    void onTextChanged(@NonNull JSSearchBar searchBar, @NonNull CharSequence text);

    void onEnterButtonPressed(JSSearchBar searchBar);
}
