/*
 * Creates the version-1 "voicerecords.db" schema with a single t_recordings table whose columns
 * match the keys from Recording.toContentValues.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class RecordingDbHelper extends SqliteOpenHelperBase {

    public RecordingDbHelper(Context context, String path) {
        super(context, path, "voicerecords.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase dbInstance) {
        // IF NOT EXISTS leaves an existing table and its rows untouched.
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS t_recordings (id INTEGER primary key autoincrement, f_quality INTEGER, f_start_time TEXT, f_duration INTEGER, f_file_name TEXT, f_file_size LONG, f_new_item INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase dbInstance, int oldVersion, int newVersion) {
        // The upgrade drops the table, so all stored recordings are lost, and creates it anew.
        dbInstance.execSQL("drop table t_recordings");
        onCreate(dbInstance);
    }
}
