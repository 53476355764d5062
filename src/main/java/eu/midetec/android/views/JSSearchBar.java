/*
 * Builds a horizontal bar from a left image button and an inflated edit field, and forwards their
 * events to one delegate, which may be unset. Text changes, search or Enter, and left button taps
 * each become one delegate call; with no delegate they are dropped. Focus, hint and text are all
 * applied to the edit field.
 */
package eu.midetec.android.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.midetec.android.R;
import eu.midetec.android.databinding.SearchEditTextBinding;

/**
 * A search field with a back button on its left. Text changes, the keyboard's search or Enter key
 * and the back button are reported to the delegate.
 */
public class JSSearchBar extends LinearLayout {

    private final EditText editText;
    private JSSearchBarDelegate delegate;

    public JSSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        ImageView leftButton = new ImageView(context);
        // The layout may give the left button's image and description (android:src, android:contentDescription);
        // they are the back button's otherwise.
        leftButton.setImageResource(attrs == null ? R.drawable.searchbar_back
                : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", R.drawable.searchbar_back));
        // A content description given to the bar in the layout moves to the left button and the
        // bar's own is cleared, so accessibility reads it once, on the button.
        leftButton.setContentDescription(getContentDescription() != null ? getContentDescription() : "Back");
        setContentDescription(null);
        leftButton.setScaleType(ImageView.ScaleType.CENTER);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onLeftButtonPressed(JSSearchBar.this);
                }
            }
        });
        int size = getResources().getDimensionPixelSize(R.dimen.bar_height);
        // The button is as wide as the bar_height dimension and as tall as the bar.
        addView(leftButton, new LayoutParams(size, LayoutParams.MATCH_PARENT));

        // The inflated layout's root is the EditText, attached to this bar after the left button.
        editText = SearchEditTextBinding.inflate(LayoutInflater.from(context), this, true).getRoot();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every change, including text set through setText.
                if (delegate != null) {
                    delegate.onTextChanged(JSSearchBar.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter sends both a down and an up event; counting only the down gives
                // one call per press.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    // Other actions are left to the default handling.
                    return false;
                }
                if (delegate != null) {
                    delegate.onEnterButtonPressed(JSSearchBar.this);
                }
                return true;
            }
        });
    }

    public void setDelegate(JSSearchBarDelegate delegate) {
        this.delegate = delegate;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void focus() {
        editText.requestFocus();
    }

    /**
     * Also hides the keyboard that the search screen opened.
     */
    @Override
    public void clearFocus() {
        editText.clearFocus();
        // The keyboard is hidden using the edit field's window token.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The cursor goes to the end of the new text.
     */
    public void setText(String text) {
        editText.setText(text);
        // Example: setText("Berlin") puts the cursor at index 6, after the last letter.
        editText.setSelection(editText.length());
    }

    public String getText() {
        return editText.getText().toString();
    }
}
