/*
 * Builds the app's home screen, routes taps on its menu tiles to the other screens, and handles
 * app-wide chores at start-up. onCreate clears leftover temporary audio files and old log files,
 * starts ad setup and a background scan task, and may forward a file path from the launch intent
 * to the editor. Two banner ads load through a fallback chain of ad unit ids: the content banner
 * goes into the page once it loads, and the exit banner waits until the back button opens the exit
 * dialog. Permission-gated tiles open their screen at once when the helper check passes, and
 * otherwise onRequestPermissionsResult opens it once the grant arrives.
 */
package com.th.ringtone.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.activitys.RingtonesActivity;
import com.th.ringtone.maker.audiorecorder.RecorderActivity;
import com.th.ringtone.maker.viewpager.ControlActivity;

import java.io.File;

import unnamed.ScanFinishTask;
import unnamed.AdsConfig;
import unnamed.DebugLog;
import unnamed.AppSettings;
import unnamed.PermissionHelper;
import unnamed.AdUtils;
import unnamed.FeedbackMailer;
import unnamed.AdEventListener;
import unnamed.AdRequest;

public class MainActivity extends Activity implements View.OnClickListener {

    ///////////// Ads
    private final AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * Points at the same object as contentAdView after each loadContentAd call, so pause, resume
     * and destroy in the lifecycle methods act on the current content banner.
     */
    private AdView mainAdView;

    /**
     * Created in loadExitAd but shown only inside the exit dialog, so it is moved into that dialog
     * each time the dialog opens.
     */
    private AdView exitAdView;
    /**
     * Name of the private SharedPreferences file that stores the exit dialog checkbox state.
     */
    private final String exitPrefKey = "EXIT_APP_PREF_call_recorder";
    /**
     * Key inside that file whose boolean value follows the checkbox.
     */
    private final String exitSelectionKey = "EXIT_APP_SEL_call_recorder";
    private AlertDialog exitDialog;
    ////////

    private AdView contentAdView;
    /**
     * Counts fallback attempts for the content banner, from 0 to 2. It returns to 0 when an ad
     * loads or when the last fallback also fails.
     */
    private int contentAdRetries = 0;
    /**
     * Same counter for the exit banner, kept apart so one banner's failures do not use up the
     * other's fallbacks.
     */
    private int exitAdRetries = 0;

    private RelativeLayout controlButton = null;
    private RelativeLayout recorderButton = null;
    private RelativeLayout contactButton = null;
    private RelativeLayout ringtonesButton = null;
    private RelativeLayout settingsButton = null;
    private TextView emailLinkView = null;
    private TextView subtitleView = null;
    private TextView footnoteView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // File.delete returns false when the file is missing, so these calls are harmless on a
        // fresh install.
        new File(AdUtils.tempWavPath).delete();
        new File(AdUtils.tempMp3Path).delete();

        DebugLog.logEvent(this, "onCreateMain");

        AdUtils.initAds(this);

