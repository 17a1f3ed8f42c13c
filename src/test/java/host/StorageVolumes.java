package host;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

/**
 * Host stand-in for the device's storage volumes as MediaStore sees them: files outside the system
 * folder are on the primary external volume (Robolectric's storage lies outside /storage, which
 * MediaStore would otherwise take for the internal volume).
 */
@Implements(MediaStore.class)
public class StorageVolumes extends ShadowMediaStore {

    @Implementation
    protected static String getVolumeName(File path) {
        return path.getPath().startsWith(Environment.getRootDirectory().getPath())
                ? MediaStore.VOLUME_INTERNAL : MediaStore.VOLUME_EXTERNAL_PRIMARY;
    }
}
