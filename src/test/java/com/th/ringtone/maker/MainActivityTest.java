/*
 * Drives the splash screen and the main menu under Robolectric and checks where each tap leads by
 * reading the next started intent from the activity's shadow. The opened helper clicks one view
 * and returns the class name of the component started next, so each button check consumes exactly
 * one queued intent. Permission tests grant or withhold storage and contacts permissions on the
 * application shadow before building MainActivity, then call onRequestPermissionsResult by hand.
 * The rating test writes the launch count before setup and expects the dialog as soon as setup
 * returns.
 */
package com.th.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.th.ringtone.maker.activitys.RingtonesActivity;
import com.th.ringtone.maker.audiorecorder.RecorderActivity;
import com.th.ringtone.maker.viewpager.ControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The storage pair the permission tests grant together; the result arrays passed to
     * onRequestPermissionsResult follow this order, read first and write second.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Clicks the view and pops the next started intent from the shadow's queue; it returns null
     * instead of throwing when the click started nothing, so a wrong or missing target shows up as
     * an assertion mismatch.
     */
    private static String opened(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashLeadsToTheMainMenu() throws Exception {
        Activity splash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        Intent next = null;
        // Polls up to 100 rounds of 100 ms, about ten seconds, sleeping in real time and then
        // idling the main looper each round; the loop stops as soon as an intent appears, and if
        // none does, next stays null and the test fails on the next line.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // Both permission groups are granted up front so every button opens its screen directly; a
        // permission request would put a request intent in the queue instead and throw off opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ControlActivity.class.getName(), opened(main, R.id.app_control_button));
        assertEquals(RecorderActivity.class.getName(), opened(main, R.id.app_recorder_button));
        assertEquals(ManageContactRingtoneActivity.class.getName(), opened(main, R.id.app_contact_button));
        assertEquals(RingtonesActivity.class.getName(), opened(main, R.id.app_create_button));
        assertEquals(SettingsActivity.class.getName(), opened(main, R.id.app_settings_button));

        // The feedback text starts a chooser, so the mail intent is the one wrapped in its
        // EXTRA_INTENT, and its data must be the mailto URI.
        main.findViewById(R.id.text_app_6).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:feedback@mailbox.example"), mail.getData());
    }

    @Test
    public void aPermissionOpensTheScreenOnlyWhenGranted() {
        // Nothing is granted here, so the control button raises a permission request, which
        // Robolectric records as a started ACTION_REQUEST_PERMISSIONS intent with request code
        // 6666.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.app_control_button).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(6666, shadowOf(main).getLastRequestedPermission().requestCode);

        // One of the two results is denied, so no screen opens and the denial toast shows; a grant
        // for the first entry alone is not enough.
        main.onRequestPermissionsResult(6666, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        // With request code 66662 and both results granted, the activity opens RingtonesActivity,
        // the same screen the create button opens.
        main.onRequestPermissionsResult(66662, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtonesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openFileOpensTheEditorAndASaveTheList() {
        // The open_file extra makes MainActivity start the editor for a result during setup, with
        // ACTION_EDIT and the path as the intent's data string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("open_file", "/sdcard/tone.mp3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("/sdcard/tone.mp3", edit.getDataString());

        // Handing RESULT_OK back from the editor makes the main screen move on to
        // RingtonesActivity.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(RingtonesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theThirdLaunchAsksForARating() {
        // A stored count of 2 makes this setup the third launch; the activity raises the count to
        // 3 and shows the rating dialog during setup.
        AppSettings.setLaunchCount(RuntimeEnvironment.getApplication(), 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rate button opens the store page of the pro package as the started intent's data and
        // also dismisses the dialog.
        rate.findViewById(R.id.rate_button).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.th.ringtone.maker.pro"),
                shadowOf(main).getNextStartedActivity().getData());
        assertTrue(!rate.isShowing());
        assertEquals(3, AppSettings.getLaunchCount(main));
    }

    @Test
    public void backThenExitFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back does not finish at once but shows an exit confirmation; after its positive button
        // the looper is advanced 200 ms of simulated time, so a finish posted with a delay up to
        // that long still counts.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(main.isFinishing());
    }
}
