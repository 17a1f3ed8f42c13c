// Stand-in for the Android FFmpeg wrapper library's permission helper (packaged under the app's
// name): runtime permissions exist from API 23 (Marshmallow) on.
package com.th.ringtone.maker.opus;

import android.content.Context;
import android.os.Build;

public class PermissionModelUtil {

    public PermissionModelUtil(Context context) {
    }

    public boolean needPermissionCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
