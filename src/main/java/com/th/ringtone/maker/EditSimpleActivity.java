/*
 * Lets the user mark a start and an end second on a three-thumb range slider over one audio file,
 * preview the result with a MediaPlayer, and save it as an MP3: either the marked range (mode 0)
 * or the file with that range removed (mode 1). The whole-second fields startThumbValue and
 * endThumbValue are shared by the slider listener, the nudge buttons, playback and saving, and
 * updateSliders redraws every thumb from them for the current mode. Saving runs FFmpeg from a
 * worker thread. It uses one command for a single segment, or a cut followed by a concat. When the
 * command finishes, the file is registered in MediaStore and a local repository, and dialogs then
 * offer default-sound or contact actions.
 */
package com.th.ringtone.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.opus.ExecuteBinaryResponseHandler;
import com.th.ringtone.maker.opus.FFmpeg;

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;
import unnamed.AfterSaveActionDialog;
import unnamed.AdsConfig;
import unnamed.FileSaveDialog;
import unnamed.AppSettings;
import unnamed.SongMetadataReader;
import unnamed.AdUtils;
import unnamed.LoadingDialog;
import unnamed.AdEventListener;
import unnamed.InterstitialAd;

public class EditSimpleActivity extends Activity implements View.OnClickListener {
    /**
     * Three thumbs, valued in whole seconds from 0 to totalDuration. In mode 0, thumbs 0 and 2
     * hold the start and end, and thumb 1 stays hidden except as the playhead during playback. In
     * mode 1, thumb 0 is hidden and pinned at 0, and thumbs 1 and 2 hold the start and end.
     */
    private MultiSlider rangeSlider;
    /**
     * Half the intrinsic width of the left handle drawable. endThumbOffset is half the right
     * handle's width minus 1. updateSliders and the progress loop switch which thumb gets which
     * offset, depending on mode and playhead position.
     */
    private int startThumbOffset;
    private int endThumbOffset;
    /**
     * Overlay menu. Nearly every button handler hides it before acting.
     */
    private LinearLayout menuLayout;

    private TextView fileNameLabel;
    private TextView durationLabel;

    /**
     * Created in saveFile, so it is null until the first save starts. That is why the FFmpeg
     * callbacks check it before use.
     */
    private LoadingDialog progressDialog;
    /**
     * Set by FFmpeg onSuccess and read in onFinish to decide whether to continue. addToMediaStore
     * does nothing while it is false, and onBackPressed returns RESULT_OK only when it is true.
     */
    private boolean saveSucceeded;
    /**
     * Arrives as arg1 from the save dialog. buildOutputPath and addToMediaStore read it as 1
     * alarm, 2 notification and 3 ringtone; 0 and any other value are treated as music.
     */
    private int ringtoneType;

    /**
     * Holds a start timestamp while FFmpeg runs. When a save finishes, it is overwritten with the
     * elapsed milliseconds for logging.
     */
    private long startTimeMillis = 0;
    /**
     * playing is true only while a preview runs from this screen. paused is set only when
     * togglePlayPause pauses, so the next press resumes instead of restarting. stopPlayback clears
     * both flags.
     */
    private boolean playing;
    private boolean paused;
    private MediaPlayer mediaPlayer;
    /**
     * Range start in whole seconds, kept between 0 and totalDuration. The nudge methods keep it at
     * or below endThumbValue by pushing the other bound when they would cross.
     */
    private int startThumbValue;
    private int endThumbValue;
    private TextView startTimeLabel;
    private TextView endTimeLabel;
    /**
     * Copies of the range start and end taken when playback starts. The progress loop and the
     * rewind button compare the playhead against these copies.
     */
    private int playStart;
    private int playEnd;
    private TextView minTimeLabel;
    private TextView maxTimeLabel;
    /**
     * File length truncated to whole seconds, and the slider maximum. It is 0 when the duration
     * could not be read.
     */
    private int totalDuration;
    private String title;
    /**
     * Lowercased suffix from the last dot. It only selects the m4a-specific toast when playback
     * fails.
     */
    private String extension;
    /**
     * Built from the string form of the intent's data. The same string is also used as the FFmpeg
     * input path.
     */
    private File audioFile;
    private String audioPath;
    /**
     * Length of the saved audio in seconds, computed per mode in saveFile. It is written to
     * MediaStore multiplied by 1000.
     */
    private int outputDuration;

    /**
     * Destination chosen by buildOutputPath. The two temp paths hold the pieces around the removed
     * range during a mode 1 save.
     */
    private String outputPath;
    private String tempFirstPath;
    private String tempSecondPath;
    /**
     * Second FFmpeg command of a mode 1 save. It runs only after the first command has succeeded.
     */
    private String[] concatArguments;
    /**
     * Obtained when a save starts. onDestroy and CancelListener kill its running processes.
     */
    private FFmpeg ffmpeg;

    /**
     * Last progress fraction computed. It is returned again when an FFmpeg line carries no time
     * value.
     */
    private double lastProgress;
    /**
     * Seconds of audio that FFmpeg time values are divided by to get a progress fraction.
     */
    private double selectedDuration;
    /**
     * Time of the last dialog update, used to throttle updates to one per 100 ms.
     */
    private long lastProgressTime;

    private TextView firstTab;
    private TextView secondTab;
    // 0 keeps the selected range, 1 removes it from the file
    private int mode;
    /**
     * Play/pause icon. It also blinks while playback is paused.
     */
    private ImageView playButton;

    private Context context;
    /**
     * Screen density, used for the 5 dp base margin in computeLabelMargin.
     */
    private float density;

