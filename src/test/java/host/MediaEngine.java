package host;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in for the media engine: MediaPlayer and MediaMetadataRetriever get the real duration
 * and tags of the file behind each data source, read by ffprobe. A file descriptor is mapped to
 * its path through /proc/self/fd.
 */
public class MediaEngine {

    public static void install() {
        // Makes a source given by file descriptor carry its file's path as its key, so
        // pathOf(DataSource) below reads back a path, not a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Map<Integer, String> tags = probe(pathOf(source));
            // The duration is the DURATION value in milliseconds; the second MediaInfo argument,
            // 0, is the prepare delay.
            return tags == null ? null
                    : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(tags.get(MediaMetadataRetriever.METADATA_KEY_DURATION)), 0);
        });
    }

    static String pathOf(FileDescriptor fd) {
        // Reads the private int field "fd" of FileDescriptor through reflection.
        int n = ReflectionHelpers.getField(fd, "fd");
        try {
            // On Linux /proc/self/fd/N is a link to the opened file, and getCanonicalPath follows
            // it; if that fails, the link path itself is returned.
            return new File("/proc/self/fd/" + n).getCanonicalPath();
        } catch (java.io.IOException e) {
            return "/proc/self/fd/" + n;
        }
    }

    static String pathOf(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        // a content URI (e.g. a ringtone's) plays the file its provider row names
        if (path.startsWith("content:")) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(Uri.parse(path), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                // A null cursor or an empty result falls through and returns the URI string
                // unchanged.
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            }
        }
        return path;
    }

    /**
     * The file's duration (ms), bitrate, MIME type and tags by MediaMetadataRetriever key, or null
     * when ffprobe cannot read it as audio.
     */
    static Map<Integer, String> probe(String path) {
        try {
            // With default=noprint_wrappers=1 ffprobe prints plain key=value lines, with tags
            // written as "TAG:title=…"; errors are merged into the same stream.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0",
                    "-show_entries", "format=duration,bit_rate,format_name:format_tags=title,artist,album:stream=codec_type",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            Map<String, String> out = new HashMap<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        // Splits at the first '=', so "TAG:Title=A=B" gives key "title" and value
                        // "A=B"; lowercasing lets a tag match whatever case the file uses.
                        out.put(line.substring(0, eq).replace("TAG:", "").toLowerCase(), line.substring(eq + 1));
                    }
                }
            }
            // If a:0 selects no stream, no codec_type line is printed, so a file without audio is
            // rejected here along with a failed run and a missing or "N/A" duration.
            if (p.waitFor() != 0 || !"audio".equals(out.get("codec_type")) || !out.containsKey("duration")
                    || "N/A".equals(out.get("duration"))) {
                return null;
            }
            Map<Integer, String> tags = new HashMap<>();
            // Seconds become rounded milliseconds: "75.000000" gives "75000".
            tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(Math.round(Double.parseDouble(out.get("duration")) * 1000)));
            // A key ffprobe did not print gives null here; FileMetadataRetriever skips null
            // values.
            tags.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, out.get("bit_rate"));
            tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeOf(out.get("format_name")));
            tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, out.get("title"));
            tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, out.get("artist"));
            tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, out.get("album"));
            return tags;
        } catch (Exception e) {
            // Any failure also gives null: for example, ffprobe missing from the PATH, an
            // interrupt, or a number that cannot be parsed.
            return null;
        }
    }

    /**
     * ffprobe's format_name can be a comma list, such as "mov,mp4,m4a,3gp,3g2,mj2", which matches
     * "mov" and gives audio/mp4; a name with no match gives "audio/" plus the whole name.
     */
    private static String mimeOf(String format) {
        if (format == null) return null;
        if (format.startsWith("mp3")) return "audio/mpeg";
        if (format.startsWith("wav")) return "audio/x-wav";
        if (format.startsWith("mov")) return "audio/mp4";
        if (format.startsWith("flac")) return "audio/flac";
        if (format.startsWith("ogg")) return "audio/ogg";
        return "audio/" + format;
    }
}
