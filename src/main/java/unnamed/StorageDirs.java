package unnamed;

import android.content.Context;
import android.os.Environment;

import java.util.Locale;

public class StorageDirs {

    /**
     * The root of the external storage, ending with "/".
     */
    public static String getBaseDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * Whole seconds as "mm:ss", or "h:mm:ss" from one hour on. For example 75 gives "01:15".
     */
    public static String formatTime(int seconds) {
        if (seconds >= 3600) {
            // Hours are not zero-padded: 3725 gives "1:02:05". Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below one hour the minutes stay within 0..59.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
