/*
 * Runs a full scan under Robolectric and checks which audio files it adds to the repository. The
 * test seeds the repository with a saved entry, an entry whose file never exists and a removed
 * entry. It places candidate files under external storage, including one already in the media
 * store, a text file and a 512-byte mp3. It then opens the ringtone list and the scan screen and
 * idles the main looper between steps so posted UI updates land before each assertion. The rows
 * and waitFor helpers come from RingtonesActivityTest.
 */
package com.th.ringtone.maker.activitys;

import static com.th.ringtone.maker.activitys.RingtonesActivityTest.rows;
import static com.th.ringtone.maker.activitys.RingtonesActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.th.ringtone.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import unnamed.AdUtils;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the current text of the view with this id; the cast throws if the id names a view that
     * is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanAddsJustTheNewAudioFilesToTheList() throws Exception {
        Host.install();
        AdUtils.storageDir = "";
        // Any AsyncTask queued through the paused-looper shadow runs directly on the thread that
        // queues it, with no background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = Environment.getExternalStorageDirectory();
        RingtoneRepository list = RingtoneRepository.getInstance(app);
        File saved = Host.tone(new File(root, "saved.mp3"), 1);
        list.insert(new RingtoneItem(saved.getPath(), "saved.mp3", "", "", 1));
        // gone.mp3 is inserted but never created on disk, and the deleted-items check later
        // expects it there, after the removed entry.
        RingtoneItem gone = new RingtoneItem(new File(root, "gone.mp3").getPath(), "gone.mp3", "", "", 1);
        list.insert(gone);
        RingtoneItem deleted = new RingtoneItem(Host.tone(new File(root, "deleted.mp3"), 1).getPath(), "deleted.mp3", "", "", 0);
        list.insert(deleted);
        // The entry is removed before the scan while its file still exists, so the scan must not
        // add it back.
        list.removeItem(deleted);
        File fresh = Host.tone(new File(root, "Music/new.mp3"), 1);
        File deep = Host.tone(new File(root, "Music/Old/deep.wav"), 1);
        File known = Host.tone(new File(root, "Music/known.mp3"), 1);
        // known.mp3 is registered in the media store before the scan, and the expected paths leave
        // it out.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, known.getPath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Neither of these two files is expected in the list: one is not audio, and the other has
        // an mp3 name but only 512 bytes.
        Files.write(new File(root, "Music/notes.txt").toPath(), new byte[2000]);
        Files.write(new File(root, "Music/tiny.mp3").toPath(), new byte[512]);

        // The ringtone list is opened first so the test can check that it shows the new rows once
        // the scan ends.
        RingtonesActivity ringtones = Robolectric.buildActivity(RingtonesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        scan.findViewById(R.id.button_scan).performClick();
        // The scan is treated as finished once the scan button's label changes to the restart
        // string.
        waitFor(() -> text(scan, R.id.button_scan).equals(app.getString(R.string.button_restart)));
        shadowOf(Looper.getMainLooper()).idle();

        // Two files count as found, new.mp3 and deep.wav; the two spaces before the files label
        // are part of the expected text.
        assertEquals(app.getString(R.string.found) + " 2  " + app.getString(R.string.mp3_files), text(scan, R.id.text_status));
        assertEquals(app.getString(R.string.mp3_found), text(scan, R.id.text_sd));
        List<String> paths = new ArrayList<>();
        for (RingtoneItem item : list.getRingtones()) {
            paths.add(item.getPath());
        }
        // The saved entry stays first, followed by the new files in scan order, Music/new.mp3
        // before Music/Old/deep.wav.
        assertEquals(List.of(saved.getPath(), fresh.getPath(), deep.getPath()), paths);
        assertEquals(List.of(deleted, gone), list.getDeletedItems());
        RingtoneItem found = list.getRingtones().get(2);
        assertEquals("deep.wav", found.getTitle());
        // The artist is the name of the folder holding the file: Old for Music/Old/deep.wav.
        assertEquals("Old", found.getArtist());
        // the open list was told to refresh
        assertEquals(List.of("saved.mp3", "new.mp3", "deep.wav"), rows(ringtones.getListView(), R.id.tv_filename));
        // A click while the button reads restart finishes the activity instead of scanning again.
        scan.findViewById(R.id.button_scan).performClick();
        assertEquals(true, scan.isFinishing());

        // a scan cancelled after it found a file adds that file once
        File later = Host.tone(new File(root, "later.mp3"), 1);
        ScanActivity again = Robolectric.buildActivity(ScanActivity.class).setup().get();
        again.findViewById(R.id.button_scan).performClick();
        // The half-second sleep gives the scan time to reach later.mp3 before the second click
        // cancels it; the list must then hold it exactly once, as its fourth entry.
        Thread.sleep(500);
        again.findViewById(R.id.button_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(later.getPath(), list.getRingtones().get(3).getPath());
        assertEquals(4, list.getRingtones().size());
    }
}
