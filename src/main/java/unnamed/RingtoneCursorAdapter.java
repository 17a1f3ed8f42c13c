/*
 * Binds rows of the ringtone_progress layout for RingtoneListFragment by handing each hook of
 * RingtoneRowAdapter to that fragment: it sets up the row's seek bar and duration label and
 * supplies every click listener.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.th.ringtone.maker.R;

/**
 * The rows of RingtoneListFragment.
 */
public class RingtoneCursorAdapter extends RingtoneRowAdapter {
    private final RingtoneListFragment page;

    public RingtoneCursorAdapter(Context context, Cursor cursor, int flags, RingtoneListFragment page) {
        super(context, cursor, flags, R.layout.ringtone_progress);
        this.page = page;
    }

    @Override
    void bindProgress(View row) {
        // The fragment sets up the row's seek bar and duration label each time the row is bound.
        page.setupSeekBar((SeekBar) row.findViewById(R.id.toggle_progress));
        page.updateDurationText((TextView) row.findViewById(R.id.toggle_duration));
    }

    @Override
    View.OnClickListener stopListener() {
        // page.new makes each listener an inner instance of this fragment, so its clicks reach the
        // fragment's members.
        return page.new StopPlaybackListener();
    }

    @Override
    View.OnClickListener playListener(View row) {
        return page.new SelectListener(row);
    }

    @Override
    View.OnClickListener editListener() {
        return page.new EditRequestListener();
    }

    @Override
    View.OnClickListener menuListener() {
        return page.new ShowDialogListener();
    }
}
