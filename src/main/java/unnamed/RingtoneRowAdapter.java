package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.th.ringtone.maker.R;

/**
 * The rows of the control screen's pages. The row of the file that plays (playingPath, "" for
 * none) shows the page's progress views and a stop target, the others a play target; the edit
 * and menu targets call back the page.
 */
public abstract class RingtoneRowAdapter extends CursorAdapterBase {
    private final LayoutInflater inflater;
    private final int progressLayout;
    /**
     * Starts as "" so no row plays. It must never be null: bindView calls equals on it for every
     * row.
     */
    private String playingPath = "";

    RingtoneRowAdapter(Context context, Cursor cursor, int flags, int progressLayout) {
        super(context, cursor, flags);
        inflater = LayoutInflater.from(context);
        this.progressLayout = progressLayout;
    }

    public String getPlayingPath() {
        return playingPath;
    }

    public void setPlayingPath(String path) {
        playingPath = path;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = inflater.inflate(R.layout.ringtone_row, parent, false);
        // The page's progress views go into row_progress once, when the row is made. Recycled rows
        // keep them, so bindView only shows or hides them.
        inflater.inflate(progressLayout, (ViewGroup) row.findViewById(R.id.row_progress), true);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        ((TextView) row.findViewById(R.id.row_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        // The short projection has no artist and album.
        int album = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        ((TextView) row.findViewById(R.id.row_artist)).setText(album < 0 ? ""
                : cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)) + " - " + cursor.getString(album));

        // A row whose DATA value is null never counts as playing.
        boolean playing = playingPath.equals(path);
        ImageView play = (ImageView) row.findViewById(R.id.row_play);
        play.setImageResource(playing ? R.drawable.cm_item_pause : R.drawable.ic_play_circle_outline_white_48dp);
        // Both listeners are set again on every bind because rows are reused, so a listener left
        // from another position must not stay.
        play.setOnClickListener(playing ? stopListener() : playListener(row));
        // GONE, not INVISIBLE, so rows that are not playing take no height for the progress views.
        row.findViewById(R.id.row_progress).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            bindProgress(row);
        }
        row.findViewById(R.id.row_edit).setOnClickListener(editListener());
        row.findViewById(R.id.row_menu).setOnClickListener(menuListener());
    }

    /** Hands the playing row's seek bar and duration text to the page. */
    abstract void bindProgress(View row);

    abstract View.OnClickListener stopListener();

    abstract View.OnClickListener playListener(View row);

    abstract View.OnClickListener editListener();

    abstract View.OnClickListener menuListener();
}
