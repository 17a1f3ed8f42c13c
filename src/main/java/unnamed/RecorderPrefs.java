/*
 * Stores recording quality, gain and output path in the private "basic_preference"
 * SharedPreferences file. The getters default to quality 2, gain 0 and an empty path.
 */
package unnamed;

import android.content.Context;

public class RecorderPrefs {

    /**
     * commit() writes on the calling thread before returning, and its result is ignored.
     */
    public static void setQuality(Context context, int quality) {
        context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE).edit()
                .putInt("Quality_Selected", quality).commit();
    }

    /**
     * The default of 2 selects the 44100 Hz, 32 preset in QualityHelper.
     */
    public static int getQuality(Context context) {
        return context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE).getInt(
                "Quality_Selected", 2);
    }

    public static void setVolume(Context context, int gain) {
        context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE).edit()
                .putInt("Record_Volume", gain).commit();
    }

    public static int getVolume(Context context) {
        return context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE).getInt(
                "Record_Volume", 0);
    }

    public static void setRecordPath(Context context, String path) {
        context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE).edit()
                .putString("Record_Full_Path", path).commit();
    }

    public static String getRecordPath(Context context) {
        return context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE).getString(
                "Record_Full_Path", "");
    }
}
