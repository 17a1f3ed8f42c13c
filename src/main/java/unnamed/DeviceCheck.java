package unnamed;

import android.os.Environment;

/**
 * Checks that the external storage can take recordings: 0 when it is mounted and writable, 1 when
 * it is not there, 2 when it is read-only.
 */
public class DeviceCheck {

    public static int checkDevice() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 0;
        }
        // Every other state (removed, unmounted, shared and so on) gives 1.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 2 : 1;
    }
}
