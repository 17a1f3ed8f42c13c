/*
 * Records audio to an mp3 file in a Re_Recordings folder under StorageDirs.getBaseDir and stores
 * each finished take in RecordingDatabase. Every command intent first tries lazy setup, which
 * happens only once DeviceCheck returns 0, then dispatches on the command extra to the
 * AudioRecorder; callers build these intents with newCommandIntent. The recorder reports back
 * through ServiceHandler, whose messages 0 and 1 acquire and release a partial wake lock.
 * startRecording creates currentRecord and currentPath, which stopRecording then hands to
 * saveRecordingItem.
 */
package com.th.ringtone.maker.audiorecorder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.th.ringtone.maker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AudioRecorder;
import unnamed.DeviceCheck;
import unnamed.QualityHelper;
import unnamed.RecorderPrefs;
import unnamed.Recording;
import unnamed.RecordingDatabase;
import unnamed.StorageDirs;

/**
 * Started service, never bound, that drives an AudioRecorder through integer command extras: 2
 * start, 3 stop, 4 pause, 5 resume, 6 register a messenger, 7 unregister it.
 */
public class MainService extends Service {
    public static String EXTRA_COMMAND = "command";
    public static String EXTRA_MESSENGER = "messenger";
    public static int SERVICE_TOKEN = 1122334455;
    private PowerManager.WakeLock wakeLock;
    /**
     * True only after DeviceCheck passed and the database, recorder and wake lock exist. onDestroy
     * sets it back to false.
     */
    private boolean initialized = false;
    private RecordingDatabase recordingDb = null;
    private AudioRecorder recorder = null;
    /**
     * Set only by a successful start and cleared by saveRecordingItem, so at most one unsaved take
     * is pending.
     */
    private Recording currentRecord = null;
    private String currentPath = null;
    private Notification notification = null;
    private int progress = 0;
    /**
     * Created on the main thread with the service, so recorder messages are handled on the main
     * looper.
     */
    private Handler handler = new ServiceHandler();

