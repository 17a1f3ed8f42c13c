/*
 * Robolectric tests for EditSimpleActivity, the trim screen opened with a file path. They cover
 * the second-step buttons, slider dragging, playback with the playhead button, the keep and remove
 * modes, saving through the save dialog, and the failure dialog for unreadable input. Input files
 * come from Host.tone, whose second argument the labels show as the length in seconds. Saving
 * finishes through the main looper, so save() polls it; the written file's duration is measured by
 * running the ffprobe program, which has to be on the path.
 */
package com.th.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Host;
import io.apptik.widget.MultiSlider;
import unnamed.AfterSaveActionDialog;
import unnamed.AppSettings;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;

@RunWith(RobolectricTestRunner.class)
public class EditSimpleActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
    }

    /** Opens the editor as the ringtone list does: ACTION_EDIT with the file path as data. */
    private ActivityController<EditSimpleActivity> start(File file) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()));
        intent.setClassName(app, EditSimpleActivity.class.getName());
        // setup() creates, starts, resumes and shows the activity, so the views are laid out
        // before any clicks.
        return Robolectric.buildActivity(EditSimpleActivity.class, intent).setup();
    }

    private EditSimpleActivity open(File file) {
        return start(file).get();
    }

    private static String text(Activity activity, int id) {
        // Labels are trimmed because their text can carry spaces around the number.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private static void click(Activity activity, int... ids) {
        // Clicks run in the given order, and each one moves a value from where the previous click
        // left it.
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** Saves under the given name and type, waits for FFmpeg and returns the written file. */
    private static File save(EditSimpleActivity editor, String name, int type, String folder) throws Exception {
        click(editor, R.id.btn_done);
        // The save dialog is the newest dialog once btn_done has been clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        ((Spinner) dialog.findViewById(R.id.ringtone_type)).setSelection(type);
        dialog.findViewById(R.id.save).performClick();
        // Polls for up to 600 rounds of 50 ms, about 30 seconds, draining the main looper each
        // time. It stops once the editor finishes or the after-save dialog appears.
        for (int i = 0; i < 600 && !editor.isFinishing()
                && !(ShadowDialog.getLatestDialog() instanceof AfterSaveActionDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The expected path is the folder setting, then the subfolder, then the name with its
        // spaces dropped: "My Tone" becomes "MyTone.mp3".
        return new File(AppSettings.getFolderPath(editor) + folder + name.replace(" ", "") + ".mp3");
    }

    private static double seconds(File file) throws Exception {
        // ffprobe prints only the container duration as a bare number; stdout is read before
        // waitFor so the process cannot stall on a full pipe.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Double.parseDouble(out);
    }

    @Test
    public void keepModeSavesTheRangeUnderTheTypedName() throws Exception {
        File song = Host.tone(new File(app.getCacheDir(), "song.mp3"), 20);
        EditSimpleActivity editor = open(song);
        assertEquals("song.mp3", text(editor, R.id.file_name));
        assertEquals("20", text(editor, R.id.end_label));
        assertEquals("20", text(editor, R.id.range_length));

        // start +8, +2, -1 -> 9; end -8, +1 -> 13
        click(editor, R.id.start_right0, R.id.start_right2, R.id.start_left3, R.id.end_left0, R.id.end_right3);
        assertEquals("9", text(editor, R.id.start_time));
        assertEquals("13", text(editor, R.id.end_time));
        // In keep mode the length is end minus start: 13 - 9 = 4.
        assertEquals("4", text(editor, R.id.range_length));

        File out = save(editor, "My Tone", 0, "/music/");
        assertTrue(editor.isFinishing());
        // The saved audio must match the kept range within 0.2 s.
        assertEquals(4, seconds(out), 0.2);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(out.getPath()),
                new String[]{MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_MUSIC},
                MediaStore.MediaColumns.DATA + "=?", new String[]{out.getPath()}, null)) {
            // The media store row carries the typed title and IS_MUSIC set to 1.
            assertTrue(c.moveToFirst());
            assertEquals("My Tone", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        // The saved file also appears first in the app's own list, under the typed title.
        RingtoneItem item = RingtoneRepository.getInstance(app).getRingtones().get(0);
        assertEquals(out.getPath(), item.getPath());
        assertEquals("My Tone", item.getTitle());
    }

    @Test
    public void removeModeSavesTheRestOfTheFile() throws Exception {
        File song = Host.tone(new File(app.getCacheDir(), "song.mp3"), 20);
        EditSimpleActivity editor = open(song);
        click(editor, R.id.right_mode, R.id.start_right0, R.id.end_left0);
        // Removing 8 to 12 out of 20 seconds leaves 16.
        assertEquals("16", text(editor, R.id.range_length));

        // saved as a ringtone: the after-save dialog's "assign to contact" opens the contact chooser
        assertEquals(16, seconds(save(editor, "rest", 3, "/ringtones/")), 0.3);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser receives a media store URI for the new file, not its path.
        assertTrue(chooser.getData().toString().startsWith("content://media/"));
    }

    @Test
    public void draggingAThumbMovesItsLabelAndTheLength() throws Exception {
        EditSimpleActivity editor = open(Host.tone(new File(app.getCacheDir(), "song.mp3"), 20));
        MultiSlider slider = editor.findViewById(R.id.range_slider);
        float left = slider.getPaddingLeft();
        // One second spans the slider's inner width (width minus both paddings) divided by the
        // 20-second length.
        float step = (slider.getWidth() - left - slider.getPaddingRight()) / 20f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + 5 * step, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + 5 * step, 5, 0));
        // The start thumb, dragged 5 steps from the left edge, gives start 5 and length 20 - 5 =
        // 15.
        assertEquals("5", text(editor, R.id.start_time));
        assertEquals("15", text(editor, R.id.range_length));

        // end thumb, then the remove tab counts the rest of the file
        float right = left + 20 * step;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, right - 3 * step, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right - 3 * step, 5, 0));
        // The end thumb, moved 3 steps left, gives 17 and length 12; remove mode then counts 20 -
        // 12 = 8.
        assertEquals("17", text(editor, R.id.end_time));
        assertEquals("12", text(editor, R.id.range_length));
        click(editor, R.id.right_mode);
        assertEquals("8", text(editor, R.id.range_length));
    }

    @Test
    public void playStopsAtTheEndAndSetsTheStartAtThePlayhead() throws Exception {
        EditSimpleActivity editor = open(Host.tone(new File(app.getCacheDir(), "song.mp3"), 20));
        ImageView play = editor.findViewById(R.id.play_btn);
        click(editor, R.id.start_right0, R.id.end_left0, R.id.play_btn);
        assertEquals(R.drawable.ic_pause_circle_outline_white_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Playing 8 to 12 from the start, 2.5 s later the playhead is near 10.5, which the label
        // shows as 10; the length becomes 12 - 10 = 2.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        click(editor, R.id.start_curr_btn);
        assertEquals("10", text(editor, R.id.start_time));
        assertEquals("2", text(editor, R.id.range_length));

        click(editor, R.id.play_btn);
        // The remaining 2 s of the range end within 3 s, and the play icon comes back.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startHereInRemoveModeNearTheEndMovesTheEndToo() throws Exception {
        EditSimpleActivity editor = open(Host.tone(new File(app.getCacheDir(), "song.mp3"), 20));
        // A non-zero height shows that the layout has run before the buttons are used.
        assertTrue(editor.findViewById(R.id.start_time).getHeight() > 0);
        // remove 8..12; playing skips it, so 12.5 s later the playhead is at 16 s
        click(editor, R.id.right_mode, R.id.start_right0, R.id.end_left0, R.id.play_btn);
        ShadowLooper.idleMainLooper(12500, TimeUnit.MILLISECONDS);
        click(editor, R.id.start_curr_btn);
        assertEquals("16", text(editor, R.id.start_time));
        // The start label and the length both read 16 here.
        assertEquals("16", text(editor, R.id.range_length));
    }

    @Test
    public void leavingAPausedPlayReleasesThePlayerAndEndsItsLoops() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer the screen creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<EditSimpleActivity> screen = start(Host.tone(new File(app.getCacheDir(), "song.mp3"), 20));
        // Two clicks start playback and then pause it.
        click(screen.get(), R.id.play_btn, R.id.play_btn);
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // The player must have reached END, that is, been released; Duration.ZERO means no task is
        // left scheduled on the main looper.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void unreadableFileShowsTheFailureDialog() throws Exception {
        File junk = new File(app.getCacheDir(), "junk.mp3");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // The bytes are not audio, so loading fails.
            out.write("not a sound".getBytes());
        }
        EditSimpleActivity editor = open(junk);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exception_cant_get_file_size),
                shadowOf(dialog).getMessage().toString());
        // The dialog's positive button closes the editor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }
}
