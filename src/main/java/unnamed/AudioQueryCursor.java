package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * The audio lists' cursor: the query's rows with every column of the query.
 */
public class AudioQueryCursor extends CursorWrapper {

    /**
     * Every call goes to the wrapped cursor, and closing this closes it.
     */
    public AudioQueryCursor(Cursor cursor, boolean allColumns) {
        super(cursor);
    }
}
