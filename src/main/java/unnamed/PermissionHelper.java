/*
 * Gathers the activities' permission checks behind one helper. Each public check passes a fixed
 * request code and permission group to check, which asks only for what is not yet granted. Two
 * more helpers open the system write-settings screen and show a denial toast.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.th.ringtone.maker.R;

import java.util.ArrayList;

/**
 * Runtime permission checks. Each check returns true when the permissions are granted; otherwise
 * it asks for them with its request code, returns false, and the activity goes on in
 * onRequestPermissionsResult.
 */
public class PermissionHelper {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};
    /**
     * The recorder check asks for storage writes along with audio recording.
     */
    private static final String[] RECORDER = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static boolean check(Activity activity, int requestCode, String[] permissions) {
        // Before Android 6.0 permissions are granted at install, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested; the answer comes back with this requestCode.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean hasStoragePermission(Activity activity) {
        return check(activity, 6666, STORAGE);
    }

    public static boolean checkRingtonePermission(Activity activity) {
        // Same storage group as hasStoragePermission, but code 66662 lets the result handler tell
        // this request apart.
        return check(activity, 66662, STORAGE);
    }

    public static boolean checkContactPermission(Activity activity) {
        return check(activity, 6667, CONTACTS);
    }

    public static boolean checkPermissions(Activity activity) {
        return check(activity, 6668, RECORDER);
    }

    /**
     * Opens the system screen where the user lets the app change the default sounds.
     */
    public static void requestWriteSettings(Activity activity) {
        // Below Android 6.0 nothing happens. The call does not wait for the user or report their
        // choice, so the caller has to check again later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    public static void showPermissionDenied(Activity activity) {
        Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_LONG).show();
    }
}
