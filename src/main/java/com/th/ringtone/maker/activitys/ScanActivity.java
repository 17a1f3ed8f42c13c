/*
 * Lets the user walk external storage for audio files and adds the new ones to the ringtone
 * repository. When storage is mounted read-write, MediaQueryTask loads the media-store paths with
 * supported extensions into knownPaths. The scan button starts ScanFileTask on a new thread. That
 * task posts each candidate file as message 1 and completion as message 2 to ScanHandler on the
 * main thread. The handler filters candidates against knownPaths and the repository's saved and
 * deleted lists, keeps the rest in foundFiles, and on completion inserts them and runs
 * ScanFinishTask. A banner ad loads alongside, falling back through up to three ad unit ids.
 */
package com.th.ringtone.maker.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AdEventListener;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.AudioExtensions;
import unnamed.DebugLog;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;
import unnamed.ScanFinishTask;
import unnamed.ScannedFile;

public class ScanActivity extends Activity {
    /**
     * Columns requested for each media-store row; of these, this class reads only DATA, in
     * MediaQueryTask.
     */
    public static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"" };
    /**
     * True while a scan is meant to run; the cancel button clears it, and ScanFileTask stops its
     * walk then. Volatile, so the scan thread sees the cancel.
     */
    private volatile boolean scanning;
    private AdView adView;
    /**
     * Counts consecutive failed ad loads: 0 means the first unit id is in use, 1 the second and 2
     * the third.
     */
    private int adFailures = 0;
    private TextView scanButton = null;
    /**
     * Files accepted during the current scan. It is cleared when a scan starts and is read and
     * written only on the main thread, from click handlers and ScanHandler.
     */
    private List<ScannedFile> foundFiles = null;
    private TextView statusText = null;
    /**
     * Media-store paths collected by MediaQueryTask. Each run appends to the list and nothing here
     * clears it.
     */
    private ArrayList<String> knownPaths = null;
    private TextView resultText = null;
    /**
     * Built while the activity is constructed on the main thread, so its messages, including those
     * sent from the scan thread, are handled on the main looper.
     */
    private Handler handler = new ScanHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scan_activity);
        scanning = false;
        DebugLog.logEvent(this, "onCreateScan");
        knownPaths = new ArrayList<String>();
        checkStorage();
        resultText = (TextView) findViewById(R.id.text_sd);
        foundFiles = new ArrayList<ScannedFile>();
        scanButton = (TextView) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts each scan with an empty result list.
                foundFiles.clear();
                scanButton.setText(getString(android.R.string.cancel));
                // From now on the same button cancels. The cancel handler posts message 2 itself
                // because ScanFileTask sends no completion once scanning is false.
                scanButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        scanning = false;
                        handler.sendEmptyMessage(2);
                    }
                });

                // Must be set before the thread starts, since ScanFileTask returns at once when it
                // reads false.
                scanning = true;
                new Thread(new ScanFileTask()).start();
            }
        });
        statusText = (TextView) findViewById(R.id.text_status);
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Any exception thrown while setting up the ad is swallowed, so the scan screen still
        // opens.
        if (AdsConfig.adsEnabled) {
            try {
                loadAd();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the media query only for MEDIA_MOUNTED. Read-only, shared and every other state leave
     * knownPaths untouched.
     */
    private void checkStorage() {
        String removeableStorageState = Environment.getExternalStorageState();
        if (removeableStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
                || removeableStorageState.equals(
                        Environment.MEDIA_SHARED)) {
        } else if (removeableStorageState.equals(
                Environment.MEDIA_MOUNTED)) {
            // Collect the paths already known to the media store
            new MediaQueryTask().execute();
        }
    }

    /**
     * Queries external audio with the given selection and arguments, sorted by TITLE_KEY.
     */
    private Cursor queryAudio(String selection,
            String[] paramsArray) {
        return this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                selection,
                paramsArray,
                MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * Builds one LIKE per supported extension, ORed together, and excludes paths containing
     * espeak-data/scratch. With extensions mp3 and ogg it yields (((_DATA LIKE ?) OR (_DATA LIKE
     * ?))) AND (_DATA NOT LIKE ?) with arguments %.mp3, %.ogg and %espeak-data/scratch%. Argument
     * order must match placeholder order.
     */
    Cursor queryCandidates() {
        List<String> paramsList = new ArrayList<String>();
        String selection = "(";

        for (String s : AudioExtensions.getExtensions()) {
            paramsList.add("%." + s);
            // The selection is only "(" before the first term, so no leading OR is added.
            if (selection.length() > 1) {
                selection = selection + " OR ";
            }
            selection = selection
                    + "(_DATA LIKE ?)";
        }

        selection = "(" + selection + ")) AND (_DATA NOT LIKE ?)";
        paramsList.add("%espeak-data/scratch%");

        // When AdUtils.getStorageRoot() is non-empty, paths containing it are excluded as well,
        // and its pattern becomes the last argument.
        if (!AdUtils.getStorageRoot().isEmpty()) {
            String excludePattern = "%" + AdUtils.getStorageRoot() + "%";
            selection = "(" + selection + " AND (_DATA NOT LIKE ?)" + ")";
            paramsList.add(excludePattern);
        }
        return queryAudio(selection, paramsList.toArray(new String[paramsList.size()]));
    }

    /**
     * Linear exact-string match, run for every scanned file and again at completion.
     */
    private boolean isKnownPath(String path) {
        for (int i = 0; i < knownPaths.size(); i++) {
            if (path.equals(knownPaths.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a copy of the repository's deleted items. An entry counts only while its file still
     * exists on disk, so a deleted item whose file is gone never blocks a path.
     */
    private boolean isInDeletedList(String path) {
        ArrayList<RingtoneItem> deletedItems = new ArrayList<RingtoneItem>(
                RingtoneRepository.getInstance(this).getDeletedItems());
        for (RingtoneItem deletedItem : deletedItems) {
            if (deletedItem != null && deletedItem.getPath() != null
                    && new File(deletedItem.getPath()).exists()) {
                if (path.equals(deletedItem.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as isInDeletedList, applied to saved items: only entries whose file still exists
     * can match.
     */
    private boolean isInSavedList(String path) {
        ArrayList<RingtoneItem> savedItems = new ArrayList<RingtoneItem>(
                RingtoneRepository.getInstance(this).getSavedItems());
        for (RingtoneItem savedItem : savedItems) {
            if (savedItem != null && savedItem.getPath() != null
                    && new File(savedItem.getPath()).exists()) {
                if (path.equals(savedItem.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void loadAd() {
        loadAdUnit(getString(R.string.scan_activity_ad_unit_id));
    }

    /**
     * Each call builds a new AdView and replaces the field. The listener retries with the next
     * unit id when a load fails.
     */
    private void loadAdUnit(String adUnitId) {
        if (AdsConfig.adsEnabled) {
            adView = AdUtils.createBannerAd(getContext(), adUnitId,
                    new AdEventListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }
                            // First failure loads unit id 2 and second failure loads unit id 3. A
                            // failure while adFailures is already 2 resets it to 0 without
                            // retrying.
                            if (adFailures < 2) {
                                if (adView != null) {
                                    // Detaches the failed view before the field is replaced, so it
                                    // is not left in the layout.
                                    if (adView.getParent() != null) {
                                        ((ViewGroup) adView.getParent())
                                                .removeView(adView);
                                    }
                                }
                                adFailures++;
                                if (adFailures == 1) {
                                    loadAdUnit(getString(
                                            R.string.scan_activity_ad_unit_id2));
                                } else if (adFailures == 2) {
                                    loadAdUnit(getString(
                                            R.string.scan_activity_ad_unit_id3));
                                }
                            } else {
                                adFailures = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // A successful load resets the failure chain, then attaches the banner
                            // to the scan layout.
                            adFailures = 0;
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                            }
                            showAd();
                        }
                    });
        }
    }

    private void showAd() {
        AdUtils.attachBanner(
                (LinearLayout) findViewById(R.id.adViewScanActivity), adView);
    }

    @Override
    protected void onPause() {
        // adView stays null when ads are disabled or no unit has been requested, hence these null
        // guards in each lifecycle callback.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public Context getContext() {
        return ScanActivity.this;
    }

    /**
     * The query runs on a background thread while the cursor is read in onPostExecute on the main
     * thread, so knownPaths is only changed on the main thread.
     */
    class MediaQueryTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // A failed query yields null, and onPostExecute then leaves knownPaths as it was.
            try {
                return queryCandidates();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (cursor == null) {
                return;
            }
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    knownPaths.add(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor whether reading finished or threw.
                cursor.close();
            }
        }
    }

    /**
     * Breadth-first walk from the external storage root that reports audio files larger than 512
     * bytes through the handler. It ends with a what 2 message unless scanning turned false before
     * the walk ended.
     */
    class ScanFileTask implements Runnable {

        @Override
        public void run() {
            // A cancel that lands before the thread starts ends the task without message 2, since
            // the cancel handler already posted one.
            if (!scanning) {
                handler.removeCallbacks(this);
                return;
            }
            String rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            LinkedList<File> linkedListDir = new LinkedList<File>();
            File file = new File(rootPath);
            File[] files = file.listFiles();
            // An unlistable root finishes at once with message 2 and an empty result.
            if (files == null) {
                handler.sendEmptyMessage(2);
                return;
            }
            int i;
            // The root listing is handled before the queue loop: directories are queued and
            // supported files over 512 bytes are posted.
            for (i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    linkedListDir.add(files[i]);
                } else {
                    if (AudioExtensions.isSupported(files[i].getName())) {
                        if (files[i].length() > 512) {
                            ScannedFile scannedFile = new ScannedFile();
                            scannedFile.setName(files[i].getName());
                            scannedFile.setPath(files[i].getAbsolutePath());
                            handler.sendMessage(handler.obtainMessage(1,
                                    scannedFile));
                        }
                    }
                }
            }
            // Cancellation is checked once per dequeued directory, so a cancel stops the walk only
            // after the current listing is processed.
            while (scanning && !linkedListDir.isEmpty()) {
                File subDir = linkedListDir.removeFirst();
                if (subDir.isDirectory()) {
                    files = subDir.listFiles();
                    // Directories that cannot be listed are skipped.
                    if (files == null) {
                        continue;
                    }
                    for (i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            linkedListDir.add(files[i]);
                        } else {
                            if (AudioExtensions.isSupported(
                                    files[i].getName())) {
                                if (files[i].length() > 512) {
                                    ScannedFile scannedFile = new ScannedFile();
                                    scannedFile.setName(files[i].getName());
                                    scannedFile
                                            .setPath(files[i].getAbsolutePath());
                                    handler.sendMessage(handler.obtainMessage(1,
                                            scannedFile));
                                }

                            }
                        }
                    }
                } else {
                    // Covers a queued entry that is no longer a directory when dequeued, applying
                    // the same extension and size test.
                    if (AudioExtensions.isSupported(subDir.getName())) {
                        if (subDir.length() > 512) {
                            ScannedFile scannedFile = new ScannedFile();
                            scannedFile.setName(subDir.getName());
                            scannedFile.setPath(subDir.getAbsolutePath());
                            handler.sendMessage(handler.obtainMessage(1,
                                    scannedFile));
                        }

                    }
                }
            }
            // After a cancel no completion is sent, so the cancel's own message 2 is not repeated.
            if (scanning) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Handles scan messages on the main thread. Message 1 is one candidate; message 2 ends the
     * scan, whether it comes from ScanFileTask or the cancel button.
     */
    @SuppressLint("HandlerLeak")
    class ScanHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ScannedFile scannedFile = (ScannedFile) msg.obj;
                    // The count shown is taken before this file is added, so it lags by one for
                    // accepted files.
                    statusText.setText(String.format(getString(R.string.found)
                            + " %1d ", foundFiles.size())
                            + " "
                            + getString(R.string.mp3_files)
                            + " \n"
                            + scannedFile.getPath());
                    // A path already in the media store is not collected. Instead, any saved
                    // repository entry with that path whose file exists is removed.
                    if (isKnownPath(scannedFile.getPath())) {
                        ArrayList<RingtoneItem> savedItems = new ArrayList<RingtoneItem>(
                                RingtoneRepository.getInstance(ScanActivity.this)
                                        .getSavedItems());
                        for (RingtoneItem savedItem : savedItems) {
                            if (savedItem != null && savedItem.getPath() != null
                                    && new File(savedItem.getPath()).exists()) {
                                if (scannedFile.getPath().equals(savedItem.getPath())) {
                                    RingtoneRepository.getInstance(ScanActivity.this).removeItem(savedItem);
                                }
                            }
                        }
                        break;
                    }
                    if (isInDeletedList(scannedFile.getPath())) {
                        Log.d("Scan", "Alex: checkFileCreat = " + scannedFile.getPath());
                        break;
                    }
                    if (isInSavedList(scannedFile.getPath())) {
                        break;
                    }
                    // Accepted files are also broadcast to the media scanner so the media store
                    // indexes them.
                    foundFiles.add(scannedFile);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(scannedFile.getPath()))));
                    break;
                // Message 1 items the scan thread posted before a cancel can still be handled
                // after this completion message.
                case 2:
                    statusText.setText(String.format(getString(R.string.found)
                            + " %1d ", foundFiles.size())
                            + " "
                            + getString(R.string.mp3_files));
                    scanButton.setText(getString(R.string.button_restart));
                    // After completion the button no longer restarts the scan in place; it leaves
                    // the activity.
                    scanButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                    if (foundFiles.size() > 0) {
                        resultText.setText(getString(R.string.mp3_found));
                    } else {
                        resultText.setText(getString(R.string.no_mp3));
                    }
                    // Re-runs the media query asynchronously. Its results arrive after this
                    // handler returns, so the isKnownPath checks below still see the earlier list.
                    checkStorage();
                    if (!foundFiles.isEmpty()) {
                        ArrayList<ScannedFile> scannedItems = new ArrayList<ScannedFile>(
                                foundFiles);
                        for (ScannedFile scannedItem : scannedItems) {
                            // Inserts only files absent from the media-store list and not already
                            // saved. Because foundFiles was filtered when each file arrived, this
                            // mostly repeats that check.
                            if (!isKnownPath(scannedItem.getPath()) && !isInSavedList(scannedItem.getPath())) {
                                String folderName = "<unknown>";
                                File f = new File(scannedItem.getPath());
                                if (f.exists()) {
                                    // Uses the parent directory's name as the folder. If the file
                                    // has vanished, "<unknown>" is stored instead.
                                    folderName = f.getParentFile().getName();
                                }
                                RingtoneItem item = new RingtoneItem(
                                        scannedItem.getPath(),
                                        scannedItem.getName(),
                                        folderName, "music", 0);
                                RingtoneRepository.getInstance(ScanActivity.this).insert(item);
                            }
                        }
                    }
                    new ScanFinishTask(ScanActivity.this).execute();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
