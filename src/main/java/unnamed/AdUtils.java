/*
 * Keeps process-wide static state and helpers for the app's screens. It caches the screen width,
 * picks a ReRingtoneEditor folder on a secondary storage volume, formats audio durations, builds
 * file URIs, and creates, sizes and attaches Google Mobile Ads banners and interstitials. Storage
 * setup runs from initAds to initStorageDir, which calls getStorageVolumes and sets storageDir.
 * getStorageRoot and getSaveFolderNote read storageDir afterwards, so they only give useful
 * results once that has run. Each ad-frequency check pairs with its save method through its own
 * SharedPreferences file holding one timestamp. Every field is public, static and mutable, and
 * nothing here is synchronized.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class AdUtils {

    public static boolean convertedToTemp = false;
    /**
     * Resolved once when the class is initialized, from the primary external storage directory. If
     * that is /storage/emulated/0, this becomes /storage/emulated/0/ReRingtoneEditor/temp.wav.
     */
    public static String tempWavPath = (Environment.getExternalStorageDirectory()
            .toString() +
            "/ReRingtoneEditor/temp.wav");

    public static String tempMp3Path = (Environment.getExternalStorageDirectory()
            .toString() +
            "/ReRingtoneEditor/temp.mp3");

    public static boolean playSelectionOnly = true;

    /**
     * Zero means the width has not been measured yet. The getters below fill these lazily and
     * never reset them, so later size changes, such as rotation, keep the first value.
     */
    public static int screenWidthDp = 0;
    public static int screenWidthPx = 0;

    /**
     * Divides the pixel width by the density and rounds the result. For example, 1080 px at
     * density 2.75 gives 392.7, which rounds to 393 dp. Only the first call measures; later calls
     * return the cache whatever activity they are given.
     */
    public static int getScreenWidthDp(Activity activity) {
        if (screenWidthDp == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidthDp = Math.round((float) displayMetrics.widthPixels / displayMetrics.density);
        }
        return screenWidthDp;
    }

    /**
     * Compares raw pixels, not dp, against 800. A width of 1080 px returns true, while exactly 800
     * px returns false.
     */
    public static boolean isTablet(Activity activity) {
        if (screenWidthPx == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidthPx = displayMetrics.widthPixels;
        }

        return (screenWidthPx > 800);
    }

    /**
     * storageDir stays empty until initStorageDir finds a folder it can create. storageRoot is
     * written only by getStorageRoot.
     */
    public static String storageDir = "";
    public static String storageRoot = "";

    // Takes the part of storageDir up to the second "/" found after the first character
    public static String getStorageRoot() {
        int index = 0;

        // Example: for "/storage/ABCD-1234/Android/data/x/files/ReRingtoneEditor", pass one finds
        // the slash at index 8 and gives "/storage". Pass two finds the slash at 18 and gives
        // "/storage/ABCD-1234". When no such slash exists, storageRoot keeps whatever it held
        // before. A null storageDir throws, which lands in the catch and yields "".
        for (int pass = 0; pass < 2; pass++) {
            try {
                index = AdUtils.storageDir.indexOf("/", index + 1);
                if (index > 0) {
                    AdUtils.storageRoot = AdUtils.storageDir.substring(0, index);
                }
            } catch (Exception e) {
                AdUtils.storageRoot = "";
                break;
            }
        }

        if (AdUtils.storageRoot == null) {
            return "";
        } else
            return AdUtils.storageRoot;

    }

    /**
     * On KitKat and later, it uses the volume list only to skip the primary volume. The folder
     * itself comes from the app-specific external directories, and the first one outside the
     * primary storage path is taken. On older platforms the volume path is used directly. The
     * first ReRingtoneEditor folder that exists after mkdirs wins; if none does, storageDir ends
     * as "".
     */
    public static void initStorageDir(Context context) {


        String externalStoredDir = Environment.getExternalStorageDirectory().toString();

        String[] storageVolumes = getStorageVolumes(context);

        for (int i = 0; i < storageVolumes.length; i++){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // Returns one entry per storage volume, and an entry is null when its volume is
                // unavailable, hence the null check below.
                File[] files = context.getExternalFilesDirs(null);

                for (File file : files) {
                    if (file != null) {
                        String path = file.getAbsolutePath();

                           // With primary storage at /storage/emulated/0, a files dir under that
                           // path is rejected. A files dir under /storage/ABCD-1234 is accepted
                           // and gives storageDir ".../files/ReRingtoneEditor".
                           if(!externalStoredDir.equals(storageVolumes[i]) && !path.contains(externalStoredDir) ) {
                               String tempStorageDir = path + "/ReRingtoneEditor";
                               File ringDir = new File(tempStorageDir);
                               if (!ringDir.exists()) {
                                   ringDir.mkdirs();
                               }
                               if (ringDir.exists()) {
                                   storageDir = tempStorageDir;
                                   // Returning here ends the whole method, not just the inner
                                   // scan, so later volumes are never tried.
                                   return;
                               }
                           }

                            // Reached for each candidate that is skipped or whose folder could not
                            // be created. This clears any earlier value, so only a success leaves
                            // a non-empty storageDir.
                            storageDir = "";

                    }
                }

            } else  {
                if (!storageVolumes[i].equals(externalStoredDir) && !storageVolumes[i].equals("")) {
                    String tempStorageDir = storageVolumes[i] + "/ReRingtoneEditor";
                    File ringDir = new File(tempStorageDir);
                    if (!ringDir.exists()) {
                        ringDir.mkdirs();
                    }
                    if (ringDir.exists()) {
                        storageDir = tempStorageDir;
                        break;
                    }
                    storageDir = "";
                }
            }

        }


    }

    /**
     * Runs at the app's start: finds the app's folder on a secondary volume.
     */
    public static void initAds(Activity activity) {
        initStorageDir(activity);
    }

    /**
     * Collects candidate volume roots in a HashSet, so duplicates collapse. The returned order
     * follows the set's iteration order, not insertion order. Which sources are used depends on
     * the EMULATED_STORAGE_TARGET and EXTERNAL_STORAGE environment variables and the platform
     * level.
     */
    public static String[] getStorageVolumes(Context context) {


        Set<String> volumes = new HashSet<>();
        String mainExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String secondaryExternalStorage = System.getenv("SECONDARY_STORAGE");
        String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(emulatedTarget)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                File[] files = context.getExternalFilesDirs(null);
                for (File file : files) {
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        // Cuts the app files path just before "Android/data". For example,
                        // "/storage/ABCD-1234/Android/data/x/files" becomes "/storage/ABCD-1234/",
                        // with a trailing slash.
                        path = path.substring(0, path.indexOf("Android/data"));
                        volumes.add(path);
                    }
                }
            } else {
                if (TextUtils.isEmpty(mainExternalStorage)) {
                    // Without EXTERNAL_STORAGE, every path in the fixed list is added, and none is
                    // checked for existence here.
                    volumes.addAll(Arrays.asList(getKnownSdCardPaths()));
                } else
                    volumes.add(mainExternalStorage);
            }
        } else {
            String name;
            // On JB MR1 and later, a numeric last segment of the primary path is treated as a
            // suffix. For example, "/storage/emulated/0" gives "0", so the volume becomes
            // EMULATED_STORAGE_TARGET + "/0". Otherwise the target alone is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = SLASH_PATTERN.split(path);
                String lastSegment = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    // Parsed only to test whether the segment is a number; the value itself is
                    // discarded.
                    Integer.valueOf(lastSegment);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }

                name = isDigit ? lastSegment : "";

            } else {
                name = "";
            }

            if (TextUtils.isEmpty(name)) {

                volumes.add(emulatedTarget);
            } else volumes.add(emulatedTarget + File.separator + name);


        }

        if (!TextUtils.isEmpty(secondaryExternalStorage)) {
            // SECONDARY_STORAGE may hold several paths joined by File.pathSeparator (":" on
            // Android), and each one becomes a separate volume.
            Collections.addAll(volumes, secondaryExternalStorage.split(File.pathSeparator));
        }

        String[] result = new String[volumes.size()];
        volumes.toArray(result);
        return result;
    }


    @SuppressLint("SdCardPath")
    private static String[] getKnownSdCardPaths() {

        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
    }

    /**
     * Splitting an absolute path on this pattern yields an empty first element. That is harmless,
     * because only the last element is read.
     */
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * Builds "[" followed by a folder, then appends a string resource directly with no separator.
     * When storageDir contains the package name, the folder is cut just before it. For example,
     * "/storage/X/Android/data/<pkg>/files/ReRingtoneEditor" shows as "/storage/X/Android/data/".
     */
    public static String getSaveFolderNote(Context context, boolean inStorageDir) {
        String packageName = context.getPackageName();
        String defaultStorageDir = Environment.getExternalStorageDirectory().toString();
        if (inStorageDir)
            return "[" + ((storageDir.contains(packageName)) ? storageDir.substring(0, storageDir.indexOf(packageName)) : storageDir) + context.getResources().getString(R.string.puchase_watermark_text);
        else
            return "[" + defaultStorageDir + context.getResources().getString(R.string.default_watermark_text);

    }


    /**
     * Returns false without touching the view when ads are disabled or the width falls outside 320
     * to 1200 dp, both ends included. For example, 393 dp sets the unit id and size and returns
     * true, while 1280 dp returns false.
     */
    public static boolean configureAdView(Activity context, AdView adView) {
        boolean result = false;

        if (!AdsConfig.adsEnabled) {
            return result;
        }
        int screenWidth = AdUtils.getScreenWidthDp(context);
        if (screenWidth >= 320 && screenWidth <= 1200) {
            result = true;
            adView.setAdUnitId(context.getString(R.string.admob_banner_ad_id));
            adView.setAdSize(AdSizes.responsiveBanner);
        }
        return result;
    }

    /**
     * Always returns "00:00" if the file cannot be read or has no duration. For example, 3725000
     * ms becomes 3725 s and "01:02:05", and exactly 3600 s prints "01:00:00". The file and the
     * retriever are closed even when reading fails.
     */
    public static String formatDuration(File soundFile) {
        String durationFormatted = "00:00";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(soundFile);
                    metaRetriever.setDataSource(inputStream.getFD());


                    String s = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (s != null) {
                        // Integer division truncates to whole seconds, so 59999 ms becomes 59 s
                        // and prints "00:59".
                        long duration = Long.parseLong(s) / 1000;
                        // In the short form the duration is below 3600, so duration / 60 % 60
                        // equals the whole minutes.
                        durationFormatted = duration >= 3600 ?
                                String.format(Locale.US, "%02d:%02d:%02d", (duration / 3600L), (duration / 60L % 60L),
                                        (duration % 60L)) :
                                String.format(Locale.US, "%02d:%02d", (duration / 60L % 60L),
                                        (duration % 60L));
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    metaRetriever.release();
                }

            }
        } catch (Exception ignored) {

        }

        return durationFormatted;
    }




    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.th.ringtone.maker.pro.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Only null arguments are filtered out. Any exception thrown by startService reaches the
     * caller.
     */
    public static void startServiceSafely(Context context, Intent audioServiceIntent) {
        if (context == null || audioServiceIntent == null) {
            return;
        }

        context.startService(audioServiceIntent);
    }

    // Save the time when an OPA ad is displayed
    public static void saveOpaShowTime(Context context, long showTime) {
        SharedPreferences preferences = context.getSharedPreferences("OPA_SHOW_TIME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("OPA_SHOW_TIME", showTime);
        editor.commit();
    }

    // Check if enough time has passed to show the OPA ad again
    public static boolean shouldShowOpaAd(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("OPA_SHOW_TIME", Context.MODE_PRIVATE);
        long lastShowTime = preferences.getLong("OPA_SHOW_TIME", 0);
        long currentTime = System.currentTimeMillis();

        // Check if 2 minutes have passed based on timestamps (in milliseconds)
        return (currentTime - lastShowTime) > (2 * 60 * 1000);
    }



    /**
     * When AdsConfig.testMode is set, the given unitId is replaced by a fixed literal id. The
     * listener is set before loadAd so load events reach it. Loading has only started when this
     * returns, so the ad may not be ready yet.
     */
    public static  InterstitialAd createInterstitialAd(Context context, String unitId, AdEventListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);

        interstitialAd.setAdUnitId(AdsConfig.testMode ? "ca-app-pub-3940256099942544/1033173712" : unitId);
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }

        interstitialAd.loadAd(buildAdRequest(context));

        return interstitialAd;
    }



    /**
     * Builds a new request with default settings on each call.
     */
    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /**
     * Returns null for a null context. The view starts GONE, and no method in this class sets it
     * back to VISIBLE; attachBanner only changes the container.
     */
    public static AdView createBannerAd(Context context, String adUnitId, AdEventListener listener) {
        if (context == null) {
            return null;
        }
        String defaultAdUnitId  = AdsConfig.testMode ? context.getString(R.string.admob_banner_test_ad_id) : adUnitId;
        AdView adView = new AdView(context);
        adView.setAdSize(AdSizes.bannerStandard);
        adView.setAdUnitId(defaultAdUnitId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));
        return adView;
    }
    /**
     * Same steps as createBannerAd, but the view is built on the application context with the
     * bannerAppContext size. The view's context is therefore not the passed activity.
     */
    public static AdView createBannerAdAppContext(Context context, String adUnitId, AdEventListener listener) {
        if (context == null) {
            return null;
        }
        String defaultAdUnitId  = AdsConfig.testMode ? context.getString(R.string.admob_banner_test_ad_id) : adUnitId;
        AdView adView = new AdView(context.getApplicationContext());
        adView.setAdSize(AdSizes.bannerAppContext);
        adView.setAdUnitId(defaultAdUnitId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));
        return adView;
    }

    /**
     * A view can have only one parent, so the ad is detached first. That is done by clearing every
     * child of its old parent, not just the ad. If the ad already sits in v, nothing changes. Any
     * exception is swallowed, which can leave the container partly updated.
     */
    public static void attachBanner(ViewGroup v, AdView adView)  {
        try {
            if (!AdsConfig.adsEnabled || adView == null) {
                v.setVisibility(View.GONE);
                return;
            }

            if (adView.getParent() != null) {
                if (adView.getParent() == v) {
                    return;
                } else
                    ((ViewGroup) adView.getParent()).removeAllViews();
            }

            v.setVisibility(View.VISIBLE);
            v.removeAllViews();
            v.addView(adView);
        } catch (Exception ignored){

        }

    }

    // Save the time when an FULL ad is displayed
    public static void saveFullAdShowTime(Context context, long showTime) {
        SharedPreferences preferences = context.getSharedPreferences("FULL_OPENEDITOR_SHOW_TIME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("FULL_OPENEDITOR_SHOW_TIME", showTime);
        editor.commit();
    }

    // Check if enough time has passed to show the FULL ad again
    public static boolean shouldShowFullAd(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FULL_OPENEDITOR_SHOW_TIME", Context.MODE_PRIVATE);
        long lastShowTime = preferences.getLong("FULL_OPENEDITOR_SHOW_TIME", 0);
        long currentTime = System.currentTimeMillis();

        // Check if 2 minutes have passed based on timestamps (in milliseconds)
        return (currentTime - lastShowTime) > (2 * 60 * 1000);
    }



    public static HashMap<String, String> sourcePaths = new HashMap<>();
    public static boolean decoding = false;
}
