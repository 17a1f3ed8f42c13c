package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * The base of the audio lists' adapters, which build and bind their rows themselves.
 */
public abstract class CursorAdapterBase extends CursorAdapter {

    public CursorAdapterBase(Context context, Cursor cursor, int flags) {
        // flags are CursorAdapter's, e.g. FLAG_REGISTER_CONTENT_OBSERVER to hear about data
        // changes.
        super(context, cursor, flags);
    }
}
