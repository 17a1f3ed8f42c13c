/*
 * Shows and edits two recorder preferences kept in RecorderPrefs, recording quality and volume.
 * initViews reads both at creation to fill the quality label, the volume label and the seek bar.
 * Tapping the quality row opens a dialog of seven radio buttons; the choice is saved as an index
 * from 0 to 6 and shown through QualityHelper. Dragging the seek bar saves its progress as the
 * volume. A banner is added below when ads are enabled and AdUtils accepts the view's
 * configuration.
 */
package com.th.ringtone.maker.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.R;

import unnamed.AdEventListener;
import unnamed.AdRequest;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.QualityHelper;
import unnamed.RecorderPrefs;

public class RecorderSettingsActivity
  extends Activity
{
  Context context;
  /**
   * Null while ads are off or before loadAd runs, so every lifecycle call is guarded.
   */
  private AdView adView;
  private ImageView backButton = null;
  private View qualityOption = null;
  private SeekBar volumeSeekBar = null;
  private TextView volumeLabel = null;
  private TextView qualityLabel = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.recorder_settings);
    this.context = this;
    initViews();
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
  protected void onDestroy()
  {
    if (this.adView != null) {
      this.adView.destroy();
    }
    this.volumeSeekBar = null;
    this.volumeLabel = null;
    this.qualityOption = null;
    this.backButton = null;
    super.onDestroy();
  }
  
  private void initViews()
  {
    this.backButton = ((ImageView)findViewById(R.id.rec_settings_back));
    this.backButton.setOnClickListener(new BackClickListener());
    this.qualityOption = findViewById(R.id.rec_quality_option);
    this.qualityOption.setOnClickListener(new QualityClickListener());
    this.qualityLabel = ((TextView)findViewById(R.id.rec_quality_label));
    // The label is built from the stored quality index, the same index the dialog saves.
    this.qualityLabel.setText(QualityHelper.getQualityLabel(this, RecorderPrefs.getQuality(this)));
    int volume = RecorderPrefs.getVolume(this);
    this.volumeLabel = ((TextView)findViewById(R.id.rec_volume_label));
    // The label shows the stored value plus one, so a stored 0 reads as 1. This format has one
    // space; the one in VolumeChangeListener has two.
    this.volumeLabel.setText(String.format(getString(R.string.record_volume) + " %d", new Object[] { Integer.valueOf(volume + 1) }));
    this.volumeSeekBar = ((SeekBar)findViewById(R.id.rec_volume_bar));
    // The listener is attached after setProgress and ignores non-user changes anyway, so loading
    // the stored value does not save it back.
    this.volumeSeekBar.setProgress(volume);
    this.volumeSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener());
  }
  
  /**
   * currentQuality is the current quality index; values outside 0 to 6 leave no button checked.
   */
  private Dialog showQualityDialog(int currentQuality)
  {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The window's own background is made transparent, so only the dialog layout's drawing shows.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_record_quality);
    RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.quality_group);
    // This index-to-button mapping must match the reverse mapping in the listener below, or a
    // saved choice would reopen with a different button checked.
    if (currentQuality == 0) {
      radioGroup.check(R.id.quality_44k_128);
    } else if (currentQuality == 1) {
      radioGroup.check(R.id.quality_44k_64);
    } else if (currentQuality == 2) {
      radioGroup.check(R.id.quality_44k_32);
    } else if (currentQuality == 3) {
      radioGroup.check(R.id.quality_22k_24);
    } else if (currentQuality == 4) {
      radioGroup.check(R.id.quality_16k_16);
    } else if (currentQuality == 5) {
      radioGroup.check(R.id.quality_11k_16);
    } else if (currentQuality == 6) {
      radioGroup.check(R.id.quality_8k_8);
    }
    // The listener is attached after the initial check, so opening the dialog neither saves a
    // value nor dismisses it.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        // Starts at 0, so the first button and any unmatched id both save index 0. For example,
        // checking quality_22k_24 saves 3.
        int quality = 0;
        if (checkedId != R.id.quality_44k_128)
        {
          if (checkedId == R.id.quality_44k_64) {
            quality = 1;
          } else if (checkedId == R.id.quality_44k_32) {
            quality = 2;
          } else if (checkedId == R.id.quality_22k_24) {
            quality = 3;
          } else if (checkedId == R.id.quality_16k_16) {
            quality = 4;
          } else if (checkedId == R.id.quality_11k_16) {
            quality = 5;
          } else if (checkedId == R.id.quality_8k_8) {
            quality = 6;
          }
        }
        RecorderPrefs.setQuality(RecorderSettingsActivity.this, quality);
        RecorderSettingsActivity.this.qualityLabel.setText(QualityHelper.getQualityLabel(RecorderSettingsActivity.this, quality));
        // Dismisses only on a change; tapping the button that is already checked fires no event
        // and leaves the dialog open.
        dialog.dismiss();
      }
    });
    dialog.show();
    return dialog;
  }
  
  private void loadAd()
  {
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.rec_ad_container);
    this.adView = new AdView(this);
    // Kept hidden until onAdLoaded, so no empty space shows while the ad loads.
    this.adView.setVisibility(View.GONE);
    // When configuration fails, the view is neither added to the layout nor loaded.
    if (!AdUtils.configureAdView(this, this.adView)) {
      return;
    }
    this.adView.setAdListener(new AdEventListener()
    {
      @Override
      public void onAdLoaded()
      {
        RecorderSettingsActivity.this.adView.setVisibility(View.VISIBLE);
        super.onAdLoaded();
      }
    });
    adContainer.addView(this.adView);
    this.adView.loadAd(new AdRequest.Builder().build());
  }
  
  class BackClickListener
    implements View.OnClickListener
  {
    BackClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      RecorderSettingsActivity.this.finish();
    }
  }
  
  class VolumeChangeListener
    implements SeekBar.OnSeekBarChangeListener
  {
    VolumeChangeListener() {}
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      if (fromUser)
      {
        // Only user drags are saved. The label shows progress plus one, so progress 4 reads as 5.
        RecorderPrefs.setVolume(RecorderSettingsActivity.this, progress);
        TextView label = RecorderSettingsActivity.this.volumeLabel;
        String str = RecorderSettingsActivity.this.getString(R.string.record_volume) + "  %d";
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = Integer.valueOf(progress + 1);
        label.setText(String.format(str, arrayOfObject));
      }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
  }
  
  class QualityClickListener
    implements View.OnClickListener
  {
    QualityClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      // Reads the stored quality on every tap, so the dialog reflects the last saved choice.
      RecorderSettingsActivity.this.showQualityDialog(RecorderPrefs.getQuality(RecorderSettingsActivity.this));
    }
  }
}
