/*
 * Tests the two-page control screen that lists audio from the media store, one page for the
 * phone's storage and one for the SD card. Setup places external storage outside Robolectric's
 * temp folder so the app files folder counts as a second volume. The helpers make tone files with
 * matching media store rows, then open ControlActivity and wait until the chosen list has an
 * adapter. Tests read row titles straight from each adapter, press row buttons and the dialogs
 * they open, and check media store flags, toasts, started intents and looper state. A nested
 * provider models a media store that rejects the artist column.
 */
package com.th.ringtone.maker.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.th.ringtone.maker.EditSimpleActivity;
import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;
import com.th.ringtone.maker.activitys.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import host.MediaStoreProvider;
import unnamed.AdUtils;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // the phone's storage lies outside Robolectric's temp folder, whose app files folder (the one
    // getExternalFilesDirs gives) then is on a second volume: the SD card
    private final Path phone = Paths.get("target", "phone-storage").toAbsolutePath();
    /**
     * Parent of the first app files folder, used as the SD card root; it is set in setUp after
     * external storage has moved.
     */
    private File card;
    /**
     * Kept so a test can move the activity through lifecycle steps such as pause.
     */
    private ActivityController<ControlActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Changed before the card root is read, because that path is taken from
        // getExternalFilesDirs afterwards.
        ShadowEnvironment.setExternalStorageDirectory(phone);
        card = app.getExternalFilesDirs(null)[0].getParentFile();
        // Both fields are emptied for every test; the no-card case clears storageRoot again after
        // moving the public directory.
        AdUtils.storageDir = AdUtils.storageRoot = "";
    }

    private File audio(File file, String title) throws Exception {
        // Makes the tone file, then registers it in the media store under the given title.
        return row(Host.tone(file, 1), title);
    }

    /**
     * Adds only a media store row marked as music; the file itself is not created, as the
     * notes.txt case relies on.
     */
    private File row(File file, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    // what MainActivity does at start, then the Control button
    private ControlActivity open(int listId) throws Exception {
        // initAds is given a plain Activity that is built but never set up.
        AdUtils.initAds(Robolectric.buildActivity(Activity.class).get());
        controller = Robolectric.buildActivity(ControlActivity.class, new Intent(app, ControlActivity.class)).setup();
        ControlActivity activity = controller.get();
        ListView list = activity.findViewById(listId);
        // The list may still have no adapter right after setup, so open waits until it has one.
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 300 rounds, about 6 s, idling the main looper each time; on
        // timeout it just returns, and the next asserts report the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Builds every row through the adapter instead of reading visible children, so rows off
        // screen count too; no adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private int flag(File file, String column) {
        // Reads one integer column of the media store row whose DATA is this path; moveToFirst is
        // unchecked, so a missing row makes getInt throw.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void phonePageListsTheLibraryAndTheAppsOwnFilesSearchesAndScans() throws Exception {
        // Beta is added before Alpha, yet Alpha is listed first, so the library rows come out
        // ordered by title.
        audio(new File(phone.toFile(), "Music/beta.mp3"), "Beta");
        audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        // The text file with a music row and the card file gamma are left out, while the
        // repository's own.mp3 joins the library rows as Own.
        row(new File(phone.toFile(), "Music/notes.txt"), "Notes");
        audio(new File(card, "Music/gamma.mp3"), "Gamma");
        File own = Host.tone(new File(phone.toFile(), "Made/own.mp3"), 1);
        RingtoneRepository.getInstance(app).insert(new RingtoneItem(own.getPath(), "Own", "", "", 1));
        ControlActivity activity = open(R.id.listView);
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Alpha", "Beta", "Own"), titles(list));

        ((EditText) activity.findViewById(R.id.search_box)).setText("bet");
        assertEquals(Arrays.asList("Beta"), titles(list));
        ((EditText) activity.findViewById(R.id.search_box)).setText("");
        assertEquals(Arrays.asList("Alpha", "Beta", "Own"), titles(list));

        // The scan link starts ScanActivity.
        activity.findViewById(R.id.textScan).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playingRowShowsItsProgressUntilTheTrackEnds() throws Exception {
        audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        ControlActivity activity = open(R.id.listView);
        ListView list = activity.findViewById(R.id.listView);
        // Play on the first row shows its progress bar and starts the activity's media player.
        list.getChildAt(0).findViewById(R.id.row_play).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_progress).getVisibility());
        assertTrue(activity.mediaPlayer.isPlaying());

        // Moving the looper clock two seconds ahead passes the end of the track, after which the
        // progress bar is GONE.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_progress).getVisibility());
    }

    @Test
    public void leavingTheScreenEndsTheProgressLoop() throws Exception {
        audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        ControlActivity activity = open(R.id.listView);
        ((ListView) activity.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.row_play).performClick();
        // After pause, no task is left scheduled on the main looper, so progress updates have
        // stopped.
        controller.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void setAsRingtoneFlagsTheTappedFile() throws Exception {
        File alpha = audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        File beta = audio(new File(phone.toFile(), "Music/beta.mp3"), "Beta");
        ControlActivity activity = open(R.id.listView);
        ListView list = activity.findViewById(R.id.listView);
        // Row 1 is Beta because the rows are ordered by title.
        list.getChildAt(1).findViewById(R.id.row_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setAsRingtone).performClick();
        // Set as ringtone turns on IS_RINGTONE and turns off IS_MUSIC for the tapped row only,
        // then shows the song_set_as_ringtone toast.
        assertEquals(1, flag(beta, MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(0, flag(beta, MediaStore.Audio.Media.IS_MUSIC));
        assertEquals(0, flag(alpha, MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(app.getString(R.string.song_set_as_ringtone), ShadowToast.getTextOfLatestToast());

        // the type dialog starts on the file's own type: alarm for beta, then alpha confirmed untouched
        list.getChildAt(1).findViewById(R.id.row_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ringtoneInfo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_button_alarm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.prompt_ok).performClick();
        assertEquals(1, flag(beta, MediaStore.Audio.Media.IS_ALARM));
        list.getChildAt(0).findViewById(R.id.row_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ringtoneInfo).performClick();
        // Confirming with no choice keeps alpha as music and leaves IS_ALARM at 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.prompt_ok).performClick();
        assertEquals(0, flag(alpha, MediaStore.Audio.Media.IS_ALARM));
        assertEquals(1, flag(alpha, MediaStore.Audio.Media.IS_MUSIC));
    }

    @Test
    public void deletingAnAppListRowLeavesTheLibraryRows() throws Exception {
        audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        for (String name : new String[]{"one", "two"}) {
            File own = Host.tone(new File(phone.toFile(), "Made/" + name + ".mp3"), 1);
            RingtoneRepository.getInstance(app).insert(new RingtoneItem(own.getPath(), name, "", "", 1));
        }
        ControlActivity activity = open(R.id.listView);
        ListView list = activity.findViewById(R.id.listView);
        // "two" is the app list's entry 1, the number of alpha's media row
        list.getChildAt(2).findViewById(R.id.row_menu).performClick();
        // In this menu the showType button leads to the delete confirmation; only two.mp3 is
        // deleted, and the rows Alpha and one remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.showType).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.prompt_ok).performClick();
        assertFalse(new File(phone.toFile(), "Made/two.mp3").exists());
        assertEquals(Arrays.asList("Alpha", "one"), titles(list));
    }

    @Test
    public void aCardFileThatCannotBeDeletedKeepsItsRowAndTheScreen() throws Exception {
        // a folder with a file in it: the storage refuses to delete it
        File stuck = new File(card, "Music/stuck.mp3");
        // mkdirs makes stuck.mp3 a directory holding part.
        new File(stuck, "part").mkdirs();
        row(stuck, "Stuck");
        ControlActivity activity = open(R.id.sdcard_list);
        ListView list = activity.findViewById(R.id.sdcard_list);
        list.getChildAt(0).findViewById(R.id.row_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_type_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The row stays, the screen stays open, and the read_only toast is shown.
        assertEquals(Arrays.asList("Stuck"), titles(list));
        assertEquals(app.getString(R.string.read_only), ShadowToast.getTextOfLatestToast());
    }

    // a device whose media provider rejects the artist and album columns
    public static class ShortColumnsProvider extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any projection naming ARTIST is refused; a null projection, or one without it,
            // passes through to the normal provider.
            if (projection != null && Arrays.asList(projection).contains(MediaStore.Audio.Media.ARTIST))
                throw new IllegalArgumentException("no such column: artist");
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void bothPagesListTheirFilesWhenTheFullColumnsAreRejected() throws Exception {
        // Registers the provider under the media store authority, replacing the default one for
        // this test.
        Robolectric.setupContentProvider(ShortColumnsProvider.class, MediaStore.AUTHORITY);
        audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        audio(new File(card, "Music/gamma.mp3"), "Gamma");
        ControlActivity activity = open(R.id.sdcard_list);
        // open waits for the card list only, so the phone list is awaited separately.
        waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
        assertEquals(Arrays.asList("Gamma"), titles(activity.findViewById(R.id.sdcard_list)));
        assertEquals(Arrays.asList("Alpha"), titles(activity.findViewById(R.id.listView)));
    }

    @Test
    public void editChoiceOpensTheEditorOfThePageOnScreen() throws Exception {
        File alpha = audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        File gamma = audio(new File(card, "Music/gamma.mp3"), "Gamma");
        ControlActivity activity = open(R.id.sdcard_list);
        ((ListView) activity.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.row_edit).performClick();
        // On the phone page, btn_mp3 opens EditSimpleActivity with the file path as data.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mp3).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSimpleActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(alpha.getPath(), editor.getData().toString());

        ((ViewPager) activity.findViewById(R.id.control_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        ((ListView) activity.findViewById(R.id.sdcard_list)).getChildAt(0).findViewById(R.id.row_edit).performClick();
        // On the card page, btn_sd2 opens RingtoneEditActivity with the card file's path.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sd2).performClick();
        editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(gamma.getPath(), editor.getData().toString());
    }

    @Test
    public void cardPageListsOnlyTheCardAndIsEmptyWithoutOne() throws Exception {
        audio(new File(phone.toFile(), "Music/alpha.mp3"), "Alpha");
        audio(new File(card, "Music/gamma.mp3"), "Gamma");
        ControlActivity activity = open(R.id.sdcard_list);
        assertEquals(Arrays.asList("Gamma"), titles(activity.findViewById(R.id.sdcard_list)));
        assertEquals(Arrays.asList("Alpha"), titles(activity.findViewById(R.id.listView)));

        // the app's files folder on the phone's storage: no second volume
        ShadowEnvironment.setExternalStoragePublicDirectory(phone);
        // storageRoot is cleared again before the screen is reopened.
        AdUtils.storageRoot = "";
        activity = open(R.id.listView);
        // With no second volume the card list gets no adapter, and gamma now shows on the phone
        // page after Alpha.
        assertNull(((ListView) activity.findViewById(R.id.sdcard_list)).getAdapter());
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(activity.findViewById(R.id.listView)));
    }
}
