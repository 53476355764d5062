/*
 * Checks that bookmarks in the database an older version left behind move once into the current
 * bookmark manager. The test creates that database through BookmarkDbAdapter and fills it with
 * insert. It then deletes the user preferences file so the next onCreate runs as a first start. Of
 * the three rows, only the one with recent 0 and format POINT arrives, and a second onCreate adds
 * nothing.
 */
package eu.midetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.oldbm.BookmarkDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OldBookmarksImportTest {

    @Test
    public void olderVersionsBookmarksMoveOverOnce() {
        BMApplication app = (BMApplication) RuntimeEnvironment.getApplication();
        // The older version left its database; the new version starts for the first time.
        new BookmarkDbAdapter(app).open().close();
        // The open().close() call above created bookmarks.db with its table, which these raw
        // inserts now fill.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bookmarks.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        insert(db, "Doma laukums", 0, "POINT", 56.9490, 24.1044);
        insert(db, "Searched once", 1, "POINT", 56.95, 24.11);
        insert(db, "A street", 0, "LINE", 56.96, 24.12);
        db.close();
        // The assertion fails the test if the preferences file did not exist to be deleted.
        assertTrue(new File(app.getFilesDir(), "user_preferences.json").delete());

        app.onCreate();
        List<JSBMBookmark> bookmarks = JSBMResourceManager.sharedInstance().getBookmarkManager().getBookmarks();
        assertEquals(1, bookmarks.size());
        assertEquals("Doma laukums", bookmarks.get(0).getName());
        // Coordinates are compared with a tolerance of 1e-6.
        assertEquals(24.1044, bookmarks.get(0).getPoint().longitude(), 1e-6);

        // A second start must not import again: the count stays at one in both the manager and the
        // saved user preferences.
        app.onCreate();
        assertEquals(1, JSBMResourceManager.sharedInstance().getBookmarkManager().getBookmarks().size());
        assertEquals(1, JSBMResourceManager.sharedInstance().getUserPreferences().getBookmarks().size());
    }

    private static void insert(SQLiteDatabase db, String name, int recent, String format, double lat, double lon) {
        ContentValues values = new ContentValues();
        values.put(BookmarkDbAdapter.KEY_NAME, name);
        values.put(BookmarkDbAdapter.KEY_RECENT, recent);
        values.put(BookmarkDbAdapter.KEY_FORMAT, format);
        values.put(BookmarkDbAdapter.KEY_LATITUDE, lat);
        values.put(BookmarkDbAdapter.KEY_LONGITUDE, lon);
        db.insert("bookmark", null, values);
    }
}
