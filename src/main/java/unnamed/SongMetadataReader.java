package unnamed;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * The title and artist tags of a sound file. A file without a title tag is named after the file
 * (without its extension); the artist stays empty when there is none.
 */
public class SongMetadataReader {

    public String title;
    public String artist = "";

    public SongMetadataReader(Activity activity, String path) {
        String name = new File(path).getName();
        // Cuts at the last dot: "my.tone.mp3" gives "my.tone". A name without a dot is kept whole.
        title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title tag keeps the file-name title, while an empty artist tag is taken as
            // it is.
            if (tag != null && tag.length() > 0) {
                title = tag;
            }
            tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (tag != null) {
                artist = tag;
            }
        } catch (Exception e) {
            // an unreadable file keeps the file name
        } finally {
            try {
                // Released in every case, and a failing release is swallowed so the constructor
                // never throws.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
