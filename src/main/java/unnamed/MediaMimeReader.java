/*
 * Reads a media file's MIME type by path through MediaMetadataRetriever. It returns "" for a null
 * or empty path, before API 10, or when reading throws, and it can return null when the file has
 * no MIME entry.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

public class MediaMimeReader {
    public static String getMediaMimeType(String s_fpath) {
        String s_mime = "";
        if (s_fpath != null && !s_fpath.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever metaRetriever = null;
            try {
                metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(s_fpath);
                s_mime = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                Log.d("Mime", "Dana: getMediaMimeType = " + s_mime);

            } catch (Exception ex) {
            } finally {
              // release() declares IOException on newer platforms.
              try { if(metaRetriever != null) metaRetriever.release(); } catch (Exception ignored) { }
            }
        }
        return s_mime;
    }
}
