/*
 * Builds the settings screen: onCreate inflates the layout, then initViews finds each row and
 * attaches one inner listener class to it, and every later action runs from those click handlers.
 * The listeners start other screens or apps through intents for sharing, rating, feedback,
 * reporting, the privacy page, the store page and the save-folder picker, and the back button
 * closes the screen. onResume refreshes the save-folder text each time the screen comes to the
 * front, so a folder chosen in FolderActivity shows up on return. The context field is set before
 * the listeners are attached, because ReportListener reads it.
 */
package com.th.ringtone.maker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.th.ringtone.maker.folder.FolderActivity;
import com.th.ringtone.maker.R;

import unnamed.AdsConfig;
import unnamed.FeedbackMailer;
import unnamed.AppSettings;
import unnamed.AdUtils;

public class MoreActivity extends Activity{

	private ImageView backButton = null; 
	private View shareItem = null;
	private View rateItem = null;
	private View feedbackItem = null;
	private View privacyItem = null; 
	private TextView versionText = null;
	private TextView savePathText = null; 
	private TextView noteSaveText = null; 
	private View saveAsItem = null;  
	private View   reportItem = null;
	private View   adsItem = null;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);
		// Assigned before initViews so that context is non-null by the time any click handler can
		// run.
		context = this;
		initViews();
	}

	/**
	 * Holds this activity itself; ReportListener uses it for starting the chooser and for showing
	 * the toast.
	 */
	Context context;

	@Override
	public void onDestroy() {  
		privacyItem = null;
		feedbackItem = null;
		rateItem = null;
		shareItem = null;
		backButton = null;
		saveAsItem = null;
		reportItem  = null; 
		adsItem  = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() { 
		super.onResume();
		// Runs on every return to the screen, not only the first, so the path picked in
		// FolderActivity is shown; a folder path "/x" is displayed as "/x/".
		if (savePathText != null) {
			savePathText.setText(AppSettings.getFolderPath(this) + "/");	 
		}
		if (noteSaveText != null) {
			// An empty AdUtils.storageDir never counts as a match, so the note built with false is
			// shown; the true variant is used only when the chosen folder equals storageDir
			// exactly.
			if (!AdUtils.storageDir.isEmpty()
					&&  AppSettings.getFolderPath(this).equals(AdUtils.storageDir)) { 
				noteSaveText.setText(AdUtils.getSaveFolderNote(this, true));		 
			} else {
				noteSaveText.setText(AdUtils.getSaveFolderNote(this, false));				
			}
		}
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_settings_back);
		backButton.setOnClickListener(new BackListener()); 
		shareItem = findViewById(R.id.settings_item_share);
		shareItem.setOnClickListener(new ShareListener());
		rateItem = findViewById(R.id.settings_item_rate);
		rateItem.setOnClickListener(new RateListener());
		feedbackItem = findViewById(R.id.settings_item_feedback);
		feedbackItem.setOnClickListener(new FeedbackListener());
		privacyItem = findViewById(R.id.settings_item_privacy);
		privacyItem.setOnClickListener(new PrivacyListener());

		versionText = (TextView) findViewById(R.id.tv_version);
		// Label text is the version word, a space, then the version code string.
		versionText.setText(getResources().getString(R.string.version) + " " +
				getResources().getString(R.string.name_version_code));

		savePathText = (TextView) findViewById(R.id.save_path);  
		saveAsItem = findViewById(R.id.settings_item_save_as);
		saveAsItem.setOnClickListener(new SaveAsListener()); 		
		noteSaveText = (TextView) findViewById(R.id.note_save);
 
		reportItem = findViewById(R.id.settings_item_report); 
		reportItem.setOnClickListener(new ReportListener());
		
		adsItem = (View) findViewById(R.id.settings_item_ads); 
		// The ads row is only made visible here, never hidden, so its layout visibility applies
		// whenever AdsConfig.isPro is true. The listener is attached either way.
		if(!AdsConfig.isPro)
		adsItem.setVisibility(View.VISIBLE);
		adsItem.setOnClickListener(new StoreLinkListener());
	}
	
	class StoreLinkListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
			// Any exception from starting the viewer, for example when no app handles the link, is
			// only logged, so the click does nothing visible.
			try{
				startActivity(new Intent(Intent.ACTION_VIEW,
		                Uri.parse("https://play.google.com/store/apps/details?id=com.th.ringtone.maker.pro")));		
			}
			catch(Exception e) {
				e.printStackTrace();
			}					
		} 	
	} 
	
	class ReportListener implements android.view.View.OnClickListener {
		public void onClick(View v) { 
			// Subject is the report label, ": ", the app name, a space, then "ringtonemaker", "1"
			// and the version code joined with no separator.
			String message = "";
			message = getResources().getString(R.string.st_report) + ": "
			+ getResources().getString(R.string.app_name_2) + " " + "ringtonemaker" + "1"
			+ getString(R.string.name_version_code); 

			// SENDTO with a mailto URI limits the chooser to mail-capable apps; if none can open
			// it, the catch below shows a toast instead.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse("mailto:"+"contact@app-support.example"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, message);
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");

			try {
				context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.title_report)));
			}
			catch (ActivityNotFoundException ex) {
				Toast.makeText(context.getApplicationContext(),
						context.getResources().getString(R.string.no_email_client_toast3),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	class SaveAsListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(MoreActivity.this, FolderActivity.class));

		}
	}

	class PrivacyListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			Uri webpage = Uri.parse("https://privacy-policy.example/");
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			// The page opens only when some app can handle it; otherwise the click is silently
			// ignored.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		}
	}

	class FeedbackListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) { 
			// Uses the same app-name and version tail as the report subject, so both messages
			// identify the build the same way.
			FeedbackMailer.sendEmail(MoreActivity.this, "contact@app-support.example", 
					getResources().getString(R.string.app_name_2) + " " + "ringtonemaker" + "1"
					+ getString(R.string.name_version_code));
		}
	}

	class RateListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			FeedbackMailer.rate(MoreActivity.this, "contact@app-support.example",
					getResources().getString(R.string.app_name_2) + " " + "ringtonemaker" + "1"
					+ getString(R.string.name_version_code));
		}
	}

	class ShareListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The shared link is built from the running package name, so it follows whatever
			// application id is installed.
			sendIntent.putExtra(Intent.EXTRA_TEXT,  
					"https://play.google.com/store/apps/details?id=" + getPackageName());

			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
		}
	}

	class BackListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) { 					
			// Closes this screen and returns to the one that opened it.
			finish();
		}
	}

}