    public static Intent newCommandIntent(Context context, int command) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If setup fails here because DeviceCheck returns non-zero, each later command retries it.
        initialized = false;
        initServices();
    }

    /**
     * The partial wake lock is only created here. It is acquired when the recorder posts what 0
     * and released on what 1 and in onDestroy.
     */
    private synchronized void createWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
    }

    /**
     * The isHeld checks keep repeated recorder messages from acquiring the lock again, and from
     * calling release on an unheld lock, which throws.
     */
    public synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public synchronized void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the recorder before the wake lock and database, so recording has stopped before
        // the lock goes.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        releaseWakeLock();
        if (recordingDb != null) {
            recordingDb.close();
            recordingDb = null;
        }
        notification = null;
        currentRecord = null;
        initialized = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients get recorder updates by sending a Messenger with command 6.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initServices();

        // While setup has not succeeded, every command is ignored.
        if (!initialized) {
            return START_NOT_STICKY;
        }
        // A missing command extra reads as 0 and falls to the default branch, doing nothing.
        int cmd = intent.getIntExtra(EXTRA_COMMAND, 0);
        switch (cmd) {
            case 2:
                startRecording();
                break;
            case 3:
                stopRecording();
                break;
            case 4:
                pauseRecording();
                break;
            case 5:
                resumeRecording();
                break;
            case 6:
                Parcelable target = intent.getParcelableExtra(EXTRA_MESSENGER);
                if (target != null) {
                    registerMessenger((Messenger) target);
                }
                break;
            case 7:
                unregisterMessenger();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private void initServices() {
        if (initialized) {
            return;
        }
        int status = DeviceCheck.checkDevice();
        if (status != 0) {
            return;
        }

        recordingDb = new RecordingDatabase(this, true);
        recorder = new AudioRecorder();
        recorder.setHandler(handler);
        createWakeLock();
        initialized = true;
    }

    /**
     * Start is accepted only in recorder states 0 and 1. Pause requires state 2 and resume
     * requires state 3.
     */
    private void startRecording() {
        if (recorder.getState() != 1
                && recorder.getState() != 0) {
            return;
        }
        final String sdCardPath = StorageDirs.getBaseDir(this)
                + "Re_Recordings/";
        File dir = new File(sdCardPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        Date date = new Date();
        int clash = 0;
        String clashString = "";
        String fileName;
        // Append a counter until the file name is not taken
        while (true) {
            fileName = getResources().getString(R.string.recording)
                    + "_" + dateFormatter.format(date) + clashString + ".mp3";
            String path = sdCardPath + fileName;
            if (!new File(path).exists()) {
                break;
            }
            clash++;
            clashString = "_" + clash;
        }
        currentPath = sdCardPath + fileName;
        Log.d("Server", "Alex: mRecordFullPath = " + currentPath);
        int volume = RecorderPrefs.getVolume(this);
        int qualityIndex = RecorderPrefs.getQuality(this);
        int sampleRate;
        int bitRate;
        // The stored quality index picks both the sample rate and the bit rate from a preset.
        QualityHelper.QualityPreset preset = QualityHelper.getQualityPreset(qualityIndex);
        sampleRate = preset.sampleRate;
        bitRate = preset.bitRate;
        // The Recording object exists only if start succeeded, and saveRecordingItem depends on it
        // being non-null. The take is the last record path whatever its length.
        if (recorder.start(currentPath, sampleRate, bitRate, volume)) {
            RecorderPrefs.setRecordPath(this, currentPath);
            currentRecord = new Recording(qualityIndex, date, 0, fileName,
                    true, 0L);
        }
    }

    private void stopRecording() {
        // Stop is ignored in states 0 and 1, so a paused recording can still be stopped.
        if (recorder.getState() == 1
                || recorder.getState() == 0) {
            return;
        }
        recorder.stopRecording();
        // Saving runs after the recorder stops, so the elapsed time it reads is final.
        saveRecordingItem();
    }

    private void pauseRecording() {
        if (recorder.getState() == 2) {
            recorder.pause();
        }
    }

    private void resumeRecording() {
        if (recorder.getState() == 3) {
            recorder.resume();
        }
    }

    private void registerMessenger(Messenger target) {
        recorder.registerClient(target);
    }

    private void unregisterMessenger() {
        // Command 7 unregisters the client.
        recorder.unregisterClient();
    }

    private void onStatusChanged(int status) {
    }

    private void prepareRecording() {

    }

    /**
     * Inserts the finished recording once, then clears currentRecord so a repeated stop inserts
     * nothing. A zero start time or duration discards the recording. Duration is stored in whole
     * seconds, as the recorder counts them.
     */
    private void saveRecordingItem() {
        if (currentRecord == null || currentPath == null) {
            return;
        }
        long startTime = recorder.getStartTime();
        long duration = recorder.getElapsedTime();
        if (startTime <= 0 || duration <= 0) {
            currentRecord = null;
            Log.e("Server", "Alex: mRecordItem = null");
            return;
        }
        long size = 0;
        File file = new File(currentPath);
        // If the file is missing, size stays 0. The last record path was stored in startRecording.
        if (file.exists()) {
            size = file.length();
            currentRecord.setFileName(file.getName());
        }
        currentRecord.setFileSize(size);
        currentRecord.setStartTime(new Date(startTime));
        currentRecord.setDuration((int) duration);
        recordingDb.insertRecording(currentRecord);
        currentRecord = null;
    }

    /**
     * Message 2 passes arg1 to onStatusChanged. Message 0 acquires the wake lock, and message 1
     * clears notification state and releases it.
     */
    class ServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    onStatusChanged(msg.arg1);
                    break;
                case 0:
                    prepareRecording();
                    acquireWakeLock();
                    break;
                case 1:
                    clearState();
                    releaseWakeLock();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops the notification reference and resets progress to 0 when the recorder reports message
     * 1.
     */
    private void clearState() {
        notification = null;
        progress = 0;
    }
}
