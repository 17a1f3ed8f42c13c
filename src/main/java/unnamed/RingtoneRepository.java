/*
 * Keeps the table and two in-memory lists in step. The constructor reads every row once, ordered
 * by id, putting live rows into ringtones and deleted ones into deletedItems; insert and
 * removeItem then change both the database and the lists. Callers get the lists themselves, not
 * copies, and the singleton is rebuilt whenever a different application context is passed.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own list of sound files, kept in the "ringtones.db" database. Items that were removed
 * stay in the database as deleted, so a scan does not add them again.
 */
public class RingtoneRepository extends SQLiteOpenHelper {

    private static RingtoneRepository instance;

    private final Context appContext;

    private final ArrayList<RingtoneItem> ringtones = new ArrayList<>();
    private final ArrayList<RingtoneItem> deletedItems = new ArrayList<>();

    public static synchronized RingtoneRepository getInstance(Context context) {
        // Compared by identity, so any other application context object builds a new instance and
        // rereads the table.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new RingtoneRepository(context.getApplicationContext());
        }
        return instance;
    }

    private RingtoneRepository(Context context) {
        super(context, "ringtones.db", null, 1);
        appContext = context;
        // Columns are read by index in CREATE TABLE order: 0 id, 1 path through 4 album, 5 to 8
        // the type flags, 9 created, 10 deleted.
        Cursor c = getReadableDatabase().query("ringtones", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            RingtoneItem item = new RingtoneItem(c.getLong(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getInt(5), c.getInt(6), c.getInt(7),
                    c.getInt(8), c.getInt(9));
            (c.getInt(10) == 0 ? ringtones : deletedItems).add(item);
        }
        c.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ringtones (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, title TEXT,"
                + " artist TEXT, album TEXT, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER,"
                + " is_music INTEGER, created INTEGER, deleted INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * id is left out so that AUTOINCREMENT chooses it on insert; deleted is always written as 0.
     */
    private static ContentValues values(RingtoneItem item) {
        ContentValues values = new ContentValues();
        values.put("path", item.getPath());
        values.put("title", item.getTitle());
        values.put("artist", item.getArtist());
        values.put("album", item.getAlbum());
        values.put("is_ringtone", item.getIsRingtone());
        values.put("is_alarm", item.getIsAlarm());
        values.put("is_notification", item.getIsNotification());
        values.put("is_music", item.getIsMusic());
        values.put("created", item.getCreated());
        values.put("deleted", 0);
        return values;
    }

    /**
     * The live list: the same item objects on every call.
     */
    public List<RingtoneItem> getRingtones() {
        return ringtones;
    }

    public List<RingtoneItem> getSavedItems() {
        // The same list object that getRingtones returns.
        return ringtones;
    }

    public List<RingtoneItem> getDeletedItems() {
        return deletedItems;
    }

    public synchronized void insert(RingtoneItem item) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value becomes the
        // item's id.
        item.setId(getWritableDatabase().insert("ringtones", null, values(item)));
        ringtones.add(item);
    }

    public synchronized void update(RingtoneItem item) {
        // Rewrites every column except id, including deleted = 0.
        getWritableDatabase().update("ringtones", values(item), "id = ?",
                new String[]{String.valueOf(item.getId())});
    }

    public synchronized void removeItem(RingtoneItem item) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        getWritableDatabase().update("ringtones", values, "id = ?", new String[]{String.valueOf(item.getId())});
        // ArrayList.remove matches with equals, which RingtoneItem does not override, so only the
        // very object held in the list is removed; the row is marked deleted by id either way.
        ringtones.remove(item);
        deletedItems.add(item);
    }
}
