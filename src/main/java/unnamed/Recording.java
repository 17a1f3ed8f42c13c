/*
 * Holds one recording's metadata and copies it into ContentValues keyed by the t_recordings column
 * names. RecordingDatabase inserts those values and then sets the id.
 */
package unnamed;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Recording {
    private int quality;
    private int duration;
    private Date startTime;
    private String fileName;
    private long id;
    private boolean newItem = true;
    private long fileSize = 0;

    public Recording(int quality, Date startTime, int duration, String fileName, boolean isNewItem, long fileSize) {
        this.quality = quality;
        this.duration = duration;
        this.startTime = startTime;
        this.fileName = fileName;
        this.newItem = isNewItem;
        this.fileSize = fileSize;
    }

    public void setStartTime(Date newStartTime) {
        this.startTime = newStartTime;
    }

    public void setDuration(int newDuration) {
        this.duration = newDuration;
    }

    public void setFileName(String newFileName) {
        this.fileName = newFileName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFileSize(long newFileSize) {
        this.fileSize = newFileSize;
    }

    /**
     * Clears the values first so a reused ContentValues keeps no old keys. id is not written
     * because the table assigns it.
     */
    public void toContentValues(ContentValues values) {
        values.clear();
        values.put("f_quality", this.quality);
        values.put("f_duration", this.duration);
        // Formats with the default locale and time zone; a null startTime makes format throw.
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        values.put("f_start_time", simpleFormatter.format(this.startTime));
        values.put("f_file_name", this.fileName);
        // The boolean is stored as 1 or 0 in the INTEGER column.
        values.put("f_new_item", this.newItem ? 1 : 0);
        values.put("f_file_size", this.fileSize);
    }
}
