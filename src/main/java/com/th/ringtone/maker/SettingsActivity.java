/*
 * Drives the settings screen: rows for sharing, rating, contacting support, the privacy policy,
 * feedback, choosing the save folder and upgrading to pro, plus a version label and a banner ad.
 * initViews wires each row to a small inner listener class. onResume refreshes the folder path and
 * the save-folder note each time the screen returns, so a folder chosen in FolderActivity shows up
 * on return. The folder picker opens directly when storage permission is held, or from
 * onRequestPermissionsResult once no requested permission was denied. The banner retries through
 * two alternate unit ids on failure.
 */
package com.th.ringtone.maker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.folder.FolderActivity;

import unnamed.AdEventListener;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.AppSettings;
import unnamed.FeedbackMailer;
import unnamed.InterstitialAd;
import unnamed.PermissionHelper;

public class SettingsActivity extends Activity {

    /** UI Components */
    private ImageView backButton = null;
    private View shareButton = null;
    private View rateButton = null;
    private View contactEmailButton = null;
    private View privacyPolicyButton = null;
    private TextView folderPathText = null;
    private TextView versionText = null;
    private TextView statusText = null;
    private View folderButton = null;
    private View feedbackButton = null;

    private AdView adView;// ad admob
    /**
     * Counts consecutive banner load failures, from 0 to 2, and picks the fallback unit id.
     */
    private int adFailureCount = 0;
    private InterstitialAd interstitialAd;
    private View proUpgradeButton = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_activity); 
        // context must be set before any click, because FeedbackClickListener reads it.
        context = this;      
        initViews();
        
		// Show ad
        if (AdsConfig.adsEnabled) {

	        try {
	           // Ad setup errors are swallowed so the settings rows still work.
	           loadBannerAd();
	        } catch (Exception ignore) {
	        }
        }

    } // end create
   
    @Override
    public void onDestroy() {

        if (adView != null) {

        	adView.destroy();

        }
        backButton = null;
        shareButton = null;
        rateButton = null;
        contactEmailButton = null;
        privacyPolicyButton = null;
        folderButton = null;
        feedbackButton = null;
        proUpgradeButton = null;
        super.onDestroy();
    } // end destroy



    @Override
    protected void onResume() {

        super.onResume();

        if (adView != null) {adView.resume();}

        // Update path if needed
        if (folderPathText != null) {
            // Shows the path with a trailing slash, so a path "/x/Ringtones" reads
            // "/x/Ringtones/".
            folderPathText.setText(AppSettings.getFolderPath(this) + "/");
        }

        if (statusText != null) {
            // The note's variant is true only when the chosen folder equals AdUtils.storageDir;
            // an empty storageDir never counts as a match.
            if (!AdUtils.storageDir.isEmpty()
                    && AppSettings.getFolderPath(this).equals(AdUtils. storageDir)) {
                statusText.setText(AdUtils.getSaveFolderNote(this, true));
            } else {
                statusText.setText(AdUtils.getSaveFolderNote(this, false));
            }
        }

    } // end resume
   
    //---pause ads
  	@Override
  	public void onPause() {
  		if (adView != null) {adView.pause();}
  		super.onPause();
  	}
    /**
     * Inits the views.
     */
    private void initViews() {

        // initialize the button image buttons
        backButton = (ImageView) findViewById(R.id.settings_back_image_view);
        backButton.setOnClickListener(new CloseClickListener());

        shareButton = findViewById(R.id.share_app_layout);
        shareButton.setOnClickListener(new ShareAppClickListener());

        rateButton = findViewById(R.id.rate_app_layout);
        // The rate row opens the store page, or the support mail when no app shows it.
        rateButton.setOnClickListener(new RateClickListener());

        contactEmailButton = findViewById(R.id.contact_us_layout);
        contactEmailButton.setOnClickListener(new ContactEmailClickListener());

        privacyPolicyButton = findViewById(R.id.privacy_policy_layout);
        privacyPolicyButton.setOnClickListener(new PrivacyPolicyClickListener());

        versionText = (TextView) findViewById(R.id.version_text_view);
        // Joins the version word and the app_version string with a space.
        versionText.setText(getResources().getString(R.string.version) + " "
                + getResources().getString(R.string.app_version));

        folderPathText = (TextView) findViewById(R.id.path_text_view);

        folderButton =  findViewById(R.id.select_folder_layout);
        folderButton.setOnClickListener(new FolderClickListener());

        statusText = (TextView) findViewById(R.id.status_settings_text_view);

        feedbackButton = findViewById(R.id.feedback_layout);
        feedbackButton.setOnClickListener(new FeedbackClickListener());

        proUpgradeButton = (View) findViewById(R.id.remove_ad_layout);
        // The upgrade row is made visible only when not pro, but its listener is set either way.
        if (!AdsConfig.isPro)
        {
            proUpgradeButton.setVisibility(View.VISIBLE);
        }
        proUpgradeButton.setOnClickListener(new ProUpgradeClickListener());
    } // end init views

	//-----load google ads
	private void loadBannerAd() {
        loadAd(getString(R.string.main_activity_banner));
    }

    /**
     * Follows the same retry chain as the banner elsewhere: the first failure tries banner2, the
     * second tries banner3, a third resets the counter and stops, and a success resets it and
     * attaches the view.
     */
    private void loadAd(String adUnitId) {
        if (AdsConfig.adsEnabled) {

        	adView = AdUtils.createBannerAdAppContext(getActivityContext(),adUnitId,
                    new AdEventListener() {
                        @Override
                        public void onAdFailedToLoad(final int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }
                            if (adFailureCount < 2) {
                                if (adView != null && adView.getParent() != null) {
                                    ((ViewGroup) adView.getParent()).removeView(adView);
                                }
                                // The failed view is also destroyed before the next attempt
                                // replaces adView.
                                if (adView != null) {adView.destroy();}

                                ++adFailureCount;

                                if (adFailureCount == 1) {
                                    loadAd(getString(R.string.main_activity_banner2));
                                } else if (adFailureCount == 2) {
                                    loadAd(getString(R.string.main_activity_banner3));
                                }

                            } else {
                                adFailureCount = 0;
                            }
                        }
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adFailureCount = 0;
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                            }

                            showAdInLayout();
                        }
                    });
        }
    }
    /** Modifies ad layout to show ad */
    private void showAdInLayout() {
        AdUtils.attachBanner((LinearLayout) findViewById(R.id.ad_parent),adView);
    }

    /**
     * Shows only a loaded interstitial. A true result tells the caller to skip its own action.
     */
    private boolean showInterstitialIfLoaded() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }

        return false;
    }

    /**
     * Set in onCreate and used by FeedbackClickListener for the chooser, the resources and the
     * toast.
     */
    Context context;

    /**
     * Closes the settings screen.
     */
    class CloseClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {
            finish();
        }

    } // end close click

    /**
     * Shares the app's store link as plain text.
     */
    class ShareAppClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {
            // Shares plain text made of the store's details URL and this package's name, through a
            // chooser titled share_title.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id="
                            + getPackageName());
            startActivity(Intent.createChooser(shareIntent, getResources()
                    .getString(R.string.share_title)));
        } // end on click

    } // end share app click listener

    /**
     * Shows the interstitial if one is loaded, otherwise opens the pro version's store page.
     */
    class ProUpgradeClickListener implements OnClickListener {

        @Override
        public void onClick(final View v) {
            if (!showInterstitialIfLoaded())
            {
                openProStoreLink();
            }
        }
    }

    private void openProStoreLink() {
        try {
            // Opens the pro package's store page. Any failure, such as no app able to view it, is
            // printed and nothing else happens.
            Intent proIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.th.ringtone.maker.pro"));
            startActivity(proIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a mail to the support address.
     */
    class ContactEmailClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {
            // The subject passed is the app name, a fixed tag and the version. FeedbackMailer
            // builds and sends the mail.
            FeedbackMailer.sendEmail(SettingsActivity.this,
                    "support@ringtone.example",
                    getResources().getString(R.string.app_name) + " ringtonemaker1" + getString(R.string.app_version));
        } // end on click

    } // end contact email click

    /**
     * Rates the app: the store page, or a mail to the support address.
     */
    class RateClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {
            FeedbackMailer.rate(SettingsActivity.this,
                    "support@ringtone.example",
                    getResources().getString(R.string.app_name) + " ringtonemaker1" + getString(R.string.app_version));
        } // end on click

    } // end rate click


    /**
     * Opens the privacy policy in a browser, if one is available.
     */
    class PrivacyPolicyClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {

            Uri uriUrl = Uri.parse("https://privacy.example/policy");

            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            // A null from resolveActivity means no app can open the URL, so the click does nothing
            // instead of throwing ActivityNotFoundException.
            if (launchBrowser.resolveActivity(getPackageManager()) != null) {
                startActivity(launchBrowser);
            }
           
        }

    } // end on click listener

    /**
     * Opens the folder picker when the permission check passes.
     */
    class FolderClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {
            // Without storage permission nothing opens here. The picker is then only reached
            // through onRequestPermissionsResult.
            if (PermissionHelper.hasStoragePermission(SettingsActivity.this)) {
                startActivity(new Intent(SettingsActivity.this, FolderActivity.class));
            }
        }
    }

    /**
     * Composes a feedback mail to the support address.
     */
    class FeedbackClickListener implements OnClickListener {

        @Override
        public void onClick(final View arg0) {
            // Builds the subject as app_msg, ": ", the app name, a fixed tag and the version.
            String subjectText = getResources().getString(R.string.app_msg) + ": " +
                    getResources().getString(R.string.app_name) + " ringtonemaker1" + getString(R.string.app_version);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@ringtone.example")); // Only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // If no activity can take the chooser, the ActivityNotFoundException is caught and the
            // missing_email toast is shown through the application context.
            try {
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.email_chooser_title)));
            } catch (ActivityNotFoundException e) {
                // cannot send email for some reason
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.missing_email), Toast.LENGTH_SHORT).show();
            }
        }
    }  //end

	 @Override
	    public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	        // Handles only request code 6666 with at least one result entry.
	        if (requestCode == 6666 && grantResults.length > 0) {

	        	// Any single denial shows the denied message and skips the folder picker. An empty
	        	// result, such as a cancelled request, opens nothing.
	        	int length = permissions.length;
	        	for (int i = 0; i < length; i++) {
	        		// a requested permission was denied
	        		if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						PermissionHelper.showPermissionDenied(this);
	                	return;
	        		}
	        	}
				// Reached only when no result entry was denied.
				startActivity(new Intent(SettingsActivity.this, FolderActivity.class));
	        }
	    }

	/**
	 * Returns this activity, which serves as the context passed to AdUtils for the banner.
	 */
	public Context getActivityContext() {
        return this;
    }

} // end setting activity
