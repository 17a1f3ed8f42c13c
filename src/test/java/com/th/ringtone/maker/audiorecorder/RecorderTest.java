/*
 * Exercises the voice recorder end to end under Robolectric, with the simulated microphone in
 * host.Microphone and a Services helper that delivers pending service work. Each test opens
 * RecorderActivity, drives it with clicks and permission results, then pumps the main looper and
 * the services together through settle until both are idle. Recordings are checked by running
 * ffmpeg and ffprobe as external processes: the file is decoded to 8 kHz mono 16-bit samples to
 * compare its length, bit rate, sample rate and peak level. Waits are bounded polls: recordUntil
 * watches the shown time, and awaitRecorderThread watches for the recording thread to exit.
 */
package com.th.ringtone.maker.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import host.Microphone;
import host.Services;
import unnamed.RecorderPrefs;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Both permissions are granted or refused together; the result arrays the tests pass back list
     * them in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by settle and by the denied-permission test, which checks that nothing was delivered.
     */
    private final Services services = new Services();

    @Before
    public void mountStorage() {
        // Each test starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void recordsTheToneAndSavesItToTheEditor() throws Exception {
        // A 440 Hz tone at amplitude 0.5, about -6 dB, against 0.25, about -12 dB, in the settings
        // test.
        Microphone.tone(440, 0.5);
        RecorderActivity recorder = open();
        TextView time = recorder.findViewById(R.id.rec_time);
        assertEquals("00:00", time.getText().toString());

        recorder.findViewById(R.id.rec_stop_button).performClick();
        // Without the permissions, the first record click only asks for them, under request code
        // 6668; the test answers with the same code.
        assertEquals(6668, shadowOf(recorder).getLastRequestedPermission().requestCode);
        settle();
        // No recordings folder exists before permission is given.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Re_Recordings").exists());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Both results are 0, PERMISSION_GRANTED, so recording starts.
        recorder.onRequestPermissionsResult(6668, PERMISSIONS, new int[]{0, 0});
        settle();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.rec_play_indicator).getVisibility());
        // While recording, the play indicator shows and the settings entry is hidden.
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.rec_settings).getVisibility());
        recordUntil(time, "00:03");

        File mp3 = stop(recorder);
        // The file name carries a date and time to the second, and the Re_Recordings folder sits
        // directly under external storage.
        assertTrue(mp3.getName().matches("Recording_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp3"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Re_Recordings"), mp3.getParentFile());
        assertTrue(Microphone.heard() > 1);
        // Decoded length in seconds is the sample count over 8000, within 0.3 s of what the
        // microphone delivered; for example 3.2 s heard should decode to about 25600 samples.
        assertEquals(Microphone.heard(), decode(mp3).length / 8000.0, 0.3);
        // Default quality yields a 32000 bit/s stream.
        assertEquals("32000", probe(mp3, "format=bit_rate"));
        // The take is also recorded in an SQLite database under ReVoiceRecorder; its first row
        // must name this file and hold a duration of at least 3, matching the 00:03 shown.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Environment.getExternalStorageDirectory(),
                "ReVoiceRecorder/voicerecords.db").getPath(), null, 0);
             Cursor row = db.rawQuery("SELECT f_file_name, f_duration FROM t_recordings", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(mp3.getName(), row.getString(0));
            assertTrue(row.getInt(1) >= 3);
        }

        recorder.findViewById(R.id.rec_save).performClick();
        // Saving broadcasts a media-scanner request for the file, starts RingtoneEditActivity with
        // the file path as data and finishes the recorder.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(mp3), scan.getData());
        Intent edit = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(mp3.getPath(), edit.getData().toString());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void settingsSetTheNextRecordingThatPausesAndIsDiscarded() throws Exception {
        Microphone.tone(440, 0.25);
        shadowOf(app).grantPermissions(PERMISSIONS);
        RecorderActivity recorder = open();
        recorder.findViewById(R.id.rec_settings).performClick();
        // Robolectric does not launch started activities, so the settings screen is built from the
        // intent the recorder sent.
        Activity settings = Robolectric.buildActivity(RecorderSettingsActivity.class,
                shadowOf(recorder).getNextStartedActivity()).setup().get();
        TextView quality = settings.findViewById(R.id.rec_quality_label);
        assertEquals(settings.getString(R.string.quality_44k_32), quality.getText().toString());
        settings.findViewById(R.id.rec_quality_option).performClick();
        // Picking the 8 kHz, 8 kb/s option updates the label and closes the dialog; the probes
        // later expect 8000 for both bit rate and sample rate.
        ShadowDialog.getLatestDialog().findViewById(R.id.quality_8k_8).performClick();
        assertEquals(settings.getString(R.string.quality_8k_8), quality.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        SeekBar gain = settings.findViewById(R.id.rec_volume_bar);
        // Six DPAD_RIGHT presses take the label to Volume 7, which the peak check later reads as a
        // 6 dB gain.
        for (int i = 0; i < 6; i++) {
            gain.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("Volume  7", ((TextView) settings.findViewById(R.id.rec_volume_label)).getText().toString());
        settings.findViewById(R.id.rec_settings_back).performClick();
        assertTrue(settings.isFinishing());

        // Wall-clock start of the run, used to show that the paused time is left out of the
        // recording.
        long start = System.nanoTime();
        recorder.findViewById(R.id.rec_stop_button).performClick();
        settle();
        TextView time = recorder.findViewById(R.id.rec_time);
        recordUntil(time, "00:01");
        // Tapping the stop area pauses rather than stops, so the play indicator goes to GONE.
        recorder.findViewById(R.id.rec_stop_area).performClick();
        settle();
        assertEquals(View.GONE, recorder.findViewById(R.id.rec_play_indicator).getVisibility());
        // a new screen (as after turning the phone) takes over the paused recording
        String paused = time.getText().toString();
        // A second activity is built while the first still exists; its time must not be behind the
        // paused value.
        recorder = open();
        time = recorder.findViewById(R.id.rec_time);
        assertTrue(time.getText().toString().compareTo(paused) >= 0);
        // Holds the pause for 1.5 s before the record icon resumes the take.
        Thread.sleep(1500);
        recorder.findViewById(R.id.rec_record_icon).performClick();
        settle();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.rec_play_indicator).getVisibility());
        recordUntil(time, "00:02");
        File mp3 = stop(recorder);
        // the 1.5 s of the pause are not recorded
        assertTrue(Microphone.heard() < (System.nanoTime() - start) / 1e9 - 1.3);
        short[] samples = decode(mp3);
        assertEquals(Microphone.heard(), samples.length / 8000.0, 0.3);
        assertEquals("8000", probe(mp3, "format=bit_rate"));
        assertEquals("8000", probe(mp3, "stream=sample_rate"));
        // a gain of 6 dB on a tone at -12 dB
        assertEquals(-6.0, 20 * Math.log10(peak(samples)), 1.0);

        // Discard deletes the file and finishes the activity.
        recorder.findViewById(R.id.rec_discard).performClick();
        assertFalse(mp3.exists());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void aTakeUnderASecondIsTheOneDiscarded() throws Exception {
        Microphone.tone(440, 0.5);
        shadowOf(app).grantPermissions(PERMISSIONS);
        RecorderActivity recorder = open();
        recorder.findViewById(R.id.rec_stop_button).performClick();
        settle();
        recordUntil(recorder.findViewById(R.id.rec_time), "00:01");
        // The first take runs at least one second and is saved, so it must survive the later
        // discard.
        File saved = stop(recorder);
        recorder.findViewById(R.id.rec_save).performClick();

        recorder = open();
        recorder.findViewById(R.id.rec_stop_button).performClick();
        settle();
        // About 0.3 s of recording, under a second; the file still exists until discard removes
        // it, and the earlier saved file stays.
        Thread.sleep(300);
        File shortTake = stop(recorder);
        assertTrue(shortTake.exists());
        recorder.findViewById(R.id.rec_discard).performClick();
        assertFalse(shortTake.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void deniedOrBusyMicrophoneLeavesTheRecorderIdle() throws Exception {
        // The simulated microphone is set busy, so recording cannot start even after permission is
        // granted.
        Microphone.busy();
        RecorderActivity recorder = open();
        // -1 is PERMISSION_DENIED for the first permission: the activity shows the
        // permission_denied toast and leaves nothing for the service.
        recorder.onRequestPermissionsResult(6668, PERMISSIONS, new int[]{-1, 0});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, services.deliver());

        shadowOf(app).grantPermissions(PERMISSIONS);
        recorder.findViewById(R.id.rec_stop_button).performClick();
        settle();
        // Waits for any recording thread to end, then settles again so the idle layout, with
        // settings shown and controls gone, reaches the views.
        awaitRecorderThread();
        settle();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.rec_settings).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.rec_controls).getVisibility());

        // Back in the idle state finishes the activity.
        recorder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(recorder.isFinishing());
    }

    private RecorderActivity open() throws Exception {
        // Builds a new activity from an explicit intent each time, so a test can open a second
        // screen after the first.
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(app, RecorderActivity.class)).setup().get();
        settle();
        return recorder;
    }

    /** Runs the main thread and the service until neither has anything left to do. */
    private void settle() throws Exception {
        // The looper is idled at least once, and the loop repeats while the last delivery did any
        // work, since delivered work may post new main-thread messages.
        do {
            ShadowLooper.idleMainLooper();
        } while (services.deliver() > 0);
    }

    /** Lets the recorder run until its time shows at least the given one. */
    private void recordUntil(TextView time, String shown) throws Exception {
        // Polls every 100 ms for up to 300 rounds, about 30 s; zero-padded mm:ss text compares in
        // time order, so 00:01 sorts before 00:02.
        for (int i = 0; i < 300 && time.getText().toString().compareTo(shown) < 0; i++) {
            Thread.sleep(100);
            settle();
        }
        assertTrue(time.getText().toString().compareTo(shown) >= 0);
    }

    /**
     * Stops the take, checks that save and discard show, waits for the recording thread to exit,
     * then returns the path stored in RecorderPrefs.
     */
    private File stop(RecorderActivity recorder) throws Exception {
        recorder.findViewById(R.id.rec_stop_button).performClick();
        settle();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.rec_save).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.rec_discard).getVisibility());
        awaitRecorderThread();
        settle();
        return new File(RecorderPrefs.getRecordPath(app));
    }

    private static void awaitRecorderThread() throws InterruptedException {
        // Looks for a live thread whose class is AudioRecorder's RecordingThread, polling every 50
        // ms for at most 600 rounds, about 30 s, and returns silently on timeout.
        for (int i = 0; i < 600 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().equals("unnamed.AudioRecorder$RecordingThread")); i++) {
            Thread.sleep(50);
        }
    }

    private static String probe(File file, String entry) throws Exception {
        // With no section wrapper and no key names, ffprobe prints just the value, for example
        // 32000 for format=bit_rate.
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1",
                file.getPath()).trim();
    }

    /** The file decoded by ffmpeg to 8 kHz mono; fails on any decoding error. */
    private static short[] decode(File file) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", file.getPath(), "-f", "s16le",
                "-ac", "1", "-ar", "8000", "-").redirectError(ProcessBuilder.Redirect.PIPE).start();
        // The whole of standard output is read before standard error is checked; it holds raw
        // little-endian 16-bit PCM.
        ByteBuffer pcm = ByteBuffer.wrap(p.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        // Any ffmpeg error text fails the test.
        assertEquals("", new String(p.getErrorStream().readAllBytes()));
        // Two bytes per sample; an odd trailing byte is dropped.
        short[] samples = new short[pcm.remaining() / 2];
        pcm.asShortBuffer().get(samples);
        return samples;
    }

    private static double peak(short[] samples) {
        int peak = 0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs(s));
        }
        // Dividing by 32768 makes full scale 1.0; a short promoted to int keeps abs(-32768) at
        // 32768 without overflow.
        return peak / 32768.0;
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into standard output, so probe errors come back inside the
        // returned text rather than failing here.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
