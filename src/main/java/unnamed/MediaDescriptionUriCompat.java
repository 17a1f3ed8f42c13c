/*
 * Wraps MediaDescription's media-URI getter and MediaDescription.Builder's setter in static
 * methods that take Object and cast it to the platform class. Any other type throws
 * ClassCastException.
 */
package unnamed;

import android.media.MediaDescription;
import android.net.Uri;

public class MediaDescriptionUriCompat extends MediaCompatBase {
    public static Uri getMediaUri2(Object mediaDesc) {
        MediaDescription description = (MediaDescription)mediaDesc;
        return description.getMediaUri();
    }

    public static class MediaDescriptionBuilderCompat extends MediaCompatBuilderBase {
        public static void setMediaUri2(Object mediaDescBuilder, Uri mediaUri) {
            MediaDescription.Builder builder = (MediaDescription.Builder)mediaDescBuilder;
            builder.setMediaUri(mediaUri);
        }
    }
}
