/*
 * Exercises the saved-sounds list: listing, search, the row menus for delete, set-as, edit and
 * info, and inline playback. add puts each file in three places, on storage through Host.tone, as
 * a music row in the media store and as an item in RingtoneRepository, so the screen and the
 * checks see the same file. Helpers find rows by file name after laying out the list at 480 by
 * 800, open a row's menu through its settings icon and take the latest dialog, and waitFor polls
 * with real sleeps and main-looper idling. The progress check reads the activity's handler and
 * runnable fields by reflection.
 */
package com.th.ringtone.maker.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.th.ringtone.maker.EditSimpleActivity;
import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import unnamed.AdUtils;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;

@RunWith(RobolectricTestRunner.class)
public class RingtonesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File tones = new File(Environment.getExternalStorageDirectory(), "Tones");

    @Before
    public void setUp() {
        Host.install();
        AdUtils.storageDir = "";
    }

    /**
     * Up to 400 rounds of 25 ms, ten seconds, idling the main looper after each sleep; the final
     * assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // a sound file on storage, in the media library and in the app's list, as the editors save it
    private RingtoneItem add(String name, String title, String artist, String album) throws Exception {
        // Each file is a one second tone, which the play test expects to show as 00:01.
        File file = Host.tone(new File(tones, name), 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The media row starts as music only; the set-as test checks that this flag drops to 0
        // once the file becomes a ringtone.
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        // Tests keep the returned instance and read its flags after acting in the screen, so they
        // expect the screen to change this same object.
        RingtoneItem item = new RingtoneItem(file.getPath(), title, artist, album, 1);
        RingtoneRepository.getInstance(app).insert(item);
        return item;
    }

    private static RingtonesActivity open() throws InterruptedException {
        RingtonesActivity activity = Robolectric.buildActivity(RingtonesActivity.class).setup().get();
        // The list adapter is set once loading is done, so the helper waits for it before any row
        // is read.
        waitFor(() -> activity.getListAdapter() != null);
        return activity;
    }

    /**
     * Builds each row fresh from the adapter, without laying out the list, and reads the TextView
     * with the given id.
     */
    static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Filled by openSearched so tests can compare the paths and flags of the two files.
     */
    private RingtoneItem bell, chime;

    // bell.mp3 and chime.mp3 listed, then searched
    private RingtonesActivity openSearched(String query) throws Exception {
        bell = add("bell.mp3", "Bell", "Ana", "Day");
        chime = add("chime.mp3", "Chime", "Bob", "Night");
        RingtonesActivity activity = open();
        search(activity, query);
        return activity;
    }

    private static void search(RingtonesActivity activity, String query) {
        ((TextView) activity.findViewById(R.id.et_search)).setText(query);
        // Setting the text runs the search, and idling runs what it posted to the main looper
        // before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the list row that shows the file name, laid out as on screen
    private static View row(RingtonesActivity activity, String fileName) {
        ListView list = activity.getListView();
        // Measuring and laying out the list at 480 by 800 makes it create child views for
        // getChildAt, so only rows that fit in the 800 px height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_filename)).getText().toString().equals(fileName)) {
                return row;
            }
        }
        throw new AssertionError(fileName + " not listed");
    }

    private static Dialog menu(RingtonesActivity activity, String fileName) {
        // The row's settings icon opens its menu, and the latest dialog is taken to be that menu.
        row(activity, fileName).findViewById(R.id.i_playback_settings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static boolean progressLoop(RingtonesActivity activity) {
        // True while progressUpdater is queued on the activity's handler, which is how the tests
        // tell whether the playback progress loop is running.
        Handler handler = ReflectionHelpers.getField(activity, "handler");
        return handler.hasCallbacks(ReflectionHelpers.getField(activity, "progressUpdater"));
    }

    /**
     * Finds media rows by _data path; its count drops to 0 once the row is removed.
     */
    private Cursor media(String path) {
        return app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path), null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
    }

    @Test
    public void listsTheAppsItemsAndSearchNarrowsThem() throws Exception {
        add("bell.mp3", "Bell", "Ana", "Café Songs");
        add("chime.mp3", "Chime", "Bob", "Night");
        // gone stays in the repository and the media store but its file is deleted, and the list
        // leaves it out, as the next assertions show.
        RingtoneItem gone = add("gone.mp3", "Gone", "Ana", "Night");
        new File(gone.getPath()).delete();

        RingtonesActivity activity = open();
        ListView list = activity.getListView();
        assertEquals(List.of("bell.mp3", "chime.mp3"), rows(list, R.id.tv_filename));
        assertEquals(List.of("Bell", "Chime"), rows(list, R.id.tv_titlename));
        assertEquals(List.of("Café Songs", "Night"), rows(list, R.id.tv_album));
        assertEquals(app.getString(R.string.ringtones_title),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        search(activity, "cafe"); // album, accents folded
        assertEquals(List.of("bell.mp3"), rows(list, R.id.tv_filename));
        assertEquals("cafe", app.getSharedPreferences("search_history", 0).getString("last_query", null));
        search(activity, "BOB"); // artist
        assertEquals(List.of("chime.mp3"), rows(list, R.id.tv_filename));
        search(activity, "zzz");
        // With no match the empty text shows; the clear button empties the query, brings both rows
        // back and hides the empty text again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        activity.findViewById(R.id.i_clear).performClick();
        assertEquals(List.of("bell.mp3", "chime.mp3"), rows(list, R.id.tv_filename));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void deleteRemovesTheTappedFileItsRowAndMediaRow() throws Exception {
        // Searching night leaves only chime, whose album is Night.
        RingtonesActivity activity = openSearched("night");

        // In this menu row_set_info is the delete action; its confirmation shows the delete
        // message and tv_positive confirms it.
        menu(activity, "chime.mp3").findViewById(R.id.row_set_info).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cm_delete_music_msg),
                ((TextView) confirm.findViewById(R.id.d_item_title)).getText().toString());
        confirm.findViewById(R.id.tv_positive).performClick();

        // Delete removes the file, its media row and its list row but leaves bell alone; clearing
        // the search then shows bell kept in the full list.
        assertFalse(new File(chime.getPath()).exists());
        assertEquals(0, media(chime.getPath()).getCount());
        assertEquals(List.of(), rows(activity.getListView(), R.id.tv_filename));
        assertTrue(new File(bell.getPath()).exists());
        assertEquals(1, media(bell.getPath()).getCount());
        search(activity, "");
        assertEquals(List.of("bell.mp3"), rows(activity.getListView(), R.id.tv_filename));
    }

    @Test
    public void aFileThatCannotBeDeletedKeepsItsRowAndTheScreen() throws Exception {
        RingtonesActivity activity = openSearched("night");
        new File(chime.getPath()).delete();
        new File(chime.getPath(), "part").mkdirs(); // a folder with a file in it: the storage refuses to delete it

        menu(activity, "chime.mp3").findViewById(R.id.row_set_info).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        // With deletion refused, the media row is kept and the failure toast shows instead.
        assertEquals(1, media(chime.getPath()).getCount());
        assertEquals(app.getString(R.string.cm_delete_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAfterASearchFlagsTheTappedItem() throws Exception {
        RingtonesActivity activity = openSearched("chime");

        // row_type_info opens the type dialog; choosing ringtone and confirming marks the media
        // row as ringtone and no longer music, and makes it the default ringtone, addressed by the
        // collection URI plus the row's _id.
        menu(activity, "chime.mp3").findViewById(R.id.row_type_info).performClick();
        Dialog setAs = ShadowDialog.getLatestDialog();
        setAs.findViewById(R.id.rb_ringtone).performClick();
        setAs.findViewById(R.id.tv_positive).performClick();

        Cursor row = media(chime.getPath());
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)));
        Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(chime.getPath()),
                row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The repository items change too: chime becomes a ringtone while bell, outside the
        // search, stays music.
        assertEquals(1, chime.getIsRingtone());
        assertEquals(0, bell.getIsRingtone());
        assertEquals(1, bell.getIsMusic());
        // the row shows its new type, and its menu now offers the ringtone actions
        assertEquals(View.VISIBLE, menu(activity, "chime.mp3").findViewById(R.id.row_assign_ringtone).getVisibility());

        // the dialog starts on the file's own type: confirmed untouched, it leaves bell as it is
        search(activity, "");
        // Confirming bell's dialog without a new choice keeps bell as music, so the default
        // ringtone still points at chime's row.
        menu(activity, "bell.mp3").findViewById(R.id.row_type_info).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertEquals(0, bell.getIsRingtone());
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void editChoiceOpensEitherEditorWithTheTappedFile() throws Exception {
        RingtonesActivity activity = openSearched("chime");

        // The edit choice offers two editors: trim_audio starts EditSimpleActivity with
        // ACTION_EDIT and merge_clips starts RingtoneEditActivity, each with the tapped file's
        // path as its data.
        menu(activity, "chime.mp3").findViewById(R.id.row_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.trim_audio).performClick();
        Intent simple = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSimpleActivity.class.getName(), simple.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, simple.getAction());
        assertEquals(chime.getPath(), simple.getDataString());

        menu(activity, "chime.mp3").findViewById(R.id.row_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.merge_clips).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(chime.getPath(), full.getDataString());
    }

    @Test
    public void playTogglesTheTappedRowAndInfoShowsItsFile() throws Exception {
        RingtonesActivity activity = openSearched("");

        // Tapping a file name plays that row: its progress layout shows with the one second length
        // as 00:01 while other rows keep theirs hidden, and a second tap on the same row hides it
        // again.
        row(activity, "chime.mp3").findViewById(R.id.tv_filename).performClick();
        View playing = row(activity, "chime.mp3");
        assertEquals(View.VISIBLE, playing.findViewById(R.id.progress_play_layout).getVisibility());
        assertEquals("00:01", ((TextView) playing.findViewById(R.id.txt_duration)).getText().toString());
        assertEquals(View.GONE, row(activity, "bell.mp3").findViewById(R.id.progress_play_layout).getVisibility());
        playing.findViewById(R.id.tv_filename).performClick();
        assertEquals(View.GONE, row(activity, "chime.mp3").findViewById(R.id.progress_play_layout).getVisibility());

        // the progress loop ends when the file plays to its end, and when the screen is paused
        row(activity, "bell.mp3").findViewById(R.id.tv_filename).performClick();
        assertTrue(progressLoop(activity));
        // Advancing two seconds of simulated time lets the one second file play out, which must
        // take progressUpdater off the handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progressLoop(activity));
        // A second activity plays bell and is then paused; the pause alone must stop its loop.
        ActivityController<RingtonesActivity> paused = Robolectric.buildActivity(RingtonesActivity.class).setup();
        waitFor(() -> paused.get().getListAdapter() != null);
        row(paused.get(), "bell.mp3").findViewById(R.id.tv_filename).performClick();
        assertFalse(progressLoop(paused.pause().get()));

        search(activity, "night");
        menu(activity, "chime.mp3").findViewById(R.id.row_references_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog prefixes the format MP3 and the file's full path with their title
        // strings.
        assertEquals(app.getString(R.string.type_info_title_string) + "MP3",
                ((TextView) info.findViewById(R.id.info_format)).getText().toString());
        assertEquals(app.getString(R.string.path_info_title_string) + chime.getPath(),
                ((TextView) info.findViewById(R.id.info_path)).getText().toString());
    }
}
