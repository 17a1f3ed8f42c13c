package host;

import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: on a device every file the user can reach lies under /storage, and the media
 * store keeps it on an external volume; only the system's own sounds (/system/media) are on the
 * internal one. Robolectric keeps its storage in temporary folders, which the framework would
 * take for the internal volume, so a path is mapped here as a device maps it, to the external
 * volume (which MediaStoreProvider keeps as one) unless it lies under /system.
 */
@Implements(MediaStore.Audio.Media.class)
public class MediaStorePaths {

    @Implementation
    protected static Uri getContentUriForPath(String path) {
        // Only paths starting with "/system/" go to the internal volume. All other paths go to the
        // external one, Robolectric's temporary folders included.
        return path.startsWith("/system/") ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }
}
