/*
 * Receives move and swipe-dismiss events from a touch-helper callback.
 */
package eu.midetec.android.fragments.adapters;

public interface ItemTouchHelperDelegate {
    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
