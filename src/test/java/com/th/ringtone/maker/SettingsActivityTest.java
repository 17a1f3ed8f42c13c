/*
 * Checks the save-folder choice across SettingsActivity, MoreActivity and FolderActivity, and the
 * feedback row's mail intent. setUp points AdUtils.storageDir at an app folder on a second volume
 * and creates it, and the folder list then starts with an SD entry before the internal one. The
 * long test walks FolderActivity by clicking rows by label, chooses a folder, saves from the full
 * editor and expects the file under that folder. It then pauses and resumes SettingsActivity,
 * which makes it show the new path and note; permission checks answer onRequestPermissionsResult
 * by hand.
 */
package com.th.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.th.ringtone.maker.folder.FolderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import unnamed.AdUtils;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    // the app's folder on a second volume
    private final String card = Environment.getExternalStorageDirectory().getParent() + "/card/Android/data/";

    @Before
    public void setUp() {
        // storageDir ends in the app's files folder on that volume, and the notes checked below
        // are built from the same card prefix.
        AdUtils.storageDir = card + app.getPackageName() + "/files/ReRingtoneEditor";
        new File(AdUtils.storageDir).mkdirs();
    }

    /**
     * Builds each row view fresh from the adapter and reads the TextView at child index 1, so the
     * row layout must keep the label as its second child.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        return labels;
    }

    /**
     * indexOf gives -1 for a label that is not listed, so callers pass only labels they know are
     * shown.
     */
    private static void open(ListView list, String label) {
        shadowOf(list).performItemClick(labels(list).indexOf(label));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chosenFolderIsTheSaveFolderSettingsShows() throws Exception {
        // Storage is granted first so the folder row opens FolderActivity directly instead of
        // asking.
        shadowOf(app).grantPermissions(STORAGE);
        File tones = new File(Environment.getExternalStorageDirectory(), "Tones");
        // Tones gets one subfolder and one file, and the list shows them as Sub then a.mp3.
        new File(tones, "Sub").mkdirs();
        new File(tones, "a.mp3").createNewFile();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.select_folder_layout).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), intent.getComponent().getClassName());

        // The intent SettingsActivity started is handed to a new FolderActivity, as the system
        // would do.
        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
        ListView list = folders.findViewById(R.id.folder_list);
        assertEquals(List.of(app.getString(R.string.sd_name), app.getString(R.string.internal_name)), labels(list));
        folders.findViewById(R.id.folder_choose_button).performClick(); // nothing open yet
        assertFalse(folders.isFinishing());
        open(list, app.getString(R.string.internal_name));
        folders.findViewById(R.id.folder_up_button).performClick(); // from a root back to the roots
        open(list, app.getString(R.string.sd_name));
        open(list, "Tones");
        assertEquals(List.of("Sub", "a.mp3"), labels(list));
        open(list, "a.mp3"); // a file does not open
        open(list, "Sub");
        assertEquals(List.of(), labels(list));
        folders.findViewById(R.id.folder_up_button).performClick();
        assertEquals(List.of("Sub", "a.mp3"), labels(list));
        // Choose takes the folder now open, Tones after going up from Sub, and closes the picker.
        folders.findViewById(R.id.folder_choose_button).performClick();
        assertTrue(folders.isFinishing());
        // the full editor saves into it
        Host.install();
        Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse(Host.tone(new File(tones, "b.mp3"), 5).getPath()))
                .setClassName(app, RingtoneEditActivity.class.getName());
        RingtoneEditActivity editor = Robolectric.buildActivity(RingtoneEditActivity.class, edit).setup().get();
        // The same wait as in the editor tests, up to 200 rounds of 50 ms, ten seconds, for the
        // info line to fill.
        for (int i = 0; i < 200 && ((TextView) editor.findViewById(R.id.info)).getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        editor.findViewById(R.id.done_btn).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText("chosen");
        ((Spinner) save.findViewById(R.id.ringtone_type)).setSelection(0);
        save.findViewById(R.id.save).performClick();
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(new File(tones, "music/chosen.mp3").exists());

        // Pausing and resuming makes settings show the new choice: the path with a trailing slash,
        // and a note of a bracket, the storage root and the default watermark text.
        settings.pause().resume();
        assertEquals(tones.getPath() + "/", text(settings.get(), R.id.path_text_view));
        assertEquals("[" + Environment.getExternalStorageDirectory() + app.getString(R.string.default_watermark_text),
                text(settings.get(), R.id.status_settings_text_view));
    }

    @Test
    public void folderRowAsksForStorageFirst() {
        // With nothing granted, the folder row raises permission request 6666.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.select_folder_layout).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals(6666, shadowOf(settings).getLastRequestedPermission().requestCode);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        settings.onRequestPermissionsResult(6666, STORAGE, new int[] {granted, denied});
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // The same code answered with both granted opens FolderActivity, after the earlier answer
        // with one denial started nothing and showed the denial toast.
        settings.onRequestPermissionsResult(6666, STORAGE, new int[] {granted, granted});
        assertEquals(FolderActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackRowMailsSupport() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.feedback_layout).performClick();
        // Feedback wraps an ACTION_SENDTO mail intent in a chooser; its subject joins a fixed
        // prefix, the app name and a version string.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@ringtone.example", mail.getDataString());
        assertEquals("Feedback: Ringtone Maker ringtonemaker11.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // checkActivities(true) makes starting an intent with no matching handler fail, so the
        // second click takes the missing-email path and shows its toast.
        shadowOf(app).checkActivities(true); // no mail app
        settings.findViewById(R.id.feedback_layout).performClick();
        assertEquals(app.getString(R.string.missing_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreShowsTheSameSaveFolder() {
        // Storage is granted so the save-as row in MoreActivity opens FolderActivity straight
        // away.
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
        more.get().findViewById(R.id.settings_item_save_as).performClick();
        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class,
                shadowOf(more.get()).getNextStartedActivity()).setup().get();
        open(folders.findViewById(R.id.folder_list), app.getString(R.string.internal_name));
        folders.findViewById(R.id.folder_choose_button).performClick();

        // MoreActivity is paused and resumed and SettingsActivity is built fresh, and both must
        // show AdUtils.storageDir with a trailing slash and the same note built from the card
        // prefix and the purchase watermark text.
        more.pause().resume();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String note = "[" + card + app.getString(R.string.puchase_watermark_text);
        assertEquals(AdUtils.storageDir + "/", text(more.get(), R.id.save_path));
        assertEquals(note, text(more.get(), R.id.note_save));
        assertEquals(AdUtils.storageDir + "/", text(settings, R.id.path_text_view));
        assertEquals(note, text(settings, R.id.status_settings_text_view));
    }
}
