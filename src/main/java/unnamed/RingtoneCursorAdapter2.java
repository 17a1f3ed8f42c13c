/*
 * Binds rows of the ringtone_progress2 layout for RingtoneBrowserFragment by handing each hook of
 * RingtoneRowAdapter to that fragment: it binds the row's seek bar and duration label and supplies
 * every click listener.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.th.ringtone.maker.R;

/**
 * The rows of RingtoneBrowserFragment.
 */
public class RingtoneCursorAdapter2 extends RingtoneRowAdapter {
    private final RingtoneBrowserFragment page;

    public RingtoneCursorAdapter2(Context context, Cursor cursor, int flags, RingtoneBrowserFragment page) {
        super(context, cursor, flags, R.layout.ringtone_progress2);
        this.page = page;
    }

    @Override
    void bindProgress(View row) {
        // The fragment binds the row's seek bar and duration label each time the row is bound.
        page.bindSeekBar((SeekBar) row.findViewById(R.id.seekBar));
        page.updateDuration((TextView) row.findViewById(R.id.recorder_duration_time));
    }

    @Override
    View.OnClickListener stopListener() {
        // page.new makes each listener an inner instance of this fragment, so its clicks reach the
        // fragment's members.
        return page.new StopClickListener();
    }

    @Override
    View.OnClickListener playListener(View row) {
        return page.new RowClickListener(row);
    }

    @Override
    View.OnClickListener editListener() {
        return page.new SelectClickListener();
    }

    @Override
    View.OnClickListener menuListener() {
        return page.new MenuClickListener();
    }
}
