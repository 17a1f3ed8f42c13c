/*
 * Runs the full audio editor on generated tone files and checks what it shows, what it saves and
 * where the saved file ends up. Each test opens a file through open, which builds the activity
 * from an ACTION_EDIT intent whose data is the bare file path, then waits with load or await,
 * which mix real sleeps with main-looper idling because loading finishes off the main thread.
 * Saving goes through the save helper, and the result is checked on disk, in the media store and
 * in RingtoneRepository. The controller field keeps the last editor's controller so a test can
 * drive it through pause, stop and destroy.
 */
package com.th.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import host.Host;
import unnamed.AdUtils;
import unnamed.AfterSaveActionDialog;
import unnamed.AppSettings;
import unnamed.AudioExtensions;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The Music folder on emulated external storage where the tests write their source tones.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
    /**
     * Set by open; only the lifecycle test reads it, to pause, stop and destroy the last editor.
     */
    private ActivityController<RingtoneEditActivity> controller;

    @Before
    public void setUp() {
        Host.install();
        // the app computes them once per process; each test has its own storage
        AdUtils.tempWavPath = new File(Environment.getExternalStorageDirectory(), "ReRingtoneEditor/temp.wav").getPath();
        AdUtils.tempMp3Path = new File(Environment.getExternalStorageDirectory(), "ReRingtoneEditor/temp.mp3").getPath();
    }

    /**
     * Uri.parse on a bare path gives a URI with no scheme whose string is the path itself, so the
     * editor's getDataString returns the path unchanged.
     */
    private RingtoneEditActivity open(File file) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()));
        intent.setClassName(app, RingtoneEditActivity.class.getName());
        return (controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup()).get();
    }

    /** Opens the file and waits for its info line. */
    private String load(RingtoneEditActivity editor) throws Exception {
        TextView info = editor.findViewById(R.id.info);
        // load goes through await, so a file whose info line never fills fails the test after the
        // timeout instead of returning an empty string.
        await(() -> info.getText().length() > 0);
        return info.getText().toString();
    }

    /**
     * Polls up to 600 rounds of 50 ms, about 30 seconds, idling the main looper after each sleep
     * so callbacks posted by background work run; it returns at once when the condition already
     * holds, and the final assert fails the test when it never does.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The metadata duration comes back as a string of milliseconds and is divided by 1000.0, so
     * 19000 becomes 19.0 seconds; a file with no duration entry makes parseInt throw and fails the
     * test.
     */
    private static double seconds(File file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());
        return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
    }

    /** Saves through the save dialog with the given name and type (0 music .. 3 ringtone). */
    private static void save(Activity editor, String name, int type) {
        // The done button opens the save dialog, and the latest dialog is taken to be it, so
        // nothing else may open a dialog between the click and this lookup.
        editor.findViewById(R.id.done_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(type);
        dialog.findViewById(R.id.save).performClick();
        // Runs what the save click posted to the main looper; callers still wait with await
        // afterwards, since the saved file is not checked until the editor signals it is done.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mp3SelectionIsSavedAsRingtoneAndGivenToAContact() throws Exception {
        RingtoneEditActivity editor = open(Host.tone(new File(dir, "tone.mp3"), 30));
        // load is called twice, once for the failure message and once for the value; the second
        // call returns at once because the info line is already filled.
        assertTrue(load(editor), load(editor).matches("MP3, 44100 Hz, \\d+ kbps, 30\\.0 seconds"));
        assertEquals("tone.mp3", text(editor, R.id.file_name));
        // 0-15 s at whole pixels: 14.99 s, shown truncated
        assertEquals("14", text(editor, R.id.duration));
        // The duration text drops the fraction, so these checks pin the selection only to within a
        // second.
        editor.findViewById(R.id.left_start_inc_01s).performClick();
        editor.findViewById(R.id.right_001s).performClick();
        assertEquals("20", text(editor, R.id.duration));
        // dragging the end marker 77 px (2 s) to the left
        MarkerView end = editor.findViewById(R.id.endmarker);
        // Each pair is a MotionEvent action and its x coordinate, with y kept at 0; 77 px for 2
        // seconds is 38.5 px per second, which takes the shown 20 down to 18.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 223}, {MotionEvent.ACTION_UP, 223}}) {
            end.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 0, 0));
        }
        assertEquals("18", text(editor, R.id.duration));

        // Type 3 saves as a ringtone; the file name loses the space, as the expected path
        // Mytone.mp3 shows, while the media title keeps "My tone".
        save(editor, "My tone", 3);
        // The test waits for the after-save dialog before touching the output file, the media
        // store or the repository.
        await(() -> ShadowDialog.getLatestDialog() instanceof AfterSaveActionDialog);
        File out = new File(AppSettings.getFolderPath(app) + "/ringtones/Mytone.mp3");
        // The file is expected at 19 seconds within 0.1, above the 18 shown, because the shown
        // value truncates the fraction just as 14.99 showed as 14 above.
        assertEquals(19, seconds(out), 0.1);
        // The media row is found by its _data path; by projection order, column 1 is the title and
        // column 2 the ringtone flag.
        Uri media = MediaStore.Audio.Media.getContentUriForPath(out.getPath());
        Cursor c = app.getContentResolver().query(media,
                new String[]{"_id", "title", "is_ringtone"}, "_data = ?", new String[]{out.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("My tone", c.getString(1));
        assertEquals(1, c.getInt(2));
        // get(0) must be the file just saved, so the check expects the repository to hold it
        // first.
        RingtoneItem item = RingtoneRepository.getInstance(app).getRingtones().get(0);
        assertEquals(out.getPath(), item.getPath());

        // Choosing a contact starts ChooseContactActivity with the media row's content URI, built
        // from the collection URI and the _id read from the cursor above.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(media, c.getString(0)), next.getData());
    }

    @Test
    public void removeModeSavesTheRestAsMusicInTheSourceFormat() throws Exception {
        // Each entry is the expected start of the info line; 705 kbps for WAV matches 44100
        // samples per second at 16 bits on one channel, 705600 bits per second, while the AAC
        // bitrate is left open.
        for (String format : new String[]{"WAV, 44100 Hz, 705 kbps", "AAC, 44100 Hz, "}) {
            String extension = format.startsWith("WAV") ? "wav" : "m4a";
            RingtoneEditActivity editor = open(Host.tone(new File(dir, "tone." + extension), 20));
            assertTrue(load(editor), load(editor).startsWith(format));
            assertTrue(load(editor), load(editor).endsWith(" kbps, 20.0 seconds"));
            // After remove mode the duration reads 5, the part of the 20 second file outside the
            // default selection of just under 15 seconds.
            editor.findViewById(R.id.remove_section).performClick();
            assertEquals("5", text(editor, R.id.duration));

            // Type 0 saves as music, into the music folder, with the source file's extension.
            save(editor, "rest", 0);
            // On success the editor shows the success toast, sets RESULT_OK and finishes, so
            // finishing is what the test waits for.
            await(editor::isFinishing);
            assertEquals(app.getString(R.string.edit_save_success), ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            assertEquals(5, seconds(new File(AppSettings.getFolderPath(app) + "/music/rest." + extension)), 0.05);
        }
    }

    @Test
    public void frameGainsAreTheLoudnessOfTheAudio() throws Exception {
        for (String name : new String[]{"tone.mp3", "tone.wav"}) {
            // AudioExtensions.create is given the path, null and an empty string; the middle frame
            // is read, away from both ends of the file, and 4096 / 1.414 is about 2896, with the
            // 200 tolerance covering the MP3 loss.
            AudioExtensions sound = AudioExtensions.create(Host.tone(new File(dir, name), 3).getPath(), null, "");
            // the tone's amplitude is 1/8 of full scale: an RMS level of 4096 / sqrt(2), a little less in MP3
            assertEquals(2896, sound.getFrameGains()[sound.getFrameCount() / 2], 200);
        }
    }

    @Test
    public void unreadableFilesShowTheErrorThatClosesTheEditor() throws Exception {
        // Each round writes 4096 zero bytes, once under a text name and once under an MP3 name;
        // both must bring up the read-error alert, whose positive button finishes the editor.
        dir.mkdirs();
        for (String name : new String[]{"notes.txt", "broken.mp3"}) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[4096]);
            }
            RingtoneEditActivity editor = open(file);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.read_error), shadowOf(error).getMessage().toString());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(editor.isFinishing());
            // Clearing the alert record keeps the next round's await from seeing this round's
            // dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void flacIsEditedAsItsWavCopy() throws Exception {
        // A FLAC source is reported with WAV info at 705 kbps, so the editor works on a WAV copy,
        // keeping the 10 second length in both the info line and the duration.
        RingtoneEditActivity editor = open(Host.tone(new File(dir, "tone.flac"), 10));
        assertEquals("WAV, 44100 Hz, 705 kbps, 10.0 seconds", load(editor));
        assertEquals("10", text(editor, R.id.duration));
    }

    @Test
    public void leavingAfterAPauseReleasesThePlayerAndEndsTheBlink() throws Exception {
        // The player field is filled only some time after loading, so the test waits for it and
        // keeps the instance before tapping play twice.
        RingtoneEditActivity editor = open(Host.tone(new File(dir, "tone.mp3"), 10));
        load(editor);
        await(() -> ReflectionHelpers.getField(editor, "player") != null);
        MediaPlayer player = ReflectionHelpers.getField(editor, "player");
        View play = editor.findViewById(R.id.play);
        play.performClick();
        play.performClick();
        editor.findViewById(R.id.back_btn).performClick();
        // Running the rest of the lifecycle must bring the player to END and leave no
        // blinkRunnable queued on blinkHandler; the fields are read by name through reflection, so
        // renaming them breaks this test.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Handler blink = ReflectionHelpers.getField(editor, "blinkHandler");
        assertFalse(blink.hasCallbacks(ReflectionHelpers.getField(editor, "blinkRunnable")));
    }

    @Test
    public void opusIsEditedAsItsMp3Copy() throws Exception {
        // An Opus source is reported as MP3 at 48000 Hz rather than the 44100 Hz of the other
        // tones.
        RingtoneEditActivity editor = open(Host.tone(new File(dir, "tone.opus"), 10));
        assertTrue(load(editor), load(editor).matches("MP3, 48000 Hz, \\d+ kbps, 10\\.0 seconds"));
    }
}
