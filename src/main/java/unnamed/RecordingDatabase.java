/*
 * Opens the recordings SQLite database through RecordingDbHelper, readable or writable as asked,
 * and inserts Recording rows into t_recordings. A static lock shared by all instances serializes
 * opening, closing and inserting.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

public class RecordingDatabase {

    private SQLiteDatabase database = null;
    private static Object lock = new Object();
    private Context context;
    private RecordingDbHelper helper;

    public RecordingDatabase(Context context, boolean writable) {
        this.context = context;
        synchronized (lock) {
            helper = new RecordingDbHelper(this.context, getRecordDirectory());
            if (writable) {
                this.database = helper.getWritableDatabase();
            } else {
                this.database = helper.getReadableDatabase();
            }
        }
    }

    /**
     * Returns a folder on external storage when it is mounted, else null; either value goes to the
     * helper as is.
     */
    private String getRecordDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReVoiceRecorder/";
        } else {
            return null;
        }
    }

    /**
     * Exceptions on close are swallowed. Afterwards, insertRecording on this instance hits a null
     * database, catches the exception and returns false.
     */
    public void close() {
        synchronized (lock) {
            try {
                if (database != null) {
                    database.close();
                }
                this.database = null;
                this.helper = null;
            } catch (Exception e) {}
        }
    }

    /**
     * insert reports failure as -1, and a thrown exception is treated the same. Only a real row id
     * is stored back into the recording.
     */
    public boolean insertRecording(Recording recording) {
        boolean success = false;
        synchronized (lock) {
            ContentValues values = new ContentValues();
            recording.toContentValues(values);
            long newRowId = -1;
            try {
                newRowId = database.insert("t_recordings", null, values);
            } catch (Exception e) {}
            if (newRowId == -1) {
                success = false;
            } else {
                recording.setId(newRowId);
                success = true;
            }
        }
        return success;
    }
}
