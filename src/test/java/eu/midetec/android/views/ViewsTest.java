/*
 * Builds the search bar and the dropdown bar directly under AppTheme and drives them through their
 * child views by position. The search test records delegate callbacks in order: setText reports
 * one text change, the editor's search action reports enter, and a click on child 0 reports the
 * left button. The dropdown test checks that added buttons stay hidden until child 0 is clicked,
 * and that animateClose hides them once the looper has advanced through a second of animation
 * time.
 */
package eu.midetec.android.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.midetec.android.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void searchBarReportsTextEnterAndLeftButton() {
        // Built with a null attribute set, so only the bar's own defaults apply.
        JSSearchBar bar = new JSSearchBar(context, null);
        List<String> events = new ArrayList<>();
        bar.setDelegate(new JSSearchBarDelegate() {
            @Override
            public void onLeftButtonPressed(JSSearchBar searchBar) {
                events.add("left");
            }

            @Override
            public void onTextChanged(@NonNull JSSearchBar searchBar, @NonNull CharSequence text) {
                events.add("text " + text);
            }

            @Override
            public void onEnterButtonPressed(JSSearchBar searchBar) {
                events.add("enter");
            }
        });

        // The recorded events show setText reports exactly one text change carrying the whole
        // text.
        bar.setText("Brivibas iela");
        ((EditText) bar.getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        bar.getChildAt(0).performClick();

        assertEquals("Brivibas iela", bar.getText());
        assertEquals(Arrays.asList("text Brivibas iela", "enter", "left"), events);
    }

    @Test
    public void dropdownOpensFromItsHandleAndAnimatesClosed() {
        JSDropdownBar bar = new JSDropdownBar(context, null);
        JSLockableButton button = new JSLockableButton(context);
        bar.addButton(button);
        // The button's parent is the container that the bar shows and hides.
        View buttons = (View) button.getParent();
        assertEquals(View.GONE, buttons.getVisibility());

        bar.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());

        bar.animateClose();
        // idleFor moves the main looper's clock forward one second, so the close animation and its
        // end callbacks run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, buttons.getVisibility());
    }
}
