package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * An SQLiteOpenHelper whose database file lives in the given folder. Without a folder, or when the
 * folder cannot be written (no storage permission yet), it lives in the app's database folder.
 */
public abstract class SqliteOpenHelperBase extends SQLiteOpenHelper {

    public SqliteOpenHelperBase(Context context, String path, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, location(path, name), factory, version);
    }

    private static String location(String path, String name) {
        // With a null path the bare name is passed on, and SQLiteOpenHelper puts it in the app's
        // database folder.
        if (path != null) {
            File dir = new File(path);
            // The result of mkdirs is not checked. canWrite decides, and it is false when the
            // folder could not be made.
            dir.mkdirs();
            if (dir.canWrite()) {
                return new File(dir, name).getAbsolutePath();
            }
        }
        return name;
    }
}