        new ScanFinishTask(MainActivity.this).execute();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Only a launch intent carrying an "open_file" extra goes straight to the editor. A
            // null value becomes an empty string so that Uri.parse gets a non-null argument.
            if ((bundle != null) && (bundle.containsKey("open_file"))) {
                String strPath = bundle.getString("open_file");
                if (strPath == null) {
                    strPath = "";
                }
                try {
                    Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(strPath));
                    editIntent.setClassName(this, RingtoneEditActivity.class.getName());
                    // Request code 1 is matched in onActivityResult, which opens the ringtone list
                    // when the editor returns RESULT_OK.
                    startActivityForResult(editIntent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        controlButton = findViewById(R.id.app_control_button);
        recorderButton = findViewById(R.id.app_recorder_button);
        contactButton = findViewById(R.id.app_contact_button);
        ringtonesButton = findViewById(R.id.app_create_button);
        settingsButton = findViewById(R.id.app_settings_button);
        emailLinkView = findViewById(R.id.text_app_6);
        String menuItem = "<u>"+getResources().getString(R.string.app_send_problem_report)+"</u>";
        emailLinkView.setText( Html.fromHtml(menuItem));
        subtitleView = findViewById(R.id.text_subtitle);
        // The subtitle and footnote are shown wrapped in parentheses, as in "(text)".
        subtitleView.setText("(" + getString(R.string.notification_ready) + ")");
        footnoteView = findViewById(R.id.text_ad_header);
        footnoteView.setText("(" + getString(R.string.app_info_footnote) + ")");

        //to overlap each other
        findViewById(R.id.img_home_settings_contap).bringToFront();
        findViewById(R.id.img_crop_contap).bringToFront();
        findViewById(R.id.img_manage_contap).bringToFront();
        findViewById(R.id.img_control_contap).bringToFront();
        findViewById(R.id.image_view_menu_about).bringToFront();

        LinearLayout appNameView= findViewById(R.id.ll_header);
        // calculate margins for main item
        Drawable settingsIcon = this.getResources().getDrawable(R.drawable.home_settings);
        // The settings icon's intrinsic height sets the row height for the header and the tile
        // labels below, so those rows scale with that drawable. Example: a 96 px icon gives 96 px
        // high rows with a 12 px top and left margin.
        int iconHeight = settingsIcon.getIntrinsicHeight();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, iconHeight);
        int px = iconHeight/8;
        lp.setMargins(px,px,0,0);
        appNameView.setLayoutParams(lp);

        TextView createLabel = findViewById(R.id.text_app_7);
        // The header and these four views share one LayoutParams instance, so all of them get the
        // same height and margins.
        createLabel.setLayoutParams(lp);
        TextView recorderLabel = findViewById(R.id.text_app_5);
        recorderLabel.setLayoutParams(lp);
        LinearLayout controlImageLayout = findViewById(R.id.app_control_button_img);
        controlImageLayout.setLayoutParams(lp);
        TextView contactsLabel = findViewById(R.id.text_app_12);
        contactsLabel.setLayoutParams(lp);


        emailLinkView.setOnClickListener(this);
        controlButton.setOnClickListener(this);
        recorderButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        ringtonesButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        //////////////////// Rate Dialog
        if (AdsConfig.rateDialogEnabled) {
            // Runs on every start when enabled, because the launch counter that decides whether to
            // show the dialog is kept in maybeShowRateDialog.
            maybeShowRateDialog();
        }
        //////////////////// Ads
        if (AdsConfig.adsEnabled) {
            // load the content and exit banners
            try {
                // Any exception from ad setup is swallowed here so that a failing ad load cannot
                // stop the home screen from opening.
                loadAds();
            } catch (Exception e) {
            }

        }

        // remove old log files
        File mRootFolder =  new File(Environment.getExternalStorageDirectory().toString()  +
                File.separator + "ReRingtoneEditor");
        // listFiles returns null when the folder does not exist or cannot be read, and the null
        // check covers that case.
        File filesInFolder[] = mRootFolder.listFiles();
        if (filesInFolder != null && filesInFolder.length > 0) {
            for (File file : filesInFolder) {
                String fileName = "";
                if (file != null && file.exists()) {
                    fileName = file.getName();
                    fileName = fileName.toLowerCase();
                    // Matching ignores case, so "LOGS3_a.TXT" is deleted just like "logs3_a.txt".
                    // Files with other names in the folder are kept.
                    if (fileName.startsWith("logs3") && fileName.endsWith(".txt")) {
                        file.delete();
                    }
                }
            }
        }

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_control_button) {
            // When the check returns false, nothing opens from this branch. Request code 6666 in
            // onRequestPermissionsResult opens the same screen after every permission is granted.
            if (PermissionHelper.hasStoragePermission(this)) {
                startActivity(new Intent(MainActivity.this, ControlActivity.class));
            }
        }
        else if (v.getId() == R.id.app_recorder_button) {
            // The recorder tile is the one tile that opens its screen with no permission check in
            // this method.
            startActivity(new Intent(MainActivity.this, RecorderActivity.class));
        }
        else if (v.getId() == R.id.app_contact_button) {
            if (PermissionHelper.checkContactPermission(this)) {
                startActivity(new Intent(MainActivity.this, ManageContactRingtoneActivity.class));
            }
        }
        else if (v.getId() == R.id.app_create_button) {
            // Same pattern as the control tile. The fallback path here is request code 66662.
            if (PermissionHelper.checkRingtonePermission(this)) {
                startActivity(new Intent(MainActivity.this, RingtonesActivity.class));
            }
        }
        else if (v.getId() == R.id.app_settings_button) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }
        else if (v.getId() == R.id.text_app_6) {
            // The third argument joins a localized string, a fixed tag and the app name, so
            // feedback mail can be told apart by app.
            FeedbackMailer.sendEmail(this, "feedback@mailbox.example", getResources().getString(R.string.setdef_settings_email) + " ringtonemaker1" + getString(R.string.all_appname));
        }
    }

    //////////////////// App Rate Dialog
    private void maybeShowRateDialog() {
        // Shows the rate dialog once. Starting from 0, the first two launches raise the count to 1
        // and then 2, the third launch shows the dialog and stores 3, and later launches change
        // nothing.
        if (AppSettings.getLaunchCount(this) == 2) {
            showRateDialog();
            AppSettings.setLaunchCount(this, 3);
        }
        else if (AppSettings.getLaunchCount(this) < 2) {
            AppSettings.setLaunchCount(this, AppSettings.getLaunchCount(this) + 1);
        }
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the shape drawn by the custom rate_dialog layout
        // show, instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.rate_dialog);

        TextView rateButton = dialog.findViewById(R.id.rate_button);
        TextView laterButton = dialog.findViewById(R.id.rate_later_button);

        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The catch covers a device with no app that can open the link, for example an
                    // ActivityNotFoundException. The dialog is dismissed in either case.
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.th.ringtone.maker.pro")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    //////////////////// App Exit Dialog

    private void showExitDialog() {

        // A new dialog is built on every back press. It reuses exitAdView, which attachAdView
        // pulls out of the previous dialog's holder.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_exit_dialog_title);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.exit_dialog, null);
        LinearLayout layout = dialogView.findViewById(R.id.exit_dialog_ad_holder);
        // If the exit banner has not been created, attachAdView does nothing, and the holder keeps
        // the visibility set in the layout.
        attachAdView(layout, exitAdView);
        final CheckBox checkBox = dialogView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // save the state of a check box to a preference file
                        SharedPreferences prefs = getSharedPreferences(exitPrefKey, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(exitSelectionKey, isChecked);
                        // The value is saved asynchronously with apply each time the box changes,
                        // not when the dialog closes.
                        editor.apply();
                    }
                }
        );
        alertDialog.setView(dialogView);

        alertDialog.setPositiveButton(R.string.all_exit_upper, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uses the exitDialog field instead of the callback's dialog argument. The field
                // still points at this dialog, because it is assigned right after create.
                MainActivity.this.exitDialog.dismiss();
                // The finish is delayed slightly so the dismiss can complete first (see
                // finishDelayed).
                finishDelayed();
            }
        });
        alertDialog.setNegativeButton(R.string.all_cancel_upper, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog= alertDialog.create();
        exitDialog.show();
    }

    private void attachAdView(ViewGroup layout, AdView adView) {
        try {
            if (adView != null) {
                // A View can have only one parent, and addView throws IllegalStateException if the
                // ad is still attached elsewhere. All views of the old holder are cleared, not
                // only the ad.
                if (adView.getParent() != null) {
                    ViewGroup oldHolder = (ViewGroup)adView.getParent();
                    oldHolder.removeAllViews();
                }
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                layout.addView(adView);
            }
        }
        catch (Exception e) {
            //do nothing
        }
    }

    private void finishDelayed() {
        // A Handler made with no arguments posts to the main thread's looper. The 150 ms delay
        // gives the dialog dismissal time to run before the activity closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.finish();
            }
        }, 150);
    }

    //////////////////// App LifeCycle
    @Override
    protected void onPause() {
        // Only the content banner is paused and resumed here. The exit banner gets no pause or
        // resume, and is only destroyed in onDestroy.
        if (mainAdView != null) {
            mainAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainAdView != null) {
            mainAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Both banners are destroyed because each holds its own ad resources. mainAdView holds the
        // content banner.
        if (mainAdView != null) {
            mainAdView.destroy();
        }
        if (exitAdView != null) {
            exitAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action, so the activity closes only through the exit dialog's
        // positive button.
        showExitDialog();
    }






    //////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Matches the editor launched from onCreate with request code 1. Any other result, or a
        // cancelled edit, leaves the user on the home screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(MainActivity.this, RingtonesActivity.class));
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Requests that end with no results stop here, before the loops read grantResults at each
        // index of permissions.
        if (grantResults.length == 0) return;
        switch (requestCode){

            // Each request code names the screen to open once every requested permission is
            // granted. If any single result is denied, the denial notice is shown and nothing
            // opens. An empty result (an interrupted request) opens nothing.
            case 66662: {
                for (int index = 0; index < permissions.length; index++){
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED ) {
                        PermissionHelper.showPermissionDenied(this);
                        return;
                    }
                }
                startActivity(new Intent(MainActivity.this, RingtonesActivity.class));
                return;
            }
            case 6667: {
                for (int index = 0; index < permissions.length; index++){
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED ) {
                        PermissionHelper.showPermissionDenied(this);
                        return;
                    }
                }
                startActivity(new Intent(MainActivity.this, ManageContactRingtoneActivity.class));
                return;
            }
            case 6666: {
                for (int index = 0; index < permissions.length; index++){
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED ) {
                        PermissionHelper.showPermissionDenied(this);
                        return;
                    }
                }
                startActivity(new Intent(MainActivity.this, ControlActivity.class));
                return;
            }
        }

    }


    /////////////////////////////////////////////////////////////////////////////
    // ads methods

    private void loadAds() {
        // loadContentAd and loadExitAd also check this flag, because they call themselves again
        // from the failure callbacks.
        if (AdsConfig.adsEnabled) {
            loadContentAd(getString(R.string.ads_content_ad_id_main));
            loadExitAd(getString(R.string.ads_exit_ad_id_main));
        }
    }


    private void loadContentAd(String adId) {
        if (AdsConfig.adsEnabled) {
            // The callbacks read the contentAdView field rather than a captured copy, so after a
            // fallback they act on the newest banner.
            contentAdView = AdUtils.createBannerAd(getContext(), adId, new AdEventListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (contentAdView != null) {
                        contentAdView.setVisibility(View.GONE);
                    }
                    // remove ad view from layout
                    if (contentAdRetries < 2) {
                        if (contentAdView != null && contentAdView.getParent() != null) {
                            ((ViewGroup)contentAdView.getParent()).removeView(contentAdView);
                        }
                        if (contentAdView != null) {
                            // The failed view is detached and destroyed before the field is
                            // replaced, so its ad resources are released rather than left with a
                            // stale banner.
                            contentAdView.destroy();
                        }
                        contentAdRetries++;
                        if (contentAdRetries == 1) {
                            loadContentAd(getString(R.string.ads_content_ad_id_list));
                        }
                        else if (contentAdRetries == 2) {
                            loadContentAd(getString(R.string.ads_content_ad_id_content));
                        }
                    }
                    else {
                        contentAdRetries = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    contentAdRetries = 0;
                    if (contentAdView != null) {
                        contentAdView.setVisibility(View.VISIBLE);
                    }
                    // Only the content banner is placed into the page when it loads. The exit
                    // banner waits for the exit dialog.
                    attachContentAd();
                }
            });
            // Keeps the lifecycle handle in step with the banner just created, including each
            // fallback attempt.
            mainAdView = contentAdView;
        }
    }


    private void attachContentAd() {
        LinearLayout layout = findViewById(R.id.layout_banner_ad);
        // Attaches the banner to the layout_banner_ad container; how it is attached is up to
        // AdUtils.attachBanner.
        AdUtils.attachBanner(layout, contentAdView);
    }


    private void loadExitAd(String adId) {
        if (AdsConfig.adsEnabled) {
            exitAdView = AdUtils.createBannerAd(getContext(), adId, new AdEventListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (exitAdView != null) {
                        exitAdView.setVisibility(View.GONE);
                    }
                    // remove ad view from layout
                    if (exitAdRetries < 2) {
                        if (exitAdView != null && exitAdView.getParent() != null) {
                            ((ViewGroup)exitAdView.getParent()).removeView(exitAdView);
                        }
                        if (exitAdView != null) {
                            exitAdView.destroy();
                        }
                        exitAdRetries++;
                        if (exitAdRetries == 1) {
                            loadExitAd(getString(R.string.ads_exit_ad_id_button));
                        }
                        else if (exitAdRetries == 2) {
                            loadExitAd(getString(R.string.ads_exit_ad_id_list));
                        }
                    }
                    else {
                        exitAdRetries = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    exitAdRetries = 0;
                    if (exitAdView != null) {
                        // A loaded exit banner is only made visible here. showExitDialog places it
                        // into the dialog later.
                        exitAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }



    /**
     * Returns the activity itself, which the ad helper calls use as their Context.
     */
    public Context getContext() {
        return this;
    }



}
