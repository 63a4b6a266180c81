/*
 * Answers media URIs from an in-memory SQLite database holding one audio and one video table with
 * the same columns. Each call takes its table name from the URI path and passes selection,
 * arguments and values straight to SQLite. onCreate must run before any other call, because it
 * creates the database they all share.
 */
package pelbelia.karaoke;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for the device's media store (authority "media"): the audio and video rows of
 * content://media/external/{audio,video}/media, kept in an in-memory SQLite database.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Set only in onCreate; every query, insert, update and delete uses it.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"audio", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT,"
                    + " artist TEXT, mime_type TEXT, _data TEXT, duration INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null projection returns every column; grouping and having are never used.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the row id that SQLite returns, so .../audio/media with id 3 becomes
        // .../audio/media/3; SQLite returns -1 when the insert fails, and that value is appended
        // too.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
