/*
 * Lists saved places from the local bookmark table as either bookmarks or recents, chosen once in
 * onCreate from the intent action. The store opened in onCreate supplies the database for the list
 * query, and later the full result for a tapped row. The row cursor and the store's helper both
 * stay open until onDestroy. Tapping a row hands the loaded result to the parent activity and
 * closes the screen. In recents mode a non-empty list also gets a menu whose clear-history item
 * opens a confirmation dialog.
 */
package eu.midetec.android.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.a.a.a.n;

import eu.midetec.android.R;

public class BookmarksActivity extends ListActivity {
    /** Whether we're showing the recents or the bookmarks. */
    private boolean recents;

    ListView mListView;

    BookmarkStore store;

    private Cursor listCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Cursor cursor = null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks);

        Intent intent = getIntent();
        // Any action other than "RECENTS", a null one included, gives the bookmarks view.
        recents = "RECENTS".equals(intent.getAction());

        store = new BookmarkStore(this);
        // Must run before the query below, which reads store.database.
        store.open();

        mListView = getListView();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("bookmark");
        String selection;
        String sortOrder;
        // Recents are listed newest first by last_date, bookmarks alphabetically by name, and each
        // mode sees only rows with its own recent flag.
        if (recents) {
            selection = "recent = 1";
            sortOrder = "last_date desc";
        } else {
            selection = "recent = 0";
            sortOrder = "name asc";
        }
        Cursor result = builder.query(store.database, new String[] {"_id", "name"}, selection, null, null, null,
                                      sortOrder);
        // An empty result is handed to the adapter as null
        if (result != null) {
            // A cursor kept here is closed in onDestroy, because the adapter reads from it until then.
            // Only an unused cursor is closed on the spot.
            if (result.moveToFirst() && result.getCount() != 0)
                cursor = listCursor = result;
            else
                result.close();
        }
        // cursor is still null when no row matched, so the adapter gets null rather than an empty
        // cursor.
        mListView.setAdapter(new BookmarkAdapter(this, cursor));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The clear-history menu exists only in recents mode and only when the list has at least
        // one row; otherwise no menu is shown.
        if (recents && mListView.getAdapter().getCount() > 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.recents, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Bookmarks always allow the menu, while recents allow it only while an adapter is set and
        // has rows.
        return !recents || mListView.getAdapter() != null && mListView.getAdapter().getCount() > 0;
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        if (i == R.id.clear_history) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setTitle(R.string.clear_history);
            alert.setMessage(R.string.clear_history_message);
            alert.setPositiveButton(R.string.ok, new ClearHistoryListener(this));
            alert.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = alert.create();
            return dialog;
        } else
            return super.onCreateDialog(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        n.b().c(recents ? "/recents" : "/bookmarks");
    }

    @Override
    protected void onDestroy() {
        if (listCursor != null)
            listCursor.close();
        // The helper is closed here, after the list cursor that reads from its database.
        store.helper.close();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row id is the bookmark's _id column, which is used to load the stored result.
        SearchResult result = store.getResult(id);

        // Without a parent activity the screen still finishes, but passes no result.
        if (getParent() != null)
            getParent().setResult(1, new Intent().putExtra("DATA_SELECTED_ITEM", result));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_history)
            showDialog(R.id.clear_history);
        return super.onOptionsItemSelected(item);
    }
}
