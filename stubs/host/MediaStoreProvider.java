// Host stand-in: Android's MediaStore audio provider (authority "media"), which Robolectric lacks.
// The start launcher and the tests register it; it keeps the audio table of both volumes in SQLite.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection or selection that names any other MediaStore
        // column fails here, unlike on the real provider.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER,"
                + " mime_type TEXT, _display_name TEXT, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
        return true;
    }

    // content://media/<volume>/audio/media[/<id>]: the volume, and a selection for the row when an id is given
    private String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String where = "volume = '" + segments.get(0).replace("'", "") + "'";
        if (segments.size() > 3) {
            where += " AND _id = " + ContentUris.parseId(uri);
        }
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    // Fills what the real provider derives itself: the title key, display name and size.
    private static void derive(ContentValues values) {
        if (values.containsKey(MediaStore.MediaColumns.TITLE)) {
            String title = values.getAsString(MediaStore.MediaColumns.TITLE);
            // The real provider builds the title key with MediaStore.Audio.keyFor, a collation
            // key, whereas this stub stores only the lower-cased title.
            values.put(MediaStore.Audio.Media.TITLE_KEY, title == null ? null : title.toLowerCase());
        }
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null) {
            File file = new File(data);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // The size comes from the file as it is at the moment of the insert or update, and a
            // missing file gives 0.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query("audio", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        derive(row);
        // A file without tags gets the provider's unknown value for its artist and album.
        for (String tag : new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}) {
            if (row.getAsString(tag) == null) row.put(tag, MediaStore.UNKNOWN_STRING);
        }
        long id = db.insert("audio", null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        derive(row);
        int count = db.update("audio", row, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("audio", where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 3 ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
    }
}
