package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The base of the contact lists' adapters: binds the cursor's columns to the row's views.
 */
public class BaseCursorAdapter extends SimpleCursorAdapter {

    public BaseCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        // Column from[i] is shown in the view with id to[i]. flags are passed on as in
        // CursorAdapter.
        super(context, layout, cursor, from, to, flags);
    }
}