    /**
     * Switching tabs keeps the same start and end seconds; only how they are drawn, previewed and
     * saved changes. updateTabs redraws the thumbs before playback is stopped.
     */
    View.OnClickListener leftModeListener = new View.OnClickListener() {
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            mode = 0;
            updateTabs();
            stopPlayback();
            updateDurationLabel();
        }
    };
    View.OnClickListener rightModeListener = new View.OnClickListener() {
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            mode = 1;
            updateTabs();
            stopPlayback();
            updateDurationLabel();
        }
    };

    /**
     * bringToFront makes the overlay draw above sibling views such as the slider when it opens.
     */
    View.OnClickListener toggleMenuListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (menuLayout == null)
                return;
            if (menuLayout.isShown()) {
                menuLayout.setVisibility(View.GONE);
            } else {
                menuLayout.bringToFront();
                menuLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            togglePlayPause();
        }
    };
    View.OnClickListener stopListener = new View.OnClickListener() {
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            stopPlayback();
        }
    };
    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View sender) {
            onBackPressed();
        }
    };
    /**
     * Jumps back 5 s. Mode 0 clamps to playStart so the preview stays inside the kept range. Mode
     * 1 clamps to 0, and a landing inside the removed range moves to 5 s before its start.
     * Example: range 20–40 at 43 s gives 38000 ms, which lies in 20000–40000, so the seek goes to
     * 15000 ms.
     */
    View.OnClickListener rewindListener = new View.OnClickListener() {
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            if (mediaPlayer == null || !playing) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition() - 1000 * 5;
            switch (mode) {
                case 0:
                    if (position < playStart * 1000) {
                        position = playStart * 1000;
                    }
                    break;
                case 1:
                    if (position < 0) {
                        position = 0;
                    } else if (position >= playStart * 1000 && position < playEnd * 1000) {
                        if (playStart - 5 >= 0) {
                            position = (playStart - 5) * 1000;
                        } else {
                            position = 0;
                        }
                    }
                    break;
            }
            // seekTo throws IllegalStateException when the player is in a state that cannot seek.
            // The jump is then simply dropped.
            try {
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException ex) {
            }
        }
    };
    /**
     * Jumps 5 s ahead. In mode 0, reaching or passing endThumbValue pauses playback first, and the
     * seek still runs. In mode 1, landing inside the removed range moves to its end. Example:
     * range 20–40 at 17 s gives 22000 ms, which becomes 40000 ms.
     */
    View.OnClickListener forwardListener = new View.OnClickListener() {
        public void onClick(View sender) {
            menuLayout.setVisibility(View.GONE);
            if (mediaPlayer == null || !playing) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition() + 1000 * 5;
            switch (mode) {
                case 0:
                    if (position >= endThumbValue * 1000) {
                        stopPlayback();
                    }
                    break;
                case 1:
                    if (position >= startThumbValue * 1000 && position < endThumbValue * 1000) {
                        position = endThumbValue * 1000;
                    }
                    break;
            }
            try {
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException ex) {
            }
        }
    };
    /**
     * Posts progressRunnable on the main thread, driving updatePlaybackProgress every 100 ms.
     */
    private Handler playbackHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            updatePlaybackProgress();
        }
    };
    /**
     * Milliseconds between play-button visibility flips while paused.
     */
    private int blinkDelay = 300;
    private Handler blinkHandler = new Handler();
    /**
     * Flips the play button's visibility and re-posts itself every blinkDelay. Only
     * updateBlinking(1) or onDestroy ends the loop.
     */
    private Runnable blinkRunnable = new Runnable() {
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                blinkHandler.postDelayed(blinkRunnable, blinkDelay);
            } else {
                playButton.setVisibility(View.VISIBLE);
                blinkHandler.postDelayed(blinkRunnable, blinkDelay);
            }
        }
    };

    /**
     * If no file exists at the intent's path, the screen closes before any view is set up.
     * initViews must run before loadFileInfo, which writes into fileNameLabel. mainHandler must
     * exist before a save can post errors from the worker thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_simple);

        context = this;

        playing = false;
        paused = false;
        saveSucceeded = false;

        if (getIntent().getData() != null) {
            audioPath = getIntent().getData().toString();
        } else {
            audioPath = "";
        }

        audioFile = new File(audioPath);
        // onBackPressed tolerates the still-null player and calls finish. The return then skips
        // the setup that needs a real file.
        if (!audioFile.exists()) {
            onBackPressed();
            return;
        }

        mode = 0;
        mainHandler = new Handler();
        initViews();
        loadFileInfo();
        initPlayer();
        // Ads are only requested when AdsConfig.adsEnabled is set.
        if(AdsConfig.adsEnabled){
            requestAd();
        }
    }

    /**
     * Counts failed banner loads. The first failure tries the second unit id and the second
     * failure tries the third. A third failure resets the count to 0 with no further retry, and a
     * successful load also resets it.
     */
    private int adRetryCount = 0;
    private AdView adView;
    private void requestAd() {
        if (AdsConfig.adsEnabled) {
            loadAd(getString(R.string.screen_edit_admob));
        }
    }
    /**
     * Builds a banner for the given unit id. The view is attached to the layout only in
     * onAdLoaded. On failure, the old view is hidden and detached before the next attempt replaces
     * adView.
     */
    private void loadAd(String adUnitId) {
        if (AdsConfig.adsEnabled) {
            adView = AdUtils.createBannerAd(getContext(), adUnitId, new AdEventListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    if (adRetryCount < 2) {
                        if (adView != null) {
                            if (adView.getParent() != null)
                                ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadAd(getString(R.string.screen_edit_admob2));
                        } else if (adRetryCount == 2) {
                            loadAd(getString(R.string.screen_edit_admob3));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    showAdView();
                }
            });
        }
    }

    private void showAdView() {
        AdUtils.attachBanner((LinearLayout) findViewById(R.id.layout_common_admob), adView);
    }

    /**
     * resumed gates showTitleDialog and showFailureDialog, which do nothing while it is false.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (adView != null) adView.resume();
    }

    /**
     * Kills any running FFmpeg job so it does not keep writing after the screen is gone, and ends
     * the progress and blink loops, which keep re-posting themselves after a pause.
     */
    @Override
    protected void onDestroy() {
        if (ffmpeg != null) {
            ffmpeg.killRunningProcesses();
        }
        playbackHandler.removeCallbacks(progressRunnable);
        blinkHandler.removeCallbacks(blinkRunnable);
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * The player is stopped if it is playing, and released in every case before the reference is
     * dropped. RESULT_OK is sent only after a successful save.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (saveSucceeded) {
            setResult(RESULT_OK, new Intent());
        }
        finish();
    }

    /**
     * The duration is read first, because the slider maximum, the initial end value and the labels
     * depend on it. updateSliders runs here before durationLabel is looked up, which is why
     * updateDurationLabel checks for null.
     */
    void initViews() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        rangeSlider = (MultiSlider) findViewById(R.id.range_slider);
        // Truncates to whole seconds: 95.7 s gives 95. A failed read gives 0 after an error dialog
        // has been shown.
        totalDuration = (int) readAudioDuration(audioFile);
        startThumbValue = 0;
        endThumbValue = totalDuration;
        rangeSlider.setMax(totalDuration);
        startThumbOffset = getResources().getDrawable(R.drawable.seek_handle_left).getIntrinsicWidth() / 2;
        endThumbOffset = getResources().getDrawable(R.drawable.seek_handle).getIntrinsicWidth() / 2 - 1;
        updateSliders();
        startTimeLabel = (TextView) findViewById(R.id.start_time);
        endTimeLabel = (TextView) findViewById(R.id.end_time);
        startTimeLabel.setText(String.valueOf(startThumbValue));
        endTimeLabel.setText(String.valueOf(endThumbValue));
        minTimeLabel = (TextView) findViewById(R.id.start_label);
        maxTimeLabel = (TextView) findViewById(R.id.end_label);
        minTimeLabel.setText(" " + String.valueOf(0));
        maxTimeLabel.setText(String.valueOf(totalDuration));
        // Durations under 10 get a trailing space, so 7 shows as "7 ".
        maxTimeLabel.setText(totalDuration < 10 ? String.valueOf(totalDuration) + " " : String.valueOf(totalDuration));
        // Touching or releasing a thumb during playback stops it. This clears playing, so the
        // value listener, which ignores changes while playing, applies the drag.
        rangeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            public void onStartTrackingTouch(MultiSlider mCurrentSlider, MultiSlider.Thumb mCurrentSeekThumb, int mCurrentSeekThumbIndex) {
                if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
                    stopPlayback();
                }
            }

            public void onStopTrackingTouch(MultiSlider mCurrentSlider, MultiSlider.Thumb mCurrentSeekThumb, int mCurrentSeekThumbIndex) {
                if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
                    stopPlayback();
                }
            }
        });
        // Mode 0: moving thumb 0 sets the start and parks hidden thumb 1 at the end value; moving
        // thumb 2 sets the end and parks thumb 1 at the start. Mode 1: thumbs 1 and 2 set the
        // start and end, and changes to thumb 0 are ignored.
        rangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                switch (mode) {
                    case 0:
                        if (playing) {
                            return;
                        }
                        switch (thumbIndex) {
                            case 0:
                                startThumbValue = value;
                                multiSlider.getThumb(1).setValue(endThumbValue);
                                startTimeLabel.setText(String.valueOf(value));
                                positionTimeLabel(true);
                                updateDurationLabel();
                                break;
                            case 2:
                                endThumbValue = value;
                                multiSlider.getThumb(1).setValue(startThumbValue);
                                endTimeLabel.setText(String.valueOf(value));
                                positionTimeLabel(false);
                                updateDurationLabel();
                                break;
                        }
                        break;
                    case 1:
                        if (playing) {
                            return;
                        }
                        switch (thumbIndex) {
                            case 1:
                                startThumbValue = value;
                                startTimeLabel.setText(String.valueOf(value));
                                positionTimeLabel(true);
                                updateDurationLabel();
                                break;
                            case 2:
                                endThumbValue = value;
                                endTimeLabel.setText(String.valueOf(value));
                                positionTimeLabel(false);
                                updateDurationLabel();
                                break;
                        }
                        break;
                }
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveOptions();
            }
        });

        fileNameLabel = (TextView) findViewById(R.id.file_name);
        durationLabel = (TextView) findViewById(R.id.range_length);
        durationLabel.setText(String.valueOf(totalDuration));
        RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        ViewGroup.LayoutParams layoutParams = bottomLayout
                .getLayoutParams();
        // The bottom panel is sized to a third of the screen height by editing its existing layout
        // params.
        layoutParams.height = screenHeight / 3;
        menuLayout = (LinearLayout) findViewById(R.id.menu_overlay);
        // Setting a click listener, even a null one, makes the overlay clickable. Taps on it are
        // then consumed instead of reaching the views beneath.
        menuLayout.setOnClickListener(null);
        findViewById(R.id.menu_show_button).setOnClickListener(toggleMenuListener);
        findViewById(R.id.back_btn).setOnClickListener(backListener);
        firstTab = (TextView) findViewById(R.id.left_mode);
        firstTab.setOnClickListener(leftModeListener);
        secondTab = (TextView) findViewById(R.id.right_mode);
        secondTab.setOnClickListener(rightModeListener);

        findViewById(R.id.menu_play_btn).setOnClickListener(playPauseListener);
        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(playPauseListener);
        findViewById(R.id.menu_stop_btn).setOnClickListener(stopListener);
        findViewById(R.id.rew_btn).setOnClickListener(rewindListener);
        findViewById(R.id.ffwd_btn).setOnClickListener(forwardListener);

        // All nudge and set-to-playhead buttons route to this activity's onClick. Four labels are
        // rewritten here to show the 1-second step.
        TextView leftStartLabel = (TextView) findViewById(R.id.start_left3);
        leftStartLabel.setOnClickListener(this);
        leftStartLabel.setText(" 1< ");
        findViewById(R.id.start_left2).setOnClickListener(this);
        findViewById(R.id.start_left0).setOnClickListener(this);
        findViewById(R.id.start_left1).setOnClickListener(this);
        TextView rightStartLabel = (TextView) findViewById(R.id.start_right1);
        rightStartLabel.setOnClickListener(this);
        rightStartLabel.setText(" >1 ");
        findViewById(R.id.start_right2).setOnClickListener(this);
        findViewById(R.id.start_right0).setOnClickListener(this);
        findViewById(R.id.start_right3).setOnClickListener(this);
        TextView leftEndLabel = (TextView) findViewById(R.id.end_left1);
        leftEndLabel.setOnClickListener(this);
        leftEndLabel.setText(" 1< ");
        findViewById(R.id.end_left2).setOnClickListener(this);
        findViewById(R.id.end_left0).setOnClickListener(this);
        findViewById(R.id.end_left3).setOnClickListener(this);
        TextView rightEndLabel = (TextView) findViewById(R.id.end_right3);
        rightEndLabel.setOnClickListener(this);
        rightEndLabel.setText(" >1 ");
        findViewById(R.id.end_right0).setOnClickListener(this);
        findViewById(R.id.end_right2).setOnClickListener(this);
        findViewById(R.id.end_right1).setOnClickListener(this);
        findViewById(R.id.start_curr_btn).setOnClickListener(this);
        findViewById(R.id.end_curr_btn).setOnClickListener(this);
    }

    /**
     * Maps each nudge button to a step of 1, 2, 8 or 30 seconds. The digit in an id does not give
     * the step: start_left0 moves 8 s and start_left1 moves 30 s. The two curr buttons copy the
     * playhead into the start or the end.
     */
    public void onClick(View v) {
        menuLayout.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.start_left3:
                moveStartBackward(1);
                return;
            case R.id.start_left2:
                moveStartBackward(2);
                return;
            case R.id.start_left0:
                moveStartBackward(8);
                return;
            case R.id.start_left1:
                moveStartBackward(30);
                return;
            case R.id.start_right1:
                moveStartForward(1);
                return;
            case R.id.start_right2:
                moveStartForward(2);
                return;
            case R.id.start_right0:
                moveStartForward(8);
                return;
            case R.id.start_right3:
                moveStartForward(30);
                return;
            case R.id.end_left1:
                moveEndBackward(1);
                return;
            case R.id.end_left2:
                moveEndBackward(2);
                return;
            case R.id.end_left0:
                moveEndBackward(8);
                return;
            case R.id.end_left3:
                moveEndBackward(30);
                return;
            case R.id.end_right3:
                moveEndForward(1);
                return;
            case R.id.end_right0:
                moveEndForward(2);
                return;
            case R.id.end_right2:
                moveEndForward(8);
                return;
            case R.id.end_right1:
                moveEndForward(30);
                return;
            case R.id.end_curr_btn:
                setEndToPlayerPosition();
                return;
            case R.id.start_curr_btn:
                setStartToPlayerPosition();
                return;
            default:
                return;
        }
    }

    /**
     * Clamps at 0. Moving the start left can never cross the end, so the end is left alone.
     * Example: start 3 with dX 8 gives −5, which becomes 0.
     */
    private void moveStartBackward(int dX) {
        stopPlayback();
        int newStart = startThumbValue - dX;
        if (newStart < 0) {
            startThumbValue = 0;
        } else {
            startThumbValue = newStart;
        }
        updateSliders();
    }

    /**
     * If the new start passes the end, it is capped at totalDuration and the end is pushed to
     * start + 5, also capped. Example: start 10, end 12, total 60, dX 8 gives start 18 and end 23.
     * An equal start and end is allowed.
     */
    private void moveStartForward(int dX) {
        stopPlayback();
        int newStart = startThumbValue + dX;
        if (newStart > endThumbValue) {
            if (newStart > totalDuration) {
                newStart = totalDuration;
            }
            startThumbValue = newStart;
            int newEnd = startThumbValue + 5;
            if (newEnd > totalDuration) {
                newEnd = totalDuration;
            }
            endThumbValue = newEnd;
            rangeSlider.getThumb(2).setValue(endThumbValue);
        } else {
            startThumbValue = newStart;
        }
        updateSliders();
    }

    /**
     * If the new end falls below the start, it is floored at 0 and the start is pulled to end − 5,
     * floored at 0. Example: start 10, end 12, dX 8 gives end 4, and 4 − 5 = −1 puts the start at
     * 0.
     */
    private void moveEndBackward(int dX) {
        stopPlayback();
        int newEnd = endThumbValue - dX;
        if (newEnd < startThumbValue) {
            if (newEnd < 0) {
                newEnd = 0;
            }
            endThumbValue = newEnd;
            int newStart = endThumbValue - 5;
            if (newStart >= 0) {
                startThumbValue = newStart;
            } else {
                startThumbValue = 0;
            }
        } else {
            endThumbValue = newEnd;
        }
        updateSliders();
    }

    /**
     * Caps at totalDuration. Example: end 55, total 60, dX 30 gives 60. Moving right can never
     * cross the start.
     */
    private void moveEndForward(int dX) {
        stopPlayback();
        int newEnd = endThumbValue + dX;
        if (newEnd > totalDuration) {
            endThumbValue = totalDuration;
        } else {
            endThumbValue = newEnd;
        }
        updateSliders();
    }

    /**
     * Works only while playing. In mode 0 the start comes from thumb 1, which tracks the playhead.
     * In mode 1 it comes from the player position, pushing the end to start + 5 (capped) if
     * needed. Playback stops before the thumbs move, so the slider listener updates the labels.
     */
    private void setStartToPlayerPosition() {
        if (mediaPlayer == null || !playing || !mediaPlayer.isPlaying()) {
            return;
        }
        switch (mode) {
            case 0:
                startThumbValue = rangeSlider.getThumb(1).getValue();
                stopPlayback();
                break;
            case 1:
                stopPlayback();
                // Integer division truncates the playhead to whole seconds, so 12750 ms gives 12.
                int newStart = mediaPlayer.getCurrentPosition() / 1000;
                if (newStart > endThumbValue) {
                    int newEnd = newStart + 5;
                    if (newEnd > totalDuration) {
                        endThumbValue = totalDuration;
                    } else {
                        endThumbValue = newEnd;
                    }
                    rangeSlider.getThumb(2).setValue(endThumbValue);
                }
                startThumbValue = newStart;
                break;
        }
        // Thumb 0 gets the start in both modes. In mode 1, the updateSliders run inside the
        // stopPlayback below moves it back to 0 and puts the start on thumb 1.
        rangeSlider.getThumb(0).setValue(startThumbValue);
        positionTimeLabel(true);
        stopPlayback();
    }

    /**
     * Works only while playing. Mode 0 pauses, then takes the playhead second as the end. Mode 1:
     * if the playhead is before the start, the end takes it and the start moves to end − 5,
     * floored at 0; otherwise only the end changes. Example: start 30 with playhead 22.4 s gives
     * end 22 and start 17. The final stopPlayback redraws the thumbs from the fields.
     */
    private void setEndToPlayerPosition() {
        if (mediaPlayer == null || !playing || !mediaPlayer.isPlaying()) {
            return;
        }
        switch (mode) {
            case 0:
                stopPlayback();
                endThumbValue = mediaPlayer.getCurrentPosition() / 1000;
                rangeSlider.getThumb(2).setValue(endThumbValue);
                break;
            case 1:
                int newEnd = mediaPlayer.getCurrentPosition() / 1000;
                if (newEnd < startThumbValue) {
                    int newStart = newEnd - 5;
                    if (newStart < 0) {
                        startThumbValue = 0;
                    } else {
                        startThumbValue = newStart;
                    }
                    endThumbValue = newEnd;
                } else {
                    endThumbValue = newEnd;
                    rangeSlider.getThumb(1).setValue(endThumbValue);
                }
                break;
        }
        positionTimeLabel(false);
        stopPlayback();
    }

    /**
     * Pauses rather than stops, so the player stays prepared. Clearing paused makes the next play
     * press reset the player and start again from the range instead of resuming. Also ends the
     * progress loop and the blinking, then redraws the thumbs. Synchronized on the activity, like
     * togglePlayPause and updateSliders.
     */
    synchronized private void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
            }
        }
        paused = false;
        playing = false;
        playbackHandler.removeCallbacks(progressRunnable);
        updatePlayButtonIcon();
        updateBlinking(1);
        updateSliders();
    }

    /**
     * Runs every 100 ms until stopPlayback or onDestroy removes the callback. It re-posts itself
     * even when the player is not playing.
     */
    private void updatePlaybackProgress() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Truncated to whole seconds before all range comparisons below.
            int currentTime = mediaPlayer.getCurrentPosition() / 1000;
            switch (mode) {
                case 0:
                    // Mode 0 shows hidden thumb 1 as the playhead and stops playback once it
                    // reaches playEnd.
                    rangeSlider.getThumb(1).setInvisibleThumb(false);
                    rangeSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.seek_handle));
                    rangeSlider.getThumb(0).setValue(startThumbValue);
                    rangeSlider.getThumb(1).setValue(currentTime);
                    if (currentTime >= playEnd) {
                        stopPlayback();
                    }
                    break;
                case 1:
                    rangeSlider.getThumb(0).setInvisibleThumb(false);
                    rangeSlider.getThumb(1).setInvisibleThumb(false);
                    // Mode 1, playhead at or before the range start: thumb 0 becomes the moving
                    // playhead, and handles and offsets are swapped so thumbs 1 and 2 mark the
                    // range.
                    if (currentTime <= playStart) {

                        rangeSlider.getThumb(0).setThumbOffset(endThumbOffset);
                        rangeSlider.getThumb(1).setThumbOffset(startThumbOffset);
                        rangeSlider.getThumb(2).setThumbOffset(startThumbOffset);

                        rangeSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.seek_handle_left));
                        rangeSlider.getThumb(1).setValue(startThumbValue);
                        rangeSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable
                                .seek_handle_right));
                        rangeSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.seek_handle_right_left_background));
                        rangeSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.seek_handle));
                        rangeSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.seek_handle_background));
                        rangeSlider.getThumb(2).setValue(endThumbValue);
                        rangeSlider.getThumb(0).setValue(currentTime);
                    } else  if (currentTime >= playEnd) {

                        rangeSlider.getThumb(0).setThumbOffset(startThumbOffset);
                        rangeSlider.getThumb(1).setThumbOffset(startThumbOffset);
                        rangeSlider.getThumb(2).setThumbOffset(endThumbOffset);

                        rangeSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.seek_handle_right_left_background));
                        rangeSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable
                                .seek_handle_right));
                        rangeSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable
                                .seek_handle_left));
                        rangeSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable
                                .seek_handle_background));

                        rangeSlider.getThumb(2).setValue(currentTime);
                        rangeSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.seek_handle));
                        rangeSlider.getThumb(1).setValue(endThumbValue);
                        rangeSlider.getThumb(0).setValue(startThumbValue);
                    }
                    // Once the playhead enters the removed range, it is sent to endThumbValue, so
                    // the preview skips that range. Example: range 20–40 at 20 s seeks to 40000
                    // ms. At exactly playStart, the branch above has already run.
                    if (currentTime >= playStart && currentTime < playEnd) {
                        try {
                            mediaPlayer.seekTo(endThumbValue * 1000);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        // Re-posted unconditionally. Only removeCallbacks in stopPlayback or onDestroy ends the
        // loop.
        playbackHandler.postDelayed(progressRunnable, 100);
    }

    private void updatePlayButtonIcon() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        }
    }

    /**
     * An argument of 1 cancels pending blinks and leaves the play icon visible. Any other value
     * schedules the first flip after blinkDelay.
     */
    private void updateBlinking(int onOff) {
        if (onOff == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            playButton.setVisibility(View.VISIBLE);
        } else {
            blinkHandler.postDelayed(blinkRunnable, blinkDelay);
        }
    }

    /**
     * Three paths. Resume after a pause. Fresh start: reload and prepare the file, seek to the
     * start in mode 0 (mode 1 plays from 0 and relies on the progress loop to skip the range),
     * copy the range into playStart and playEnd, then start the loop. Or pause, which sets paused
     * and starts blinking. A null player only shows a toast, which is specific for .m4a.
     */
    synchronized private void togglePlayPause() {
        if (mediaPlayer == null || !playing || !mediaPlayer.isPlaying()) {
            if (mediaPlayer != null) {
                if (paused) {
                    mediaPlayer.start();
                    paused = false;
                    playing = true;
                    updatePlayButtonIcon();
                    updateBlinking(1);
                    playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
                } else {
                    try {
                        // reset returns the already-prepared player to the idle state, which
                        // setDataSource requires before it can be called again.
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The player does not need the descriptor to stay open after setDataSource
                        // returns, so try-with-resources closes it right away.
                        try (FileInputStream in = new FileInputStream(audioFile)) {
                            mediaPlayer.setDataSource(in.getFD());
                        }
                        mediaPlayer.prepare();
                        if (mode == 0) {
                            mediaPlayer.seekTo(startThumbValue * 1000);
                        }
                        mediaPlayer.start();
                        playing = true;
                        playStart = startThumbValue;
                        playEnd = endThumbValue;
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            // Reaching the end of the file ends the preview the same way the stop
                            // button does.
                            synchronized public void onCompletion(MediaPlayer arg0) {
                                stopPlayback();
                            }
                        });

                        updateSliders();
                        updatePlayButtonIcon();
                        // The first direct call starts the 100 ms progress loop; it re-posts
                        // itself from then on.
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        if (extension.equalsIgnoreCase(".m4a"))
                            Toast.makeText(context, getString(R.string
                                    ._exception_media_player_can_not_play_m4a), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, getString(R.string.exception_media_player_general_exception), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (extension.equalsIgnoreCase(".m4a"))
                    Toast.makeText(context, getString(R.string
                            ._exception_media_player_can_not_play_m4a), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, getString(R.string.exception_media_player_general_exception), Toast.LENGTH_SHORT).show();
            }
        } else {
            // pause can throw IllegalStateException in some player states. playing is still
            // cleared and blinking starts either way.
            try {
                mediaPlayer.pause();
                paused = true;
            } catch (IllegalStateException e) {
            }
            playing = false;
            updateBlinking(0);
        }
    }

    /**
     * Stops any preview. An interstitial that is already loaded is shown instead of the title
     * dialog; otherwise the dialog opens directly.
     */
    private void showSaveOptions() {
        menuLayout.setVisibility(View.GONE);
        if (playing) {
            stopPlayback();
        }
        if (!showAdIfReady()) {
            showTitleDialog();
        }
    }

    /**
     * Main-thread handler that TrimWorkerThread posts error dialogs to.
     */
    private Handler mainHandler;
    private boolean resumed;
    private int screenWidth;
    private int screenHeight;
    private InterstitialAd interstitialAd;

    /**
     * FileSaveDialog replies with a Message: obj carries the chosen name and arg1 the sound type,
     * and the handler then calls saveFile. Nothing opens while the activity is not resumed.
     */
    private void showTitleDialog() {
        if (!resumed) {
            return;
        }
        new FileSaveDialog(context, getResources(), title,
                Message.obtain(new Handler() {
                    public void handleMessage(Message response) {
                        CharSequence title = (CharSequence) response.obj;
                        ringtoneType = response.arg1;
                        saveFile(title);
                    }
                })).show();
    }

    /**
     * title comes from the file's metadata and pre-fills the name in the save dialog.
     */
    private void loadFileInfo() {
        fileNameLabel.setText(getDisplayFileName());
        extension = getExtension(audioPath);
        title = new SongMetadataReader(this, audioPath).title;
    }

    /**
     * Any failure leaves mediaPlayer null, after which the play button only shows an error toast.
     * togglePlayPause resets and re-prepares this player on every fresh start.
     */
    @SuppressWarnings("deprecation")
    void initPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            try (FileInputStream in = new FileInputStream(audioFile)) {
                mediaPlayer.setDataSource(in.getFD());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer = null;
            e.printStackTrace();
        }
    }

    /**
     * Returns everything from the last '.' to the end, lowercased. For example, "/a/song.MP3"
     * gives ".mp3". With no dot at all it gives ".null".
     */
    private String getExtension(String filename) {
        if (filename.contains(".")) {
            int index = filename.lastIndexOf('.');
            int size = filename.length();
            return filename.substring(index, size).toLowerCase();
        }
        return ".null";
    }

    /**
     * Picks a free path and creates an empty file there. A too-long name reopens the name dialog.
     * It then computes the output length for the current mode, rejects anything under 1 s, stores
     * the pending output and starts the worker thread. Mode 1 example: total 180 with range 30–60
     * gives 150 s.
     */
    private void saveFile(CharSequence name) {
        String outPath = buildOutputPath(name, ".mp3");
        if (outPath == null) {
            showErrorDialog(new Exception(), getString(R.string.error_insufficient_storage));
            return;
        }
        try {
            new File(outPath).createNewFile();
        } catch (IOException e) {
            // Any other IOException is ignored, and the save continues.
            if (e.getMessage() != null && e.getMessage().contains("File name too long")) {
                Toast.makeText(context, getResources().getText(R.string.exception_filename_too_long),
                        Toast.LENGTH_LONG).show();
                new FileSaveDialog(this, getResources(), title,
                        Message.obtain(new Handler() {
                            public void handleMessage(Message response) {
                                CharSequence title = (CharSequence) response.obj;
                                ringtoneType = response.arg1;
                                saveFile(title);
                            }
                        })).show();
                return;
            }
        }
        int duration = 0;
        switch (mode) {
            case 0:
                duration = endThumbValue - startThumbValue;
                break;
            case 1:
                duration = totalDuration - (endThumbValue - startThumbValue);
                break;
        }
        // A length of 0 arises, for example, when start equals end in mode 0, or when the range
        // spans the whole file in mode 1.
        if (duration < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.alert_fail).setMessage(
                    R.string.error_file_small).setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false).show();
            return;
        }
        outputDuration = duration;
        outputPath = outPath;
        // The chosen name replaces the metadata title; addToMediaStore reads it once FFmpeg
        // finishes.
        title = name.toString();
        progressDialog = new LoadingDialog(this, getString(R.string.save_process),
                "", ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog goes through CancelListener, which kills FFmpeg and closes the
        // screen.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();
        new TrimWorkerThread().start();
    }

    /**
     * Keeps only the letters and digits of the name, so "My Song!" gives "MySong". It then tries
     * MySong.mp3, MySong1.mp3 and so on up to MySong99.mp3 in the type's folder. The first file
     * that cannot be opened for reading is returned, or null once all 100 names are taken. The
     * parameter hides the extension field.
     */
    private String buildOutputPath(CharSequence name, String extension) {
        String ringdroidPath = AppSettings.getFolderPath(context);
        String type;
        switch (ringtoneType) {
            case 1:
                type = "/alarms";
                break;
            case 2:
                type = "/notifications";
                break;
            case 3:
                type = "/ringtones";
                break;
            default:
                type = "/music";
                break;
        }
        String path = ringdroidPath + type;
        File mFile = new File(path);
        // Creates the type folder under the configured base folder if it is missing. The result is
        // not checked.
        mFile.mkdirs();
        String filePath = "";
        for (int i = 0; i < name.length(); ++i) {
            if (Character.isLetterOrDigit(name.charAt(i))) {
                filePath = filePath + name.charAt(i);
            }
        }
        final int MAX_FILE_COUNT = 100;
        for (int i = 0; i < MAX_FILE_COUNT; ++i) {
            String ending = "";
            if (i > 0) {
                ending += i;
            }
            ending += extension;
            String filename = path + "/" + filePath + ending;
            File file = new File(filename);
            boolean fileExists = false;
            try {
                RandomAccessFile randomAccessFile =
                        new RandomAccessFile(file, "r");
                fileExists = true;
                randomAccessFile.close();
            } catch (Exception e) {
            }
            if (!fileExists) {
                return filename;
            }
        }
        return null;
    }

    /**
     * Runs from an FFmpeg onFinish and does nothing unless the last command succeeded. Output of
     * 512 bytes or less is deleted and reported as too small. Otherwise it inserts a MediaStore
     * row flagged by ringtoneType and stores a repository copy. Music and alarm then close the
     * screen, notification asks whether to make it the default, and ringtone opens the follow-up
     * dialog.
     */
    private void addToMediaStore(CharSequence name, String outPath, int duration) {
        if (name == null || outPath == null ||
                duration == 0 || !saveSucceeded) {
            return;
        }
        File mFile = new File(outPath);
        if (mFile.length() <= 512) {
            mFile.delete();
            new AlertDialog.Builder(this).setTitle(R.string.alert_fail).setMessage(
                    R.string.error_file_small).setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false).show();
            return;
        }

        // Cleared until the insert and the repository write both complete, so an exception between
        // them leaves it false, and onBackPressed then gives no RESULT_OK.
        saveSucceeded = false;
        String artist = "";
        artist += getResources().getText(R.string.artist_name);
        String album;
        long length = mFile.length();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, name.toString());
        values.put(MediaStore.MediaColumns.SIZE, length);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // Seconds converted to milliseconds: 30 gives 30000.
        values.put(MediaStore.Audio.Media.DURATION, duration * 1000);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, ringtoneType == 0);
        switch (ringtoneType) {
            case 1:
                album = "alarms";
                break;
            case 2:
                album = "notifications";
                break;
            case 3:
                album = "ringtones";
                break;
            default:
                album = "music";
                break;
        }
        values.put(MediaStore.Audio.Media.ALBUM, album);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(outPath), values);

        setResult(RESULT_OK, new Intent().setData(uri));
        // The four middle flags are ringtone, alarm, notification and music as 1 or 0, matching
        // the MediaStore flags above.
        RingtoneItem item = new RingtoneItem(
                0,
                outPath,
                name.toString(),
                artist,
                album,
                ringtoneType == 3 ? 1 : 0,
                ringtoneType == 1 ? 1 : 0,
                ringtoneType == 2 ? 1 : 0,
                ringtoneType == 0 ? 1 : 0,
                1
        );
        RingtoneRepository.getInstance(context).insert(item);
        saveSucceeded = true;
        if (ringtoneType == 0 || ringtoneType == 1) {
            Toast.makeText(this, R.string.edit_save_success, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        } else if (ringtoneType == 2) {
            new AlertDialog.Builder(this).setTitle(R.string.alert_ok).setMessage(
                    R.string.alert_ok_set_default_notification).setPositiveButton(
                    android.R.string.ok, new SetDefaultNotificationListener(uri)).setNegativeButton(
                    android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onBackPressed();
                        }
                    }).setCancelable(false).show();
            return;
        }
        new AfterSaveActionDialog(this, Message.obtain(new RingtoneChoiceHandler(uri))).show();
    }

    /**
     * Reached only through ShowErrorRunnable on the main thread. OK closes the screen. Nothing is
     * shown when the activity is not resumed or has no context.
     */
    private void showFailureDialog(CharSequence message) {
        if (context == null || !resumed) {
            return;
        }
        new AlertDialog.Builder(context).setTitle(R.string.alert_fail).setMessage(
                message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onBackPressed();
            }
        }).setCancelable(false).show();
    }

    /**
     * Shows just the file name when the path exists, otherwise the full path string.
     */
    private String getDisplayFileName() {
        String path;
        if (audioPath == null || audioPath.isEmpty()) {
            return "";
        } else {
            path = audioPath;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.getName();
        } else {
            return path;
        }
    }

    /**
     * Metadata gives the duration as a millisecond string, divided here into seconds: "95700"
     * gives 95.7. Below API 10, with no duration, or on any error, an error dialog is shown and 0
     * is returned; that dialog's OK button closes the screen.
     */
    private double readAudioDuration(File audioFile) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                try (FileInputStream in = new FileInputStream(audioFile)) {
                    mRetriever.setDataSource(in.getFD());
                }
                String duration = mRetriever.extractMetadata(MediaMetadataRetriever
                        .METADATA_KEY_DURATION);
                mRetriever.release();
                if (duration != null) {
                    return Double.parseDouble(duration) / 1000;
                } else {
                    showErrorDialog(new Exception("error"), getString(R.string
                            .exception_cant_get_file_size));
                    return 0;
                }
            } else {
                showErrorDialog(new Exception("error"), getString(R.string
                        .exception_cant_get_file_size));
                return 0;
            }
        } catch (Exception e) {
            showErrorDialog(new Exception("error"), getString(R.string
                    .exception_cant_get_file_size));
            return 0;
        }
    }

    /**
     * Opens ChooseContactActivity with ACTION_EDIT and the new content URI. onActivityResult
     * closes this screen when it returns. A failure to start the activity is ignored, leaving this
     * screen open.
     */
    private void openContactChooser(Uri mUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, mUri);
            intent.setClassName(
                    getPackageName(),
                    ChooseContactActivity.class.getName());
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
        } catch (Exception ignored) {
        }
    }

    /**
     * The start label sits above the slider anchor and the end label below it. Both are moved
     * horizontally through a left margin from computeLabelMargin.
     */
    private void positionTimeLabel(boolean isStart) {
        RelativeLayout.LayoutParams mRlp;
        if (isStart) {
            mRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                    .LayoutParams.WRAP_CONTENT);
            mRlp.setMargins(computeLabelMargin(isStart), 0, 0, 0);
            mRlp.addRule(RelativeLayout.ABOVE, R.id.slider_anchor);
            startTimeLabel.setLayoutParams(mRlp);
            startTimeLabel.setVisibility(View.VISIBLE);
        } else {
            mRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRlp.setMargins(computeLabelMargin(isStart), 0, 0, 0);
            mRlp.addRule(RelativeLayout.BELOW, R.id.slider_anchor);
            endTimeLabel.setLayoutParams(mRlp);
            endTimeLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws offsets, visibility, drawables and values for every thumb from the fields, then
     * refreshes the length label. It runs after nearly every change. Mode 0 keeps hidden thumb 1
     * on the start; mode 1 pins hidden thumb 0 at 0.
     */
    private synchronized void updateSliders() {
        switch (mode) {
            case 0:
                rangeSlider.getThumb(0).setThumbOffset(startThumbOffset);
                rangeSlider.getThumb(1).setThumbOffset(endThumbOffset);
                rangeSlider.getThumb(2).setThumbOffset(startThumbOffset);
                rangeSlider.getThumb(0).setInvisibleThumb(false);
                rangeSlider.getThumb(1).setInvisibleThumb(true);

                rangeSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.seek_handle_left));
                rangeSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.seek_handle_background));

                rangeSlider.getThumb(0).setRange(getResources().getDrawable(R.drawable
                        .seek_handle_right_left_background));
                rangeSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.seek_handle_right));
                rangeSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.seek_handle_right));
                rangeSlider.setTrackDrawable(getResources().getDrawable(R.drawable.seek_handle_right_left_background));
                rangeSlider.getThumb(1).setValue(startThumbValue);
                rangeSlider.getThumb(0).setValue(startThumbValue);
                rangeSlider.getThumb(2).setValue(endThumbValue);
                break;
            case 1:
                rangeSlider.getThumb(0).setThumbOffset(endThumbOffset);
                rangeSlider.getThumb(1).setThumbOffset(startThumbOffset);
                rangeSlider.getThumb(2).setThumbOffset(startThumbOffset);
                rangeSlider.getThumb(0).setInvisibleThumb(true);
                rangeSlider.getThumb(1).setInvisibleThumb(false);

                rangeSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.seek_handle_left));
                rangeSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.seek_handle_background));

                rangeSlider.getThumb(0).setRange(getResources().getDrawable(R.drawable.seek_handle_right));
                rangeSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.seek_handle_right));
                rangeSlider.getThumb(2).setRange(getResources()
                        .getDrawable(R.drawable.seek_handle_right_left_background));
                rangeSlider.setTrackDrawable(getResources().getDrawable(R.drawable.seek_handle_right)
                );
                rangeSlider.getThumb(0).setValue(0);
                rangeSlider.getThumb(1).setValue(startThumbValue);
                rangeSlider.getThumb(2).setValue(endThumbValue);
                break;
        }
        updateDurationLabel();
    }

    /**
     * Shows the output length in seconds. Mode 0 shows end − start; mode 1 shows total minus the
     * range. Example: total 180 with range 30–60 shows 30 or 150.
     */
    private void updateDurationLabel() {
        if (durationLabel == null) {
            return;
        }
        switch (mode) {
            case 0:
                durationLabel.setText(String.valueOf(endThumbValue - startThumbValue));
                break;
            case 1:
                durationLabel.setText(String.valueOf(totalDuration - (endThumbValue - startThumbValue)));
                break;
        }
    }

    /**
     * Returns true only when an ad was actually shown, which lets showSaveOptions skip the title
     * dialog.
     */
    private boolean showAdIfReady() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears both tab markers, marks the current mode's tab, then redraws the slider for that
     * mode.
     */
    private void updateTabs() {
        firstTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable
                .seek_tab_transparent, 0, 0, 0);
        secondTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_transparent, 0, 0,
                0);
        switch (mode) {
            case 0:
                firstTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_selected, 0,
                        0, 0);
                break;
            case 1:
                secondTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_selected, 0,
                        0, 0);
                break;
        }
        updateSliders();
    }

    /**
     * Identifies the contact chooser result in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;

    class CancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            // Stops any running FFmpeg job before the screen closes.
            if (ffmpeg != null) {
                ffmpeg.killRunningProcesses();
            }
            onBackPressed();
        }
    }

    /**
     * Chooses the FFmpeg job off the main thread. Mode 1 edge cases avoid a two-step join: a range
     * starting at 0 keeps end to total; a range ending at total keeps 0 to start; an empty range
     * keeps the whole file. Example: total 180 with range 0–30 extracts 30 to 180.
     */
    class TrimWorkerThread extends Thread {
        public void run() {
            try {
                switch (mode) {
                    case 0:
                        extractSegment(startThumbValue, endThumbValue);
                        break;
                    case 1:
                        if (startThumbValue == 0) {
                            extractSegment(endThumbValue, totalDuration);
                            break;
                        }
                        if (endThumbValue == totalDuration) {
                            extractSegment(0, startThumbValue);
                            break;
                        }
                        if (startThumbValue == endThumbValue) {
                            extractSegment(0, totalDuration);
                            break;
                        }

                        removeMiddleSegment(startThumbValue, endThumbValue);
                        break;
                }
            } catch (Exception e) {
                // Catches exceptions thrown on this thread while setting up the job. Two exact
                // messages map to specific texts, and everything else is reported as insufficient
                // storage. The dialog is posted to the main thread.
                progressDialog.dismiss();
                CharSequence message;
                if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
                    message = getResources().getText(R.string.error_no_space_left_on_device);
                } else if (e.getMessage() != null && e
                        .getMessage().equals("File small exception")) {
                    message = getResources().getText(R.string.error_file_small);
                } else {

                    message = getResources().getText(R.string.error_insufficient_storage);
                }
                mainHandler.post(new ShowErrorRunnable(message, e));
            }
        }

        /**
         * Carries the message to the main thread, where showFailureDialog displays it.
         */
        class ShowErrorRunnable implements Runnable {
            final CharSequence message;
            final Exception error;

            ShowErrorRunnable(CharSequence message, Exception error) {
                this.message = message;
                this.error = error;
            }

            public void run() {
                showFailureDialog(message);
            }
        }
    }

    /**
     * Deletes any old output and temp files, then runs one command with two outputs: -to writes 0
     * to start into the first temp file, and the later -ss writes end onward into the second. The
     * concat command then joins them into outputPath. Example: total 180 with range 30–60 gives
     * selectedDuration 300.
     */
    private void removeMiddleSegment(int start, int end) {
        startTimeMillis = System.currentTimeMillis();
        selectedDuration = 0;
        lastProgress = 0;
        lastProgressTime = System.currentTimeMillis();

        ffmpeg = FFmpeg.getInstance(context);
        // Temp pieces live in a fixed folder under external storage, created here if missing.
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor");
        file.mkdirs();
        file = new File(outputPath);
        file.delete();
        tempFirstPath = Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor/tempFirst.mp3";
        tempSecondPath = Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor/tempSecond.mp3";
        file = new File(tempFirstPath);
        file.delete();
        file = new File(tempSecondPath);
        file.delete();

        String startPosStr = String.valueOf(start);
        String endPosStr = String.valueOf(end);
        // both passes (cut and join) report progress against this total
        selectedDuration = (totalDuration - (end - start)) * 2;
        String[] cmdFirst = new String[]{"-i", audioPath, "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast", "-to", startPosStr, "-map", "0:a", tempFirstPath, "-ss", endPosStr, "-map", "0:a", tempSecondPath};
        concatArguments = new String[]{"-i", tempFirstPath, "-i", tempSecondPath, "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1", "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast", "-ab", "128K", "-ar", "44100", outputPath};
        executeThenSave(cmdFirst, concatArguments);
    }

    /**
     * Runs the cut command. onFinish fires after both success and failure, so the join starts only
     * if onSuccess set saveSucceeded. On failure, the temp files are deleted and an error dialog
     * closes the screen.
     */
    private void executeThenSave(String[] cmd1, final String[] cmd2) {
        try {
            ffmpeg.execute(cmd1, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.e("trimSegment", "Devon: onFailure ");
                    File file = new File(tempFirstPath);
                    file.delete();
                    file = new File(tempSecondPath);
                    file.delete();
                    saveSucceeded = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(new Exception(), getString(R.string
                            .error_insufficient_storage));
                }

                @Override
                public void onProgress(String s) {
                    // Converts each FFmpeg log line into a progress fraction for the dialog.
                    if (progressDialog != null) updateProgress(parseProgressRatio(s));
                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("trimSegment", "Devon: onSuccess ");
                }

                @Override
                public void onFinish() {
                    Log.e("trimSegment", "Devon: onFinish");
                    long time = System.currentTimeMillis() - startTimeMillis;
                    Log.d("trimSegment", "Devon: cut = " + time);
                    if (saveSucceeded) {
                        joinSegments(cmd2);
                        return;
                    }
                }

                @Override
                public void onStart() {
                    Log.e("trimSegment", "Devon: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cutProgress freezes the fraction the cut reached, and the join's fraction is added on top so
     * the bar keeps rising. Example: with the cut ending at 0.5 and selectedDuration 300, a line
     * with time=00:01:15.00 gives 75/300 + 0.5 = 0.75.
     */
    private void joinSegments(String[] cmd) {
        final double cutProgress = lastProgress;
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.e("joinSegment", "Devon: onFailure " + s);
                    File file = new File(tempFirstPath);
                    file.delete();
                    file = new File(tempSecondPath);
                    file.delete();
                    saveSucceeded = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(new Exception(), getString(R.string
                            .error_insufficient_storage));
                }

                @Override
                public void onProgress(String s) {
                    if (progressDialog != null) updateProgress(parseJoinProgress(s, cutProgress));
                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("joinSegment", "Devon: onSuccess " + s);
                }

                // Dismisses the dialog and deletes both temp files whatever the outcome.
                // addToMediaStore then does nothing unless the join succeeded.
                @Override
                public void onFinish() {
                    Log.e("joinSegment", "Devon: onFinish");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    startTimeMillis = System.currentTimeMillis() - startTimeMillis;
                    Log.d("joinSegment", "Devon: time = " + startTimeMillis);
                    File file = new File(tempFirstPath);
                    file.delete();
                    file = new File(tempSecondPath);
                    file.delete();
                    addToMediaStore(title, outputPath, outputDuration);
                }

                @Override
                public void onStart() {
                    Log.e("joinSegment", "Devon: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-encodes start to end into outputPath as a 128 kbit/s, 44100 Hz MP3. The length goes
     * through the double selectedDuration, so range 12–42 passes -ss 12 -t 30.0.
     */
    private void extractSegment(int startPos, int endPos) {
        selectedDuration = 0;
        lastProgress = 0;
        lastProgressTime = System.currentTimeMillis();

        ffmpeg = FFmpeg.getInstance(context);

        File file = new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor");
        file.mkdirs();
        file = new File(outputPath);
        file.delete();

        startTimeMillis = System.currentTimeMillis();
        String startPosStr = String.valueOf(startPos);
        selectedDuration = endPos - startPos;
        String durationStr = String.valueOf(selectedDuration);
        String[] cmd;
        cmd = new String[]{"-i", audioPath, "-ss", startPosStr, "-t", durationStr, "-vn", "-c:v", "libmp3lame", "-preset", "ultrafast", "-ab", "128K", "-ar", "44100", outputPath};
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    saveSucceeded = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("onSaveTrim", "Devon: onFailure ");
                    showErrorDialog(new Exception(), getString(R.string
                            .error_insufficient_storage));
                }

                @Override
                public void onProgress(String s) {
                    if (progressDialog != null)
                        updateProgress(parseProgressRatio(s));
                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("onSaveTrim", "Devon: onSuccess ");
                }

                @Override
                public void onFinish() {
                    Log.e("onSaveTrim", "Devon: onFinish");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    startTimeMillis = System.currentTimeMillis() - startTimeMillis;
                    Log.d("onSaveTrim", "Devon: time = " + startTimeMillis);
                    // Called after success and failure alike; addToMediaStore checks saveSucceeded
                    // itself.
                    addToMediaStore(title, outputPath, outputDuration);
                }

                @Override
                public void onStart() {
                    Log.e("onSaveTrim", "Devon: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the dialog at most once every 100 ms, scaling the fraction to a percentage: 0.42
     * gives 42.
     */
    public void updateProgress(double progress) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastProgressTime > 100) {
            progressDialog.updateProgress((int) (progress * 100));
            lastProgressTime = currentTime;
        }
    }

    /**
     * Finds each time=HH:MM:SS.xx value in an FFmpeg line, converts it to seconds and divides by
     * selectedDuration. The last match wins and is stored in lastProgress. Example:
     * time=00:00:15.00 with selectedDuration 30 gives 0.5. Lines without time= return the previous
     * value.
     */
    private double parseProgressRatio(String s) {
        final Matcher mTimeMatch = Pattern.compile("\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d").matcher(s);
        if (TextUtils.isEmpty(s) || !s.contains("time=")) {
            return lastProgress;
        }
        double ratio = 0;
        while (mTimeMatch.find()) {
            String timeText = mTimeMatch.group();
            timeText = timeText.substring(timeText.lastIndexOf('=') + 1);
            String[] timeSplit = timeText.split(":");
            double seconds = Float.valueOf(timeSplit[0]) * 3600
                    + Float.valueOf(timeSplit[1]) * 60
                    + Float.valueOf(timeSplit[2]);
            ratio = seconds / selectedDuration;
            lastProgress = ratio;
        }
        return ratio;
    }

    /**
     * Same parsing as parseProgressRatio, plus the fraction frozen at the end of the cut pass, so
     * the join continues from where the cut stopped.
     */
    private double parseJoinProgress(String s, double cutProgress) {
        final Matcher mTimeMatch = Pattern.compile("\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d").matcher(s);
        if (TextUtils.isEmpty(s) || !s.contains("time=")) {
            return this.lastProgress;
        }
        double joined = 0;
        while (mTimeMatch.find()) {
            String timeText = mTimeMatch.group();
            timeText = timeText.substring(timeText.lastIndexOf('=') + 1);
            String[] timeSplit = timeText.split(":");
            double seconds = Float.valueOf(timeSplit[0]) * 3600
                    + Float.valueOf(timeSplit[1]) * 60
                    + Float.valueOf(timeSplit[2]);
            joined = seconds / selectedDuration + cutProgress;
            this.lastProgress = joined;
        }

        return joined;
    }

    /**
     * A 5 dp base, plus 90% of the thumb's proportional position across the slider width, plus
     * label widths. Example: density 2, width 1000, total 100, start 50 gives 10 + 450 plus both
     * label widths and the left padding. The end label adds only the min label's width.
     */
    private int computeLabelMargin(boolean relativeStart) {
        int labelPos = Math.round(5 * density);
        labelPos += relativeStart ?
                (int) ((float) startThumbValue * rangeSlider.getMeasuredWidth() / totalDuration * 0.9F)
                        + minTimeLabel.getMeasuredWidth()
                        + startTimeLabel.getMeasuredWidth()
                        + rangeSlider.getPaddingLeft()
                : (int) ((float) endThumbValue * rangeSlider.getMeasuredWidth() / totalDuration * 0.9F)
                +
                minTimeLabel.getMeasuredWidth();

        return labelPos;
    }

    /**
     * Returning from the contact chooser closes the editor whatever the result code.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent dataIntent) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_CONTACT:
                onBackPressed();
                break;
        }
    }

    /**
     * arg1 carries the id of the button pressed in AfterSaveActionDialog. Make-default sets the
     * new URI as the ringtone, choose-contact opens the chooser (closing waits for its result),
     * and anything else closes the screen.
     */
    class RingtoneChoiceHandler extends Handler {
        final Uri ringtoneUri;

        RingtoneChoiceHandler(Uri ringtoneUri) {
            this.ringtoneUri = ringtoneUri;
        }

        @Override
        public void handleMessage(Message response) {
            int action = response.arg1;
            if (action == R.id.button_make_default) {
                setAsDefaultRingtone();
            } else if (action == R.id.button_choose_contact) {
                openContactChooser(ringtoneUri);
            } else {
                onBackPressed();
            }
        }

        /**
         * Writing the default ringtone can throw without the needed permission. That is reported
         * with a toast, and the screen closes in either case.
         */
        private void setAsDefaultRingtone() {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(context, R.string.alert_alarm_set_success,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(context, R.string.exception_rights_need_permission,
                        Toast.LENGTH_SHORT).show();
            }
            onBackPressed();
        }
    }

    /**
     * Positive button of the notification dialog: sets the new URI as the default notification
     * sound, toasts on failure, and closes the screen either way.
     */
    class SetDefaultNotificationListener implements DialogInterface.OnClickListener {
        final Uri ringtoneUri;

        SetDefaultNotificationListener(Uri ringtoneUri) {
            this.ringtoneUri = ringtoneUri;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
            } catch (Exception e) {
                Toast.makeText(context, R.string.exception_rights_need_permission, Toast.LENGTH_SHORT).show();
            }
            onBackPressed();
        }
    }

    /**
     * A non-null exception gives the failure title, and every call in this class passes one. OK
     * closes the screen through onBackPressed.
     */
    private void showErrorDialog(Exception ex, CharSequence error_message) {
        CharSequence title;
        if (ex != null) {
            title = getResources().getText(R.string.alert_fail);
        } else {
            title = getResources().getText(R.string.alert_ok);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(error_message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onBackPressed();
                                return;
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the activity itself; loadAd passes it when building the banner.
     */
    public Context getContext() {
        return this;
    }
}
