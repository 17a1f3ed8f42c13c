/*
 * Runs the recording screen, which talks to MainService in both directions. It starts the service
 * with a command intent that carries a Messenger wrapped around this activity's handler. Local
 * calls to sendServiceMessage post into that same handler, and the handler's message codes move
 * recorderState between 0, 1 and 2 and update the views. The views are bound only when message 5
 * arrives, so most view fields stay null until then. After a stop, Discard deletes the file at the
 * stored record path, and Save runs a media scan and opens RingtoneEditActivity on that file.
 * Either button instead shows an interstitial if one is loaded. The banner ad falls back through
 * up to three unit ids.
 */
package com.th.ringtone.maker.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;

import java.io.File;

import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.AdEventListener;
import unnamed.AnimationHolder;
import unnamed.DebugLog;
import unnamed.DeviceCheck;
import unnamed.InterstitialAd;
import unnamed.PermissionHelper;
import unnamed.RecorderPrefs;
import unnamed.RecordingDatabase;
import unnamed.StorageDirs;

public class RecorderActivity
  extends Activity
  implements View.OnClickListener
{
  /**
   * Static so sendServiceMessage can reach it; each new instance replaces it in the constructor
   * and onDestroy clears it while it is still its own, so messages sent after destroy are dropped.
   */
  private static Handler serviceHandler;
  /**
   * The handler this instance publishes as serviceHandler. onDestroy compares against it so that a
   * newer instance's handler is not cleared.
   */
  private final Handler ownHandler = new ServiceHandler();
  Context context;
  private InterstitialAd exitGuard;
  private ImageView mainImage;
  /**
   * Records whether Save (true) or Discard (false) was tapped last; onCreate resets it to false.
   */
  private boolean saveRequested;
  /**
   * Milliseconds between visibility flips of the record icon, so one full off-and-on cycle takes
   * 600 ms.
   */
  private int blinkDelay = 300;
  private Handler blinkHandler = new Handler();
  // Toggles the record icon on and off, rescheduling itself each time
  private Runnable blinkRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // onDestroy nulls recordIcon, so a run still pending after destroy ends the loop here
      // instead of rescheduling.
      if (RecorderActivity.this.recordIcon == null) {
        return;
      }
      if (RecorderActivity.this.recordIcon.isShown())
      {
        RecorderActivity.this.recordIcon.setVisibility(View.GONE);
        RecorderActivity.this.blinkHandler.postDelayed(RecorderActivity.this.blinkRunnable, RecorderActivity.this.blinkDelay);
        return;
      }
      RecorderActivity.this.recordIcon.setVisibility(View.VISIBLE);
      RecorderActivity.this.blinkHandler.postDelayed(RecorderActivity.this.blinkRunnable, RecorderActivity.this.blinkDelay);
    }
  };
  private RelativeLayout stopArea;
  /**
   * Is 0 after initViews, after message 1 and after the codes 34 to 40. Is 1 after messages 0 and
   * 4, and 2 after message 3. The stop, record and close taps all branch on it.
   */
  private int recorderState;
  /**
   * Counts consecutive banner load failures; it picks the fallback unit id and caps the retries at
   * two.
   */
  private int adFailureCount = 0;
  private ImageView recordIcon = null;
  private ImageView stopButton = null;
  private TextView discardButton = null;
  private TextView saveButton = null;
  private Button settingsButton = null;
  private TextView timeText = null;
  private ImageView playIndicator = null;
  private RelativeLayout controlsLayout = null;
  private ImageView closeButton;
  private boolean destroyed = false;
  private Messenger serviceMessenger = null;
  private RecordingDatabase recordingDb = null;
  private AnimationHolder animationHolder = null;
  private RelativeLayout leftPanel = null;
  private RelativeLayout rightPanel = null;
  private ImageView centerImage = null;
  private AdView adView;
  
  /**
   * Posts a message with the given what and arg1 to the current handler; does
   * nothing if no activity instance holds one.
   */
  public static void sendServiceMessage(int what, int arg1)
  {
    if (serviceHandler != null)
    {
      // The message is dispatched later on the handler's thread, not during this call, so
      // recorderState changes only after the caller returns.
      Message message = Message.obtain(null, what);
      message.arg1 = arg1;
      serviceHandler.sendMessage(message);
    }
  }
  
  private void stopRecording()
  {
    // Only state 1 or 2 is stopped. In state 0 the view changes are skipped, but the blinking is
    // still stopped below.
    if ((this.recorderState == 1) || (this.recorderState == 2))
    {
      // Sends command 3 and switches the views to the stopped layout at once, without waiting for
      // a reply.
      AdUtils.startServiceSafely(this, MainService.newCommandIntent(this, 3));
      this.discardButton.setVisibility(View.VISIBLE);
      this.saveButton.setVisibility(View.VISIBLE);
      this.recordIcon.setVisibility(View.VISIBLE);
      // Runs after Discard is made visible and before any state change, so its paused test fails
      // and it picks the record images.
      onRecordingStopped();
      // A disabled view receives no clicks, so neither button can send further commands for this
      // session.
      this.recordIcon.setEnabled(false);
      this.stopButton.setEnabled(false);
      dimControls();
    }
    toggleBlinking(1);
  }
  
  public RecorderActivity()
  {
    // Publishes the handler at construction, before onCreate, so messages sent from then on reach
    // this instance.
    serviceHandler = this.ownHandler;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.recorder_main);
    this.context = this;
    this.saveRequested = false;
    DebugLog.logEvent(this.context, "onCreateRecorder");
    // A result of 0 starts the service. A result of 1 requests dialog 4 and any other value
    // requests dialog 3; in both cases no Messenger is handed to the service.
    int deviceState = DeviceCheck.checkDevice();
    if (deviceState == 0) {
      startRecorderService();
    } else {
      showDialog(deviceState == 1 ? 4 : 3);
    }
    // Banner errors are swallowed so that ad setup cannot stop the screen from opening.
    if (AdsConfig.adsEnabled) {
      try
      {
        loadAd();
      }
      catch (Exception e) {}
    }
  }
  
  @Override
  protected void onPause()
  {
    // adView stays null while ads are off, so every lifecycle call is guarded.
    if (this.adView != null) {
      this.adView.pause();
    }
    super.onPause();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    if (this.adView != null) {
      this.adView.resume();
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    // Back does not finish the activity here. It sends command 7 and consumes the key, and the
    // screen stays open unless a later message, such as 6, finishes it.
    AdUtils.startServiceSafely(this, MainService.newCommandIntent(this, 7));
    return true;
  }
  
  private void startRecorderService()
  {
    // Wraps the static handler, which is this instance's ownHandler unless a newer instance has
    // been constructed since.
    this.serviceMessenger = new Messenger(serviceHandler);
    Intent intent = MainService.newCommandIntent(this, 6);
    // Passed as an extra so that the service can post messages back into the same handler that
    // sendServiceMessage uses.
    intent.putExtra(MainService.EXTRA_MESSENGER, this.serviceMessenger);
    AdUtils.startServiceSafely(this, intent);
  }
  
  private void initViews()
  {
    // Runs from message 5 rather than onCreate, which is why handler case 0 checks settingsButton
    // for null.
    this.recordingDb = new RecordingDatabase(this, true);
    this.rightPanel = ((RelativeLayout)findViewById(R.id.rec_right_panel));
    this.controlsLayout = ((RelativeLayout)findViewById(R.id.rec_controls));
    this.centerImage = ((ImageView)findViewById(R.id.rec_center_image));
    this.leftPanel = ((RelativeLayout)findViewById(R.id.rec_left_panel));
    this.recordIcon = ((ImageView)findViewById(R.id.rec_record_icon));
    this.recordIcon.setOnClickListener(new RecordClickListener());
    this.stopButton = ((ImageView)findViewById(R.id.rec_stop_button));
    this.stopButton.setOnClickListener(new StopClickListener());
    
    this.mainImage = ((ImageView)findViewById(R.id.rec_main_image));
  
    this.discardButton = ((TextView)findViewById(R.id.rec_discard));
    this.discardButton.setOnClickListener(this);
    this.saveButton = ((TextView)findViewById(R.id.rec_save));
    this.saveButton.setOnClickListener(this);
    this.settingsButton = ((Button)findViewById(R.id.rec_settings));
    this.settingsButton.setOnClickListener(new SettingsClickListener());
    this.timeText = ((TextView)findViewById(R.id.rec_time));
    this.timeText.setText("00:00");
    this.playIndicator = ((ImageView)findViewById(R.id.rec_play_indicator));
    this.animationHolder = new AnimationHolder(this, this.recordIcon);
 
    this.stopArea = ((RelativeLayout)findViewById(R.id.rec_stop_area));
    // The stop area gets the same pause and resume listener as the record icon.
    this.stopArea.setOnClickListener(new RecordClickListener());
    // Each rebinding of the views resets the state to idle.
    this.recorderState = 0;
    
    this.closeButton = ((ImageView)findViewById(R.id.rec_close));
    this.closeButton.setOnClickListener(new CloseClickListener());
  }
  
  @Override
  public void onDestroy()
  {
    if (this.adView != null) {
      this.adView.destroy();
    }
    // Set first so that handler messages still queued are ignored from now on.
    this.destroyed = true;
    this.serviceMessenger = null;
    if (serviceHandler == this.ownHandler) {
      serviceHandler = null;
    }
    this.settingsButton = null;
    this.recordIcon = null;
    this.stopButton = null;
    this.timeText = null;
    this.animationHolder = null;
    this.controlsLayout = null;
    this.leftPanel = null;
    this.rightPanel = null;
    this.centerImage = null;
    
    if (this.recordingDb != null)
    {
      this.recordingDb.close();
      this.recordingDb = null;
    }
    super.onDestroy();
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] permissions, int[] grantResults)
  {
    // Any denied entry stops the start; only when all are granted does it send the same start
    // sequence as StopClickListener. An empty result array (request cancelled) starts nothing.
    if ((paramInt == 6668) && (grantResults.length > 0))
    {
      // paramInt is reused as the permission count, and grantResults is indexed up to that same
      // count.
      paramInt = permissions.length;
      int i = 0;
      while (i < paramInt)
      {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
        {
          PermissionHelper.showPermissionDenied(this);
          return;
        }
        i += 1;
      }
      AdUtils.startServiceSafely(this.context, MainService.newCommandIntent(this.context, 2));
      // Message 0 moves the state to 1 when the handler processes it.
      sendServiceMessage(0, 0);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    return null;
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.rec_discard:
    {
      this.saveRequested = false;
      // If an interstitial is shown, the file is kept and the activity stays open; otherwise the
      // recording is deleted and the screen closes.
      if (showInterstitialIfLoaded()) {
        break;
      }
      File file = new File(RecorderPrefs.getRecordPath(this));
      if (file.exists()) {
        file.delete();
      }
      finish();
      break;
    }
    case R.id.rec_save:
    {
      this.saveRequested = true;
      if (showInterstitialIfLoaded()) {
        break;
      }
      String path = RecorderPrefs.getRecordPath(this);
      // The media scan is requested before the editor opens, so the new file is visible to other
      // apps.
      sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(path))));
      try
      {
        // The raw path is parsed as the Uri, and setClassName pins the intent to
        // RingtoneEditActivity in this package.
        Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(path));
        intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
        startActivityForResult(intent, 1);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Runs whether or not the editor started, so the recorder closes in both cases.
      finish();
      break;
    }
    default:
      break;
    }
  }
  
  // 1 stops the blinking and shows the record icon; any other value starts the blinking
  private void toggleBlinking(int stop)
  {
    if (stop == 1)
    {
      // Removing the pending run first stops it from hiding the icon again right after it is
      // shown.
      this.blinkHandler.removeCallbacks(this.blinkRunnable);
      this.recordIcon.setVisibility(View.VISIBLE);
      return;
    }
    // The first flip comes after blinkDelay; from then on the runnable reschedules itself.
    this.blinkHandler.postDelayed(this.blinkRunnable, this.blinkDelay);
  }
  
  private void dimControls()
  {
    // Before Honeycomb there is no View.setAlpha, so a zero-length AlphaAnimation held at 0.1 with
    // fillAfter keeps the view at 10% opacity. Later versions set the alpha directly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      AlphaAnimation animation = new AlphaAnimation(0.1F, 0.1F);
      animation.setDuration(0L);
      animation.setFillAfter(true);
      this.controlsLayout.startAnimation(animation);
    }
    else
    {
      this.controlsLayout.setAlpha(0.1F);
    }
    this.controlsLayout.setEnabled(false);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      AlphaAnimation animation = new AlphaAnimation(0.1F, 0.1F);
      animation.setDuration(0L);
      animation.setFillAfter(true);
      this.leftPanel.startAnimation(animation);
    }
    else
    {
      this.leftPanel.setAlpha(0.1F);
    }
    this.leftPanel.setEnabled(false);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      AlphaAnimation animation = new AlphaAnimation(0.1F, 0.1F);
      animation.setDuration(0L);
      animation.setFillAfter(true);
      this.rightPanel.startAnimation(animation);
    }
    else
    {
      this.rightPanel.setAlpha(0.1F);
    }
    this.rightPanel.setEnabled(false);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      AlphaAnimation animation = new AlphaAnimation(0.1F, 0.1F);
      animation.setDuration(0L);
      animation.setFillAfter(true);
      this.centerImage.startAnimation(animation);
    }
    else
    {
      this.centerImage.setAlpha(0.1F);
    }
    this.centerImage.setEnabled(false);
  }
  
  private void loadAd()
  {
    loadBanner(getString(R.string.screen_edit_admob));
  }
  
  private void loadBanner(String adUnitId)
  {
    if (AdsConfig.adsEnabled) {
      this.adView = AdUtils.createBannerAd(getContext(), adUnitId, new AdEventListener()
      {
        @Override
        public void onAdFailedToLoad(int errorCode)
        {
          super.onAdFailedToLoad(errorCode);
          if (RecorderActivity.this.adView != null) {
            RecorderActivity.this.adView.setVisibility(View.GONE);
          }
          // Worked trace: the first failure raises the count from 0 to 1 and retries with admob2.
          // The second raises it to 2 and retries with admob3. The third finds 2, which is not
          // below 2, so it resets to 0 and stops retrying.
          if (RecorderActivity.this.adFailureCount < 2)
          {
            // The failed banner is removed from its parent before a new one replaces adView, so
            // the container never holds a stale view.
            if ((RecorderActivity.this.adView != null) && (RecorderActivity.this.adView.getParent() != null)) {
              ((ViewGroup)RecorderActivity.this.adView.getParent()).removeView(RecorderActivity.this.adView);
            }
            RecorderActivity.this.adFailureCount++;
            if (RecorderActivity.this.adFailureCount == 1) {
              RecorderActivity.this.loadBanner(RecorderActivity.this.getString(R.string.screen_edit_admob2));
            } else if (RecorderActivity.this.adFailureCount == 2) {
              RecorderActivity.this.loadBanner(RecorderActivity.this.getString(R.string.screen_edit_admob3));
            }
          }
          else
          {
            RecorderActivity.this.adFailureCount = 0;
          }
        }
        
        @Override
        public void onAdLoaded()
        {
          super.onAdLoaded();
          // A success resets the count, so a later failure starts the fallback chain again from
          // the second id.
          RecorderActivity.this.adFailureCount = 0;
          if (RecorderActivity.this.adView != null) {
            RecorderActivity.this.adView.setVisibility(View.VISIBLE);
          }
          RecorderActivity.this.addAdToLayout();
        }
      });
    }
  }
  
  private void addAdToLayout()
  {
    AdUtils.attachBanner((LinearLayout)findViewById(R.id.rec_ad_container), this.adView);
  }
  
  private boolean showInterstitialIfLoaded()
  {
    // Returns false when no interstitial is held or none has loaded, which lets the caller go
    // ahead with its own action.
    if ((this.exitGuard != null) && (this.exitGuard.isLoaded()))
    {
      this.exitGuard.show();
      return true;
    }
    return false;
  }
  

  // The two buttons say what a tap does next: the stop button Stop while a recording is on (Rec
  // before), the record icon Pause while recording and Resume while paused.
  private void onRecordingStarted()
  {
    this.stopButton.setImageResource(R.drawable.rec_stop);
    this.recordIcon.setImageResource(R.drawable.anim1);
  }
  
  // Called on a pause (state already 2) and on a stop (Discard shown) or a failure (controls
  // hidden), where the state is not yet 0.
  private void onRecordingStopped()
  {
    // Example: after message 3 the state is 2, the controls are visible and Discard is hidden, so
    // paused is true and the images are rec_stop and anim2. Inside stopRecording Discard is
    // visible, so the images are rec_record and anim1.
    boolean paused = this.recorderState == 2 && this.controlsLayout.getVisibility() == View.VISIBLE
        && this.discardButton.getVisibility() != View.VISIBLE;
    this.stopButton.setImageResource(paused ? R.drawable.rec_stop : R.drawable.rec_record);
    this.recordIcon.setImageResource(paused ? R.drawable.anim2 : R.drawable.anim1);
  }
  
  public Context getContext()
  {
    return this;
  }
  
  class CloseClickListener
    implements View.OnClickListener
  {
    CloseClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      // When idle, the screen closes. During a session it stops instead and stays open for Save or
      // Discard.
      if ((RecorderActivity.this.recorderState != 1) && (RecorderActivity.this.recorderState != 2)) {
        RecorderActivity.this.finish();
      } else {
        RecorderActivity.this.stopRecording();
      }
    }
  }
  
  class RecordClickListener
    implements View.OnClickListener
  {
    RecordClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      // State 1 sends command 4 and message 3, which leads to state 2. State 2 sends command 5 and
      // message 4, which leads back to state 1. State 0 does nothing.
      if (RecorderActivity.this.recorderState == 1)
      {
        AdUtils.startServiceSafely(RecorderActivity.this, MainService.newCommandIntent(RecorderActivity.this, 4));
        RecorderActivity.sendServiceMessage(3, 0);
        return;
      }
      if (RecorderActivity.this.recorderState == 2)
      {
        AdUtils.startServiceSafely(RecorderActivity.this, MainService.newCommandIntent(RecorderActivity.this, 5));
        RecorderActivity.sendServiceMessage(4, 0);
      }
    }
  }
  
  class SettingsClickListener
    implements View.OnClickListener
  {
    SettingsClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      RecorderActivity.this.startActivity(new Intent(RecorderActivity.this, RecorderSettingsActivity.class));
    }
  }
  
  class ServiceHandler
    extends Handler
  {
    ServiceHandler() {}
    
    @Override
    public void handleMessage(Message msg)
    {
      // Drops every message once onDestroy has started, since the view fields may already be null.
      if (RecorderActivity.this.destroyed) {
        return;
      }
      switch (msg.what)
      {
      case 0:
        RecorderActivity.this.recorderState = 1;
        // A null settingsButton means message 5 has not bound the views yet; the state still
        // becomes 1.
        if (RecorderActivity.this.settingsButton == null) {
          break;
        }
        RecorderActivity.this.settingsButton.setVisibility(View.INVISIBLE);
        RecorderActivity.this.controlsLayout.setVisibility(View.VISIBLE);
        RecorderActivity.this.recordIcon.setVisibility(View.VISIBLE);
        RecorderActivity.this.timeText.setText(StorageDirs.formatTime(0));
        RecorderActivity.this.playIndicator.setVisibility(View.VISIBLE);
        RecorderActivity.this.onRecordingStarted();
        RecorderActivity.this.toggleBlinking(1);
        break;
      // Returns to idle. The record icon is hidden and blinking starts, so the first run finds it
      // not shown and makes it visible after 300 ms.
      case 1:
        RecorderActivity.this.settingsButton.setVisibility(View.VISIBLE);
        RecorderActivity.this.controlsLayout.setVisibility(View.VISIBLE);
        RecorderActivity.this.stopButton.setClickable(false);
        RecorderActivity.this.playIndicator.setVisibility(View.GONE);
        RecorderActivity.this.recordIcon.setVisibility(View.GONE);
        RecorderActivity.this.onRecordingStopped();
        RecorderActivity.this.toggleBlinking(0);
        RecorderActivity.this.recorderState = 0;
        break;
      case 2:
        // Negative times are ignored, and so are times that arrive before the views exist.
        if ((msg.arg1 >= 0) && (RecorderActivity.this.timeText != null)) {
          RecorderActivity.this.timeText.setText(StorageDirs.formatTime(msg.arg1));
        }
        break;
      case 3:
        RecorderActivity.this.recorderState = 2;
        RecorderActivity.this.settingsButton.setVisibility(View.INVISIBLE);
        RecorderActivity.this.controlsLayout.setVisibility(View.VISIBLE);
        RecorderActivity.this.playIndicator.setVisibility(View.GONE);
        RecorderActivity.this.onRecordingStopped();
        RecorderActivity.this.toggleBlinking(0);
        break;
      case 4:
        RecorderActivity.this.recorderState = 1;
        RecorderActivity.this.playIndicator.setVisibility(View.VISIBLE);
        RecorderActivity.this.onRecordingStarted();
        RecorderActivity.this.toggleBlinking(1);
        break;
      case 5:
        // Binds the views. It may run again, which rebinds them and resets the state to 0.
        RecorderActivity.this.initViews();
        break;
      case 6:
        // Same rule as the close button: finish when idle, otherwise stop.
        if ((RecorderActivity.this.recorderState != 1) && (RecorderActivity.this.recorderState != 2)) {
          RecorderActivity.this.finish();
        } else {
          RecorderActivity.this.stopRecording();
        }
        break;
      // These four codes all reset to idle: the controls are hidden, the icon is shown steadily,
      // the timer is zeroed, and dialog 2 is requested.
      case 34:
      case 35:
      case 39:
      case 40:
        RecorderActivity.this.settingsButton.setVisibility(View.VISIBLE);
        RecorderActivity.this.controlsLayout.setVisibility(View.GONE);
        RecorderActivity.this.recordIcon.setVisibility(View.VISIBLE);
        RecorderActivity.this.onRecordingStopped();
        RecorderActivity.this.toggleBlinking(1);
        RecorderActivity.this.timeText.setText(StorageDirs.formatTime(0));
        RecorderActivity.this.recorderState = 0;
        RecorderActivity.this.showDialog(2);
        break;
      default:
        break;
      }
    }
  }
  
  class StopClickListener
    implements View.OnClickListener
  {
    StopClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      // If PermissionHelper.checkPermissions returns false, nothing starts here;
      // onRequestPermissionsResult sends the same start once every permission is granted.
      if (RecorderActivity.this.recorderState == 0)
      {
        if (!PermissionHelper.checkPermissions(RecorderActivity.this)) {
          return;
        }
        AdUtils.startServiceSafely(RecorderActivity.this, MainService.newCommandIntent(RecorderActivity.this, 2));
        RecorderActivity.sendServiceMessage(0, 0);
        return;
      }
      RecorderActivity.this.stopRecording();
    }
  }
}
