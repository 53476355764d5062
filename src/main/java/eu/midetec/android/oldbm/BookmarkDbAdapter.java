package eu.midetec.android.oldbm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.mapbox.geojson.Point;

import eu.midetec.android.bookmarks.JSBMBookmark;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Reads and prunes bookmarks.db, which holds the bookmark, route and route_stop tables. open()
 * must be called before any query, because mDb stays null until then.
 */
public class BookmarkDbAdapter {

    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAST_DATE = "last_date";
    public static final String KEY_ROUTE_ID = "route_id";
    public static final String KEY_RECENT = "recent";
    public static final String KEY_TYPE = "type";
    public static final String KEY_OBJECT_ID = "object_id";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    public static final String KEY_SORT = "sort";
    public static final String KEY_L = "l";
    public static final String KEY_T = "t";
    public static final String KEY_R = "r";
    public static final String KEY_B = "b";

    public static final String KEY_CURRENT_LOCATION = "current_location";

    private static final String DB_NAME = "bookmarks.db";
    private static final String DB_TABLE_BOOKMARK = "bookmark";
    private static final String DB_TABLE_ROUTE = "route";
    private static final String DB_TABLE_ROUTE_STOP = "route_stop";

    /**
     * Changing this makes onUpgrade run on existing files, and onUpgrade handles only 1 to 2.
     */
    private static final int DB_VERSION = 2;

    private final Context mContext;

    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;

    public BookmarkDbAdapter(Context context) {
        this.mContext = context;
    }

    public BookmarkDbAdapter open() {
        mDbHelper = new DbHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    //Get Bookmark
    public JSBMBookmark getBookmark(long id) {
        Timber.e("---------------");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE_BOOKMARK);

        String columnArray[] = new String[]{
                KEY_ID,
                KEY_NAME,
                KEY_FORMAT,
                KEY_LATITUDE,
                KEY_LONGITUDE
        };
        Cursor c = qb.query(
                mDb,
                columnArray,
                KEY_ID + " = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null
        );
        Timber.e("CURSOR: %s", (c != null) ? c.getCount() : "");

        if (c == null) {
            Timber.e("NULL1");
            return null;
        }
        // An empty result closes the cursor and gives null rather than a bookmark.
        if (!c.moveToFirst() || c.getCount() == 0) {
            c.close();
            Timber.e("NULL2");
            return null;
        }
        // Indices follow the order of columnArray, so reordering that array means reordering these
        // reads.
        int col = 0;
        Timber.e("LOCAL ID: %d", c.getLong(col++));
        String name = c.getString(col++);
        Timber.e("NAME: %s", name);
        String format = c.getString(col++);
        Timber.e("FORMAT: %s", format);
        double lat = c.getDouble(col++);
        double lon = c.getDouble(col++);
        Timber.e("COORDS: %f; %f", lat, lon);

        // Only POINT rows become bookmarks, and a point at exactly 0,0 is treated as having no
        // location. fromLngLat takes longitude first.
        if ((format.equals("POINT")) && (lat != 0 || lon != 0)) {

            JSBMBookmark bookmark = new JSBMBookmark(null);
            bookmark.setName(name);
            bookmark.setPoint(Point.fromLngLat(lon, lat));

            c.close();
            return bookmark;
        }

        c.close();
        return null;
    }

    /**
     * Gives null on no rows, never an empty cursor. A returned cursor is already on its first row,
     * and the caller must close it.
     */
    public Cursor getBookmarks(boolean getRecent) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE_BOOKMARK);

        String sortOrder;
        String where;

        if (getRecent) {
            sortOrder = "last_date desc";
            where = "recent = 1";
        } else {
            sortOrder = "name asc";
            where = "recent = 0";
        }

        Timber.e("mDB: " + mDb);
        Cursor c = qb.query(mDb, new String[]{KEY_ID, KEY_NAME}, where, null, null, null, sortOrder);

        if (c == null)
            return null;

        if (!c.moveToFirst() || c.getCount() == 0) {
            c.close();
            return null;
        }

        return c;
    }

    public void deleteBookmark(long id) {
        mDb.execSQL("delete from bookmark where _id = ?", new String[]{String.valueOf(id)});
    }


    public void clearRecents() {
        mDb.execSQL("delete from bookmark where recent = 1");
    }

    public String[] getRouteNames() {
        List<String> list = new ArrayList<>();
        // Must use the same ordering as getRouteId, so that an index into this array picks the
        // same route there.
        Cursor c = mDb.query(DB_TABLE_ROUTE, new String[]{KEY_NAME}, null, null, null, null,
                KEY_NAME + " ASC, " + KEY_ID + " ASC");
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return list.toArray(new String[list.size()]);
    }

    private long getRouteId(int position) {
        Cursor c = mDb.query(DB_TABLE_ROUTE, new String[]{KEY_ID}, null, null, null, null,
                KEY_NAME + " ASC, " + KEY_ID + " ASC");
        // A position past the end yields 0. Autoincrement ids start at 1, so deleteRoute reads 0
        // as no route.
        long id = c.moveToPosition(position) ? c.getLong(0) : 0;
        c.close();
        return id;
    }

    public void deleteRoute(int position) {
        long id = getRouteId(position);
        if (id != 0) {
            // Stops are deleted first so that no route_stop row is left referencing a removed
            // route_id.
            mDb.execSQL("DELETE FROM " + DB_TABLE_ROUTE_STOP + " WHERE " + KEY_ROUTE_ID + " = ?", new String[]{String.valueOf(id)});
            mDb.execSQL("DELETE FROM " + DB_TABLE_ROUTE + " WHERE " + KEY_ID + " = ?", new String[]{String.valueOf(id)});
        }
    }


    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + DB_TABLE_BOOKMARK + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    KEY_NAME + " text not null, " +
                    KEY_RECENT + " integer not null, " +
                    KEY_LAST_DATE + " integer, " +
                    KEY_FORMAT + " text not null, " +
                    KEY_LATITUDE + " float, " +
                    KEY_LONGITUDE + " float, " +
                    KEY_X + " float, " +
                    KEY_Y + " float, " +
                    KEY_TYPE + " text, " +
                    KEY_OBJECT_ID + " integer, " +
                    KEY_L + " float, " +
                    KEY_T + " float, " +
                    KEY_R + " float, " +
                    KEY_B + " float" +
                    ")");
            db.execSQL("CREATE TABLE " + DB_TABLE_ROUTE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    KEY_NAME + " text not null)");

            db.execSQL("CREATE TABLE " + DB_TABLE_ROUTE_STOP + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    KEY_ROUTE_ID + " integer not null," +
                    KEY_CURRENT_LOCATION + " integer not null, " +
                    KEY_NAME + " text," +
                    KEY_LATITUDE + " float, " +
                    KEY_LONGITUDE + " float, " +
                    KEY_X + " float, " +
                    KEY_Y + " float, " +
                    KEY_SORT + " integer not null, " +
                    "FOREIGN KEY(route_id) REFERENCES route(_id)" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the 1 to 2 step exists. It adds the coordinate columns that version 1 files
            // lack, and any other version pair leaves the schema untouched.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE " + DB_TABLE_BOOKMARK + " ADD COLUMN latitude float");
                db.execSQL("ALTER TABLE " + DB_TABLE_BOOKMARK + " ADD COLUMN longitude float");
                db.execSQL("ALTER TABLE " + DB_TABLE_ROUTE_STOP + " ADD COLUMN latitude float");
                db.execSQL("ALTER TABLE " + DB_TABLE_ROUTE_STOP + " ADD COLUMN longitude float");
            }
        }
    }
}
