package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.th.ringtone.maker.R;

/**
 * App settings, kept in the "app_settings" preferences file. commit() writes synchronously.
 */
public class AppSettings {

    private static SharedPreferences prefs(Context context) {
        // Every setting lives in this one private file.
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static int getLaunchCount(Context context) {
        // Returns 0 before the first stored count.
        return prefs(context).getInt("launch_count", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("launch_count", count).commit();
    }

    /**
     * The folder the editors save into, without a trailing "/".
     */
    public static String getFolderPath(Context context) {
        // With no stored path, the default is a folder under the external storage root.
        // FolderActivity stores File.getPath(), which has no trailing "/".
        return prefs(context).getString("folder_path",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/ReRingtoneEditor");
    }

    public static void setFolderPath(Context context, String path) {
        prefs(context).edit().putString("folder_path", path).commit();
    }

    public static boolean isInitialized(Context context) {
        return prefs(context).getBoolean("initialized", false);
    }

    // Stores the default save folder, so later changes to the default do not move it.
    public static void initialize(Context context) {
        // getFolderPath runs first, so an already stored path is written back unchanged.
        prefs(context).edit().putString("folder_path", getFolderPath(context))
                .putBoolean("initialized", true).commit();
    }

    public static boolean isFeedbackSent(Context context) {
        return prefs(context).getBoolean("feedback_sent", false);
    }

    public static void setFeedbackSent(Context context, boolean sent) {
        prefs(context).edit().putBoolean("feedback_sent", sent).commit();
    }

    // Whether the lists query and show the artist and album columns.
    public static boolean showArtistAlbum(Context context) {
        // Defaults to true. It shares the "extended_query" key with setExtendedQuery.
        return prefs(context).getBoolean("extended_query", true);
    }

    public static void setExtendedQuery(Context context, boolean extended) {
        prefs(context).edit().putBoolean("extended_query", extended).commit();
    }

    public static void setErrorFlag(Context context, boolean error) {
        prefs(context).edit().putBoolean("error", error).commit();
    }

    /**
     * Read from the resources each call and never stored.
     */
    public static String getTitle(Context context) {
        return context.getString(R.string.ringtones_title);
    }
}
