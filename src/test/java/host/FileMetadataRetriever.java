package host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

/**
 * Host stand-in: MediaMetadataRetriever reads the duration and tags of the file itself (see
 * MediaEngine); a file it cannot read fails as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class FileMetadataRetriever extends ShadowMediaMetadataRetriever {

    /**
     * ffprobe reads the file itself. A file it cannot read as audio fails here, as on a device.
     * The tags of a readable file are stored against this source.
     */
    @Override
    public void setDataSource(DataSource source) {
        Map<Integer, String> tags = MediaEngine.probe(MediaEngine.pathOf(source));
        if (tags == null) {
            throw new IllegalArgumentException("setDataSource failed: cannot read " + MediaEngine.pathOf(source));
        }
        for (Map.Entry<Integer, String> tag : tags.entrySet()) {
            // probe gives null for any tag the file lacks, and such tags are skipped.
            if (tag.getValue() != null) {
                addMetadata(source, tag.getKey(), tag.getValue());
            }
        }
        super.setDataSource(source);
    }
}
