/*
 * Robolectric tests for the two contact screens. ChooseContactActivity sets the ringtone passed in
 * its intent on a tapped contact. ManageContactRingtoneActivity lists contacts with their ringtone
 * titles and writes back a ringtone picked in the system picker. Each test inserts contacts
 * through the content resolver, opens a screen and drains the main looper. It then checks row
 * texts, the stored custom_ringtone column, toasts and whether the activity finishes. The search
 * tests drive each screen's toggle, text field and clear button and count the adapter's rows.
 */
package com.th.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    /**
     * Contacts are inserted here with display_name, starred and custom_ringtone columns.
     */
    private static final Uri CONTACTS = Uri.parse("content://com.android.contacts/contacts");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // WRITE_CONTACTS is granted in every test, but READ_CONTACTS only in the tests that need
        // the list, which lets the permission test see the request.
        Host.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * starred 1 marks a favourite and ringtone may be null; the returned URI's last segment is the
     * contact id that the tap test hands to the list.
     */
    private Uri contact(String name, int starred, String ringtone) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("starred", starred);
        values.put("custom_ringtone", ringtone);
        return app.getContentResolver().insert(CONTACTS, values);
    }

    /**
     * Gives null when the contact has no ringtone; try-with-resources closes the cursor.
     */
    private String ringtoneOf(Uri contact) {
        try (Cursor c = app.getContentResolver().query(contact, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("custom_ringtone"));
        }
    }

    /**
     * Runs every task queued on the main looper, so posted loads and rebinds finish before the
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list is short and unscrolled, so child index and adapter position match.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private ChooseContactActivity chooseContact(String ringtone) {
        // ACTION_EDIT carries the ringtone URI as data; setup() takes the screen through create,
        // start and resume.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(ringtone), app, ChooseContactActivity.class);
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void tappedContactGetsTheRingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Four contacts are inserted and three rows are expected: starred Bob, then Ann, then Cid.
        Uri ann = contact("Ann", 0, null);
        Uri bob = contact("Bob", 1, null);
        contact("", 0, null);
        Uri cid = contact("Cid", 0, "content://media/external/audio/media/3");
        ChooseContactActivity activity = chooseContact("content://media/external/audio/media/9");
        ListView list = activity.getListView();

        // starred first, then by name; the blank name is left out; only Cid has the ringtone mark
        assertEquals(3, list.getChildCount());
        assertEquals("Bob", row(list, 0, R.id.contactDisplayNameCol));
        assertEquals("Cid", row(list, 2, R.id.contactDisplayNameCol));
        // A row without a ringtone hides the mark as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.contactRingtoneIndicatorCol).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.contactRingtoneIndicatorCol).getVisibility());
        // the list's cursor walks its visible rows
        Cursor rows = ((CursorAdapter) list.getAdapter()).getCursor();
        rows.moveToPosition(1);
        // Moving from position 1 to the next row lands on 2, so the cursor's positions match the
        // list rows.
        assertTrue(rows.moveToNext());
        assertEquals(2, rows.getPosition());

        // a tap handed on with the row's id, as a key press does, while the cursor stands on the last bound row
        list.performItemClick(list.getChildAt(1), 1, Long.parseLong(ann.getLastPathSegment()));
        assertEquals("content://media/external/audio/media/9", ringtoneOf(ann));
        assertNull(ringtoneOf(bob));
        assertEquals("content://media/external/audio/media/3", ringtoneOf(cid));
        // The toast is the string resource, a space and the contact's name.
        assertEquals(app.getString(R.string.toast_ringtone_set) + " Ann", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chooseContactSearchFiltersByName() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contact("Ann", 0, null);
        contact("Dana", 0, null);
        contact("Bob", 0, null);
        contact("", 0, null);
        ChooseContactActivity activity = chooseContact("content://media/external/audio/media/9");
        ListView list = activity.getListView();
        View panel = activity.findViewById(R.id.search_panel);
        EditText search = activity.findViewById(R.id.search_text);

        activity.findViewById(R.id.search_toggle_button).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The mask keeps only the input class bits, leaving out flags such as capitalisation.
        assertEquals(InputType.TYPE_CLASS_TEXT, search.getInputType() & InputType.TYPE_MASK_CLASS); // a text keyboard
        // "an" matches Ann as well as Dana, so the filter ignores case; Bob and the blank name
        // drop out.
        search.setText("an");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear).getVisibility());
        // The count is already filtered before idle(), but the row views are checked only after
        // the looper has run.
        assertEquals(2, list.getAdapter().getCount());
        idle();
        assertEquals("Ann", row(list, 0, R.id.contactDisplayNameCol));
        assertEquals("Dana", row(list, 1, R.id.contactDisplayNameCol));
        search.getText().delete(1, 2); // one backspace: "a" still filters
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear).getVisibility());
        // Clearing empties the field and brings back all three named contacts.
        activity.findViewById(R.id.clear).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        activity.findViewById(R.id.search_toggle_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The back button finishes the screen.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chooseContactAsksForThePermission() {
        contact("Ann", 0, null);
        // Without READ_CONTACTS the screen requests it with code 6667 and sets no adapter.
        ChooseContactActivity activity = chooseContact("content://media/external/audio/media/9");
        assertEquals(6667, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.getListAdapter());

        String[] asked = {Manifest.permission.READ_CONTACTS};
        // A denied result only shows the permission_denied toast.
        activity.onRequestPermissionsResult(6667, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(asked);
        // Once the permission is granted, replaying the result with PERMISSION_GRANTED loads the
        // one contact.
        activity.onRequestPermissionsResult(6667, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, activity.getListAdapter().getCount());
    }

    private ManageContactRingtoneActivity manageContacts(ActivityController<ManageContactRingtoneActivity> controller) {
        List<Runnable> load = new ArrayList<>();
        // Async tasks are collected instead of run, so setup() can reach resume before the
        // contacts load; running them and draining the looper then delivers the result the way a
        // slower device would.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        ManageContactRingtoneActivity activity = controller.setup().get();
        load.forEach(Runnable::run); // the contacts arrive after the first resume, as on a phone
        idle();
        return activity;
    }

    /**
     * Inserts an audio row whose DATA points at a file made by Host.tone; both rows in the test
     * share that file and differ only by title.
     */
    private Uri media(String title) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, Host.tone(new File(app.getCacheDir(), "tone.mp3"), 1).getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void pickedRingtoneIsWrittenAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Uri chimes = media("Chimes");
        Uri bells = media("Bells");
        Uri ann = contact("Ann", 0, null);
        Uri bob = contact("Bob", 0, chimes.toString());
        contact("", 0, null);
        ActivityController<ManageContactRingtoneActivity> controller = Robolectric.buildActivity(ManageContactRingtoneActivity.class);
        ManageContactRingtoneActivity activity = manageContacts(controller);
        ListView list = activity.getListView();

        // The blank name is left out. Ann has no ringtone and shows unknown_ringtone, while Bob's
        // stored URI is shown as its media title.
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", row(list, 0, R.id.recipient));
        assertEquals(app.getString(R.string.unknown_ringtone), row(list, 0, R.id.sub_name));
        assertEquals("Chimes", row(list, 1, R.id.sub_name));
        Cursor rows = ((CursorAdapter) list.getAdapter()).getCursor();
        assertTrue(rows.moveToPosition(0) && rows.moveToNext());
        assertEquals(1, rows.getPosition());

        // With no ringtone set, Ann's picker opens on the default ringtone URI; Bob's picker opens
        // on Chimes.
        shadowOf(list).performItemClick(0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(list).performItemClick(1);
        picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(chimes, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // The result comes in while the screen is stopped, as it would on return from the picker.
        // It matches the last picker intent, which was started for Bob.
        controller.pause().stop();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bells));
        controller.restart().start().resume();
        idle();
        // Only Bob changes, and after the restart his row shows the new title.
        assertEquals(bells.toString(), ringtoneOf(bob));
        assertNull(ringtoneOf(ann));
        assertEquals("Bells", row(list, 1, R.id.sub_name));
    }

    @Test
    public void manageContactsSearchFiltersByName() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contact("Ann", 0, null);
        contact("Bob", 0, null);
        contact("", 0, null);
        ManageContactRingtoneActivity activity = manageContacts(Robolectric.buildActivity(ManageContactRingtoneActivity.class));
        View bar = activity.findViewById(R.id.searchbar);
        EditText search = activity.findViewById(R.id.search_field);

        activity.findViewById(R.id.magnifier_button).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT, search.getInputType() & InputType.TYPE_MASK_CLASS);
        // "bo" leaves Bob only; after one backspace the wipe button is still shown, and wiping
        // restores both named contacts.
        search.setText("bo");
        assertEquals(1, activity.getListAdapter().getCount());
        idle();
        assertEquals("Bob", row(activity.getListView(), 0, R.id.recipient));
        search.getText().delete(1, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wipe_button).getVisibility());
        activity.findViewById(R.id.wipe_button).performClick();
        assertEquals(2, activity.getListAdapter().getCount());
        activity.findViewById(R.id.magnifier_button).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // The close button finishes the screen.
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
