/*
 * Lists the bookmarks held by the shared JSBMBookmarkManager, plus one trailing add row;
 * getItemCount is the bookmark count plus one, so the last position is always the add row. On
 * bookmark rows the left icon removes, the edit icon renames and a row tap passes the bookmark to
 * the delegate. On the add row, the left icon and a row tap both open a SearchFragment, whose
 * picked point becomes a new bookmark. Changes are written back to user preferences.
 * ItemTouchHelperCallback supports drag reordering, never drags the add row or drops onto it, and
 * hands moves to onItemMove, which swaps entries in the manager's list.
 */
package eu.midetec.android.fragments.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.bookmarks.JSBMBookmarkManager;
import eu.midetec.android.fragments.BookmarkManagerFragment;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.engine.localization.JSLocalizer;

import java.util.Collections;
import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.ItemViewHolder>
implements ItemTouchHelperDelegate {
    
    /**
     * Listeners are attached once per holder and read getAdapterPosition at click time, so they
     * act on the row's current position even after moves or removals.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final ImageView leftImage;
        final ImageView rightImage;
        final ImageView rightImageEdit;

        ItemViewHolder(final View itemView) {
            super(itemView);
            leftImage = itemView.findViewById(R.id.image_left);
            textView = itemView.findViewById(R.id.text_body);
            rightImage = itemView.findViewById(R.id.image_right);
            rightImageEdit = itemView.findViewById(R.id.image_right_edit);
            leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is returned while the holder is no longer bound to a valid
                    // position, such as during a pending removal, so the click is ignored then.
                    int n = getAdapterPosition();
                    if (n != RecyclerView.NO_POSITION) {
                        // With 3 bookmarks getItemCount is 4, so positions 0 to 2 are bookmarks
                        // and position 3 is the add row.
                        if (n != getItemCount() - 1) {
                            // The removal is applied, then animated, then the whole updated list
                            // is saved to preferences.
                            bookmarkManager.removeBookmark(n);
                            notifyItemRemoved(n);
                            JSBMResourceManager.sharedInstance().getUserPreferences().setBookmarks(bookmarkManager.getBookmarks());
                        } else {
                            // The add icon forwards to the row click, so it also opens the search
                            // screen.
                            itemView.callOnClick();
                        }
                    }
                }
            });
            rightImageEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int n = getAdapterPosition();
                    if (n != RecyclerView.NO_POSITION) {
                        if (n != getItemCount() - 1) {
                            bookmarkManager.editNameBookmark(n, view.getContext());
                            // Replaces whatever update listener the manager held; when it fires,
                            // the renamed list is saved and every row is redrawn.
                            bookmarkManager.setBookmarkManagerUpdateListener(new JSBMBookmarkManager.BookmarkManagerUpdateListener() {
                                @Override
                                public void update() {
                                    JSBMResourceManager.sharedInstance().getUserPreferences().setBookmarks(bookmarkManager.getBookmarks());
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = getAdapterPosition();
                    if (n != RecyclerView.NO_POSITION) {
                        if (n != getItemCount() - 1) {
                            if (delegate != null) {
                                // The cast is needed because getBookmarks returns a wildcard list.
                                delegate.onItemClicked((JSBMBookmark) bookmarkManager.getBookmarks().get(n));
                            }
                        } else {
                            SearchFragment search = new SearchFragment();
                            // Both comma-separated strings and the flags are passed unchanged to
                            // SearchFragment.init.
                            search.init(
                                    "apdz_vieta,adrese,mountain,catering,culture,education,finance,fuel,health_care,hotels,nature,public_institution,religion,shopping,sport_recreation,tourism,transport,historical_address",
                                    "LVA,EST,LTU",
                                    true,
                                    false,
                                    false,
                                    false,
                                    false);
                            search.setDelegate(new SearchFragment.SearchFragmentDelegate() {
                                @Override
                                public void onItemClicked(SearchFragment.SearchItem item) {
                                    Geometry g = item.getGeometry();
                                    // Only point results become bookmarks; results with any other
                                    // geometry are ignored.
                                    if (g instanceof Point) {
                                        JSBMBookmark bookmark = new JSBMBookmark(null);
                                        bookmark.setName(item.displayName);
                                        bookmark.setPoint((Point)g);

                                        // Result 0 installs a listener that saves the list and
                                        // pops the top fragment when the manager updates; 1 does
                                        // nothing; 2 shows a duplicate-bookmark toast; any other
                                        // value is ignored.
                                        int r = bookmarkManager.addBookmark(bookmark, v.getContext());
                                        switch(r) {
                                            case 0:
                                                // Set the listener that will be triggered when the manager updates
                                                bookmarkManager.setBookmarkManagerUpdateListener(new JSBMBookmarkManager.BookmarkManagerUpdateListener() {
                                                    @Override
                                                    public void update() {
                                                        JSBMResourceManager.sharedInstance().getUserPreferences().setBookmarks(bookmarkManager.getBookmarks());
                                                        JSFragmentManager.sharedInstance().pop();
                                                    }
                                                });
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                Toast.makeText(v.getContext(), JSLocalizer.L("bookmarkmanager_addBookmarkDuplicateError"), Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                }
                                @Override
                                public void onFinished() {
                                    // Posted to the main looper so the new bookmark manager screen
                                    // is created and shown on the UI thread, with this adapter's
                                    // delegate passed on.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            BookmarkManagerFragment bookmarkManagerFragment = new BookmarkManagerFragment();
                                            bookmarkManagerFragment.init(true, false, true);
                                            bookmarkManagerFragment.setDelegate(delegate);
                                            JSFragmentManager.sharedInstance().showFragment(bookmarkManagerFragment, "bookmarkmanager");
                                        }
                                    });
                                }
                            });
                            JSFragmentManager.sharedInstance().showFragment(search, "search",2);
                        }
                    }
                }
            });
        }
    }

    private BookmarkManagerFragment.BookmarkManagerFragmentDelegate delegate;
    /**
     * Fetched once when the adapter is created; every count, bind and click reads this manager's
     * list.
     */
    private JSBMBookmarkManager bookmarkManager = JSBMResourceManager.sharedInstance().getBookmarkManager();


    @NonNull
    @Override
    public BookmarksAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemcell_left_text_right_edit, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarksAdapter.ItemViewHolder holder, int position) {
        // Get the current bookmark to display it in the item cell
        if (position != getItemCount() - 1) {
            // Bookmark rows show the remove, switch and edit icons; the add row below clears the
            // two right icons because recycled holders may still show a bookmark's icons.
            JSBMBookmark bookmark = (JSBMBookmark) bookmarkManager.getBookmarks().get(position);
            holder.leftImage.setImageResource(R.drawable.routemanager_remove_blue);
            holder.textView.setText(bookmark.name);
            holder.rightImage.setImageResource(R.drawable.routemanager_switch_gray);
            holder.rightImageEdit.setImageResource(R.drawable.routemanager_edit_blue);
        } else {
            holder.textView.setText(JSLocalizer.L("bookmarkmanager_addBookmark"));
            holder.leftImage.setImageResource(R.drawable.routemanager_add_blue);
            holder.rightImage.setImageDrawable(null);
            holder.rightImageEdit.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // An empty bookmark list still yields 1, the add row.
        return bookmarkManager.getBookmarks().size() + 1;
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        List<?> bookmarks = JSBMResourceManager.sharedInstance().getBookmarkManager().getBookmarks();
        // Swaps the two entries in the list the manager returns; nothing is saved to preferences
        // here.
        Collections.swap(bookmarks, fromPosition, toPosition);

        // Example: moving from 1 to 4 gives diff 3, so positions 1 through 4 are marked changed
        // before the move is announced.
        int diff = Math.abs(fromPosition - toPosition);
        if (diff > 1) {
            notifyItemRangeChanged((fromPosition < toPosition) ? fromPosition : toPosition, diff + 1);
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int adapterPosition) {
        // Not in use
    }

    public void setDelegate(BookmarkManagerFragment.BookmarkManagerFragmentDelegate delegate) {
        this.delegate = delegate;
    }



    public static class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final ItemTouchHelperDelegate delegate;

        public ItemTouchHelperCallback(ItemTouchHelperDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press on a row starts a drag.
            return true;
        }

        /**
         * getMovementFlags always passes 0 swipe flags, so no swipe direction is ever allowed
         * despite this returning true.
         */
        @Override
        public boolean isItemViewSwipeEnabled() {
            // Not in use
            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            int swipeFlags = 0;
            // The add row gets no drag flags, so it cannot be picked up.
            if (viewHolder.getAdapterPosition() != recyclerView.getAdapter().getItemCount() - 1) {
                dragFlags = (
                        ItemTouchHelper.UP |
                                ItemTouchHelper.DOWN);
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            // A target above getItemCount minus 2 is the add row; with count 4, a target of 3 is
            // rejected so nothing is dropped below it.
            if (target.getAdapterPosition() > recyclerView.getAdapter().getItemCount() - 2) {
                return false;
            }
            delegate.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Not in use
            delegate.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

}
