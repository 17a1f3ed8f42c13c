package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's events and errors to logcat.
 */
public class DebugLog {

    /**
     * One tag for both levels, so logcat can filter the app's lines by it.
     */
    private static final String TAG = "RingtoneMaker";

    public static void logEvent(Context context, String event) {
        Log.d(TAG, event);
    }

    public static void logError(Context context, String error) {
        Log.e(TAG, error);
    }
}
