/*
 * Lets the user trim an audio file named by the launching intent. A background DecodeThread
 * decodes the file through AudioExtensions while a PlayerPrepareThread readies a MediaPlayer at
 * the same time; opus input is first converted to a temporary MP3 with FFmpeg, and that MP3 is
 * then decoded again. Results come back to the main thread through uiHandler, and onSoundFileReady
 * hands the decoded data to WaveformView. The selection is startPos and endPos, together with
 * maxPos and the scroll offset, all in waveform pixels at the current zoom; touch, key, marker,
 * menu and playback handlers change these and then call updateDisplay, which moves the markers and
 * redraws. Saving runs requestSave, the save-type dialog, saveRingtone and a SaveThread, after
 * which registerSavedFile records the new file in MediaStore and the app's repository and shows
 * follow-up dialogs. Every close the code starts goes through goBack to onBackPressed, which
 * deletes the temporary files and releases the player.
 */
package com.th.ringtone.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.opus.ExecuteBinaryResponseHandler;
import com.th.ringtone.maker.opus.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AdEventListener;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.AfterSaveActionDialog;
import unnamed.AppSettings;
import unnamed.AudioExtensions;
import unnamed.AudioTypeResolver;
import unnamed.DebugLog;
import unnamed.FileSaveDialog;
import unnamed.InterstitialAd;
import unnamed.LoadingDialog;
import unnamed.MediaMimeReader;
import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;
import unnamed.SongMetadataReader;

/**
 * As the click listener it serves the fine-adjust menu entries, and as the marker and waveform
 * listener it takes drags, taps, flings and key steps; each callback edits the shared pixel
 * positions and then calls updateDisplay.
 */
public class RingtoneEditActivity extends Activity implements android.view.View.OnClickListener,
        MarkerView.MarkerListener, WaveformView.WaveformListener
{
    /**
     * Receives the choice made in AfterSaveActionDialog for a file that has just been saved and
     * registered, and acts on that file's uri.
     */
    class ActionHandler extends Handler
    {

        @Override
        public void handleMessage(Message message)
        {
            // arg1 carries the view id of the button picked in the dialog. Any id other than the
            // two handled here simply closes the editor.
            switch(message.arg1)
            {
                default:
                    goBack();
                    return;

                // Returns without closing the editor: the contact chooser is started with request
                // code 2, and onActivityResult closes the editor when it comes back. If starting
                // the chooser throws, assignToContact swallows the exception and the editor stays
                // open.
                case R.id.button_choose_contact:
                    assignToContact(uri);
                    return;

                case R.id.button_make_default:
                    try
                    {
                        // On failure a toast is shown and the error is logged, and the editor still
                        // closes.
                        RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this, RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(RingtoneEditActivity.this, R.string.alert_alarm_set_success, Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception exception)
                    {
                        Toast.makeText(RingtoneEditActivity.this, R.string.exception_rights_need_permission, Toast.LENGTH_SHORT).show();
                        DebugLog.logError(RingtoneEditActivity.this, "setAudioType: " + exception.getMessage());
                    }
                    break;
            }
            // Only the make-default case reaches this line; the default case and the contact case
            // return earlier. It runs on success and on failure alike.
            goBack();
        }

        /**
         * MediaStore uri of the saved file, as returned by the insert in registerSavedFile.
         */
        final Uri uri;


        ActionHandler(Uri uri1)
        {
            uri = uri1;
        }
    }

    /**
     * Attached to the loading dialog in loadFile and reloadFile, so pressing back during decoding
     * or conversion abandons the load and closes the editor.
     */
    class CancelListener
            implements android.content.DialogInterface.OnCancelListener
    {

        @Override
        public void onCancel(DialogInterface dialoginterface)
        {
            AdUtils.decoding = false;
            // With loading false, ProgressListener returns false to the decoder. If create still
            // returns a file, DecodeThread sees the flag and calls goBack instead of posting the
            // ready runnable.
            loading = false;
            // ffmpeg is only assigned in convertToMp3, so outside an opus conversion there is no
            // process to kill.
            if(ffmpeg != null)
            {
                ffmpeg.killRunningProcesses();
            }
            goBack();
        }

        CancelListener()
        {
        }
    }

    /**
     * Decodes sourceFile off the main thread. Every outcome that touches views or dialogs is
     * posted to uiHandler, which was created on the main thread. The loading dialog is dismissed
     * here before posting.
     */
    class DecodeThread extends Thread
    {
        /**
         * Shows the read-error dialog, whose OK button closes the editor. showErrorDialog reads
         * only the message, so the exception is carried along but not displayed.
         */
        class DecodeErrorRunnable
                implements Runnable
        {

            @Override
            public void run()
            {
                showErrorDialog("ReadError", getResources().getText(R.string.read_error), error);
            }

            final Exception error;

            DecodeErrorRunnable(Exception exception)
            {
                error = exception;
            }
        }

        class UnsupportedFormatRunnable
                implements Runnable
        {

            @Override
            public void run()
            {
                // showErrorDialog reads only the message, so a fresh exception is enough here. As
                // with every use of it, nothing appears while the activity is paused.
                showErrorDialog("UnsupportedExtension", message, new Exception());
            }

            final String message;

            UnsupportedFormatRunnable(String message)
            {
                this.message = message;
            }
        }

        /**
         * When AdUtils.convertedToTemp is set, the editor switches to the temp WAV copy and decodes that.
         * previousFilePath keeps the path that was open before.
         */
        class WavReadyRunnable
                implements Runnable
        {

            @Override
            public void run()
            {
                if(AdUtils.convertedToTemp)
                {
                    previousFilePath = filePath;
                    filePath = AdUtils.tempWavPath;
                    audioType = "wav";
                    AdUtils.decoding = false;
                    // reloadFile starts a fresh PlayerPrepareThread and DecodeThread on the WAV,
                    // so this runnable runs once more for it. That DecodeThread clears
                    // convertedToTemp first, which ends the cycle unless something sets the flag
                    // again.
                    reloadFile();
                    return;
                } else
                {
                    // The only place a decoded file reaches the waveform. Every successful load,
                    // including the reloads of temporary conversions, ends in this call.
                    onSoundFileReady();
                    return;
                }
            }

            WavReadyRunnable()
            {
            }
        }


        @Override
        public void run()
        {
            try
            {
                // Cleared on each pass so that a flag left over from an earlier pass does not send
                // WavReadyRunnable into another reload.
                AdUtils.convertedToTemp = false;
                // Opus goes to FFmpeg instead of the decoder. Clearing audioType matters because
                // reloadFile does not resolve the type again, so the later decode of the temporary
                // MP3 takes the normal branch instead of converting once more.
                if(audioType.equalsIgnoreCase("opus"))
                {
                    audioType = "";
                    convertToMp3(listener);
                    return;
                }
                // A null result means AudioExtensions found no decoder for this type; that is
                // shown as the unsupported-format dialog rather than as an exception.
                soundFile = AudioExtensions.create(
                        sourceFile.getAbsolutePath(), listener, audioType);
                if(soundFile == null)
                {
                    progressDialog.dismiss();
                    uiHandler.post(new UnsupportedFormatRunnable(getResources().getString(R.string.read_error)));
                    return;
                }
                progressDialog.dismiss();
                // loading is false only after CancelListener ran, meaning the user backed out of
                // the dialog while decoding was in progress.
                if(loading)
                {
                    uiHandler.post(new WavReadyRunnable());
                    return;
                } else
                {
                    goBack();
                    return;
                }
            }
            catch(Exception exception)
            {
                // The error flag is stored through AppSettings before the dialog is posted, so the
                // flag is stored even when the dialog is skipped while paused.
                AppSettings.setErrorFlag(RingtoneEditActivity.this, true);
                progressDialog.dismiss();
                uiHandler.post(new DecodeErrorRunnable(exception));
            }
        }

        /**
         * Passed to AudioExtensions.create for decoding, or to convertToMp3 for opus input, where
         * FFmpeg progress lines are fed into it.
         */
        final AudioExtensions.ProgressCallback listener;


        DecodeThread(AudioExtensions.ProgressCallback listener)
        {
            this.listener = listener;
        }
    }

    /**
     * Posted 100 ms after a marker gains focus, so the easing in updateDisplay starts toward the
     * target offset that onMarkerFocus has just set.
     */
    class MarkerRefreshRunnable
            implements Runnable
    {

        @Override
        public void run()
        {
            updateDisplay();
        }

        MarkerRefreshRunnable()
        {
        }
    }

    /**
     * Posted by updateDisplay when a hidden start marker is back within view. Setting the flag
     * first stops updateDisplay from posting the reveal again on its next pass.
     */
    class StartMarkerReveal
            implements Runnable
    {

        @Override
        public void run()
        {
            startMarkerVisible = true;
            setMarkerAlpha(startMarker, 255F);
        }

        StartMarkerReveal()
        {
        }
    }

    /**
     * Same as StartMarkerReveal, for the end marker.
     */
    class EndMarkerReveal
            implements Runnable
    {

        @Override
        public void run()
        {
            endMarkerVisible = true;
            setMarkerAlpha(endMarker, 255F);
        }

        EndMarkerReveal()
        {
        }
    }

    /**
     * Posted 500 ms after onConfigurationChanged has rebuilt the views. It applies the zoom level
     * read from the old waveform view to the new one, because initViews gives the new view the
     * sound data and density but not the zoom.
     */
    class ZoomRestoreRunnable
            implements Runnable
    {

        @Override
        public void run()
        {
            // Focusing the start marker runs onMarkerFocus, which aims the scroll so that the
            // start marker is centred once the zoom is back.
            startMarker.requestFocus();
            onMarkerFocus(startMarker);
            waveformView.setZoomLevel(zoomLevel);
            waveformView.updateDensity(density);
            updateDisplay();
        }

        /**
         * Zoom level of the waveform view that existed before the configuration change.
         */
        final int zoomLevel;


        ZoomRestoreRunnable(int zoomLevel)
        {
            this.zoomLevel = zoomLevel;
        }
    }

    /**
     * Feeds decode or conversion progress into the loading dialog, and lets a cancel stop the
     * decoder through its return value.
     */
    class ProgressListener
            implements AudioExtensions.ProgressCallback
    {

        @Override
        public boolean reportProgress(double fraction)
        {
            long now = System.currentTimeMillis();
            // Updates the dialog at most once per 100 ms. For example, a call 60 ms after the last
            // update is skipped, while one 120 ms after it shows (int)(100 * 0.37) = 37 for a
            // fraction of 0.37.
            if(now - lastProgressTime > 100L)
            {
                progressDialog.updateProgress((int)(100D * fraction));
                lastProgressTime = now;
            }
            // Returns loading, which stays true until the user cancels the dialog; the callback
            // then answers false.
            return loading;
        }

        ProgressListener()
        {
        }
    }

    /**
     * Prepares the player alongside decoding. On any failure player stays null, and play and seek
     * requests then do nothing. player is set only once prepared; the player it replaces (one of an
     * earlier load) is released, and so is the new one when the editor has been left meanwhile.
     */
    class PlayerPrepareThread extends Thread
    {

        @Override
        public void run()
        {
            // Prepared in a local variable, so the shared player field never holds a half-prepared
            // player; the swap happens under the activity lock below.
            MediaPlayer prepared = new MediaPlayer();
            try (FileInputStream in = new FileInputStream(sourceFile))
            {
                // The descriptor is closed by try-with-resources once prepare returns; MediaPlayer
                // documents that the caller may close it as soon as setDataSource returns.
                prepared.setDataSource(in.getFD());
                prepared.setAudioStreamType(AudioManager.STREAM_MUSIC);
                prepared.prepare();
            }
            catch(Exception exception)
            {
                prepared.release();
                prepared = null;
            }
            // Locks on the activity, which is the same monitor used by togglePlayback,
            // seekPlayback, updateDisplay and onBackPressed, so the swap cannot interleave with
            // them.
            synchronized (RingtoneEditActivity.this)
            {
                if (player != null)
                    player.release();
                // Once onBackPressed has called finish, the new player is not stored but released,
                // so nothing is left holding the file.
                player = isFinishing() ? null : prepared;
                if (isFinishing() && prepared != null)
                    prepared.release();
            }
        }

        PlayerPrepareThread()
        {
        }
    }

    /**
     * OK button of the dialog offered after saving a notification sound: it makes that file the
     * default notification sound.
     */
    class SetDefaultNotificationListener
            implements android.content.DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialoginterface, int i)
        {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this,
    RingtoneManager.TYPE_NOTIFICATION, uri);
            } catch(Exception e) {
    Toast.makeText(RingtoneEditActivity.this, R.string.exception_rights_need_permission,
    Toast.LENGTH_SHORT).show(); }
            // Runs after success and after the permission toast alike, so either answer closes the
            // editor.
            goBack();
        }

        final Uri uri;

        SetDefaultNotificationListener(Uri uri1)
        {
            uri = uri1;
        }
    }

    /**
     * Writes the chosen frames of soundFile to outputPath off the main thread. Mode 0 writes the
     * selection, mode 1 writes what lies before and after it, and mode 2 writes from the start to
     * the end marker followed by from the start marker to the file end, so the selection appears
     * twice. All results go back through uiHandler.
     */
    class SaveThread extends Thread
    {
        /**
         * Thrown when the frame counts leave nothing to write. It is caught apart from other
         * exceptions, so such a case only shows the small-file alert.
         */
        class CancelException extends Exception
        {

        }

        /**
         * Never asks the loader to stop, so reading back the written file always runs to
         * completion.
         */
        class AlwaysContinueListener
                implements AudioExtensions.ProgressCallback
        {

            @Override
            public boolean reportProgress(double fraction)
            {
                return true;
            }

            AlwaysContinueListener()
            {
            }
        }

        /**
         * Shows the chosen write-error message; the dialog's OK button closes the editor.
         */
        class WriteErrorRunnable
                implements Runnable
        {

            @Override
            public void run()
            {
                showErrorDialog("WriteError", message, error);

            }


            final CharSequence message;
            final Exception error;

            WriteErrorRunnable(CharSequence charsequence, Exception exception)
            {
                message = charsequence;
                error = exception;
            }
        }

        /**
         * Alert for a selection that leaves no frames. It has no click handler, so the editor
         * stays open for another attempt.
         */
        class ShowEmptyFileAlertRunnable
                implements Runnable
        {

            @Override
            public void run()
            {
                (new AlertDialog.Builder(RingtoneEditActivity.this)).
                        setTitle(R.string.alert_fail).setMessage(R.string.error_file_small).
                        setPositiveButton(android.R.string.ok, null).
                        setCancelable(false).
                        show();
            }
        }

        /**
         * Runs on the main thread after a successful write, because registerSavedFile shows toasts
         * and dialogs.
         */
        class SaveCompleteRunnable
                implements Runnable
        {

            @Override
            public void run()
            {
                // Maps the new file to the path it was cut from. filePath may be a temporary
                // conversion rather than the file the user picked.
                AdUtils.sourcePaths.put(outputPath, filePath);
                try
                {
                    // Any error from registering is only printed; the written file stays on disk
                    // either way.
                    registerSavedFile(titleText, outputPath, file, outputLength);
                }
                catch(Throwable th)
                {
                    th.printStackTrace();
                }
            }

            final File file;

            SaveCompleteRunnable(File file1)
            {
                file = file1;

            }
        }


        @Override
        public void run()
        {
            // outputPath was already created empty by saveRingtone; the writers fill it.
            final File file = new File(outputPath);
            try
            {
                switch(mode)
                {
                    case EDIT_KEEP:
                    {
                        // Frame count of the selection. For example, start 100 and end 100 gives
                        // 0, which throws CancelException and shows the small-file alert instead
                        // of writing.
                        int length = endFrame - startFrame;
                        if(length <= 0)
                        {
                            throw new CancelException();
                        }
                        soundFile.writeFile(file, startFrame, length);
                        break;
                    }
                    case EDIT_REMOVE:
                        // endFrame plus (secondEnd - secondStart) is the number of frames kept
                        // before and after the removed part. Zero means nothing would be written.
                        if(endFrame + (secondEnd - secondStart) <= 0)
                        {
                            throw new CancelException();
                        } else
                        {
                            soundFile.writeSegments(file, startFrame, endFrame - startFrame, secondStart, secondEnd - secondStart);
                            break;
                        }
                    // Mode 2 has no empty check; both segments are written as given.
                    case 2:
                        soundFile.writeRepeatedSegments(file, startFrame, endFrame - startFrame, secondStart, secondEnd - secondStart);
                        break;
                    default:
                        break;
                }
                // Reads the new file back through the decoder. The result is not kept, so this
                // step only matters in that a file that cannot be read back lands in the catch
                // below and is deleted.
                AudioExtensions.load(outputPath,
                        new AlwaysContinueListener());
                progressDialog.dismiss();
                uiHandler.post(new SaveCompleteRunnable(file));
                return;
            }
            catch(CancelException cancelexception)
            {
                // An empty selection skips the error flag and the delete done for other failures;
                // only the alert is posted.
                progressDialog.dismiss();
                uiHandler.post(new ShowEmptyFileAlertRunnable());

            }
            catch(Exception exception)
            {
                AppSettings.setErrorFlag(RingtoneEditActivity.this, true);
                file.delete();
                progressDialog.dismiss();
                CharSequence charsequence;
                // The exception text is matched exactly. Only these two messages get their own
                // strings; any other failure, and any exception without a message, is reported as
                // insufficient storage.
                if(exception.getMessage() != null && exception.getMessage().equals("No space left on device"))
                {
                    charsequence = getResources().getText(R.string.error_no_space_left_on_device);
                } else
                {
                    if(exception.getMessage() != null && exception.getMessage().equals("File small exception"))
                    {
                        charsequence = getResources().getText(R.string.error_file_small);
                    } else
                    {
                        charsequence = getResources().getText(R.string.error_insufficient_storage);
                    }
                }
                uiHandler.post(new WriteErrorRunnable(charsequence, exception));
            }
            return;
        }

        final String outputPath;
        /**
         * Frame range of the first segment. In modes 1 and 2 startFrame is the frame for second 0,
         * so the segment runs from the file start.
         */
        final int startFrame;
        final int endFrame;
        final CharSequence titleText;
        /**
         * Length of the output in whole seconds as computed by saveRingtone, rounded in keep mode
         * and truncated otherwise; registerSavedFile stores it times 1000 as the duration.
         */
        final int outputLength;
        /**
         * Frame range of the second segment, used by modes 1 and 2; both stay 0 in keep mode.
         */
        final int secondStart;
        final int secondEnd;
        /**
         * Copy of editMode taken when the save started, so a mode change during the write does not
         * affect it.
         */
        final int mode;


        SaveThread(int mode, String outputPath, int startFrame, int endFrame, int secondStart, int secondEnd,
                   CharSequence titleText, int outputLength)
        {
            this.outputPath = outputPath;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.titleText = titleText;
            this.outputLength = outputLength;
            this.secondStart = secondStart;
            this.secondEnd = secondEnd;
            this.mode = mode;

        }
    }




    // region for AdMob
    private AdView adView;
    /**
     * Counts failed banner loads: the first failure retries with the second ad unit, the second
     * failure with the third, and a third failure resets the count to 0 and stops retrying.
     */
    private int adRetryCount = 0;
    // endregion

    // region for new Ui
    private ImageView playButton;
    private RelativeLayout playLayout;
    /**
     * True after a pause mid-playback. togglePlayback then resumes the prepared player where it
     * stopped instead of rebuilding the source; stopPlayback clears it.
     */
    private boolean paused = false;
    /**
     * The editor's own playing state, which can differ from player.isPlaying; togglePlayback,
     * updateDisplay and the rewind and forward buttons read it.
     */
    private boolean isPlaying;
    /**
     * Written by PlayerPrepareThread and cleared by onBackPressed, both under the activity lock.
     * It stays null until preparation succeeds, and every playback path checks it first.
     */
    private MediaPlayer player;

    private TextView keepModeView;
    private TextView removeModeView;
    private TextView selectionToggleView;
    private ImageView headerView;
    private LinearLayout menuPanel;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private TextView durationView;
    private TextView titleView;

    private InterstitialAd interstitialAd;
    private Context appContext;
    private WaveformView waveformView;
    private Handler uiHandler;

    private boolean layoutInitialized;
    private boolean resumed;
    private boolean loading;
    /**
     * 0 keeps the selection and 1 removes it; the value decides playback ranges, save frames, the
     * duration label and the waveform colour mask.
     */
    private int editMode;

    /**
     * Marker positions in waveform pixels at the current zoom. Zoom buttons read them back from
     * WaveformView, since the pixel values change with each zoom step.
     */
    private int startPos;
    private int endPos;
    /**
     * Pixel width of the whole file at the current zoom; all clamps use it as the right limit.
     */
    private int maxPos;
    /**
     * Fling speed from onWaveformFling. updateDisplay turns it into scroll steps and reduces it by
     * 80 each frame until it reaches 0.
     */
    private int flingVelocity;
    private int screenWidth;
    private int screenHeight;
    /**
     * Pixel of the file shown at the left edge of the waveform view.
     */
    private int offset;
    private int markerMarginBottom;
    /**
     * Scroll position the view eases toward. It is set through setClampedOffset while no finger is
     * down.
     */
    private int targetOffset;
    private float density;
    /**
     * Time of the last progress-dialog update, used by ProgressListener for its 100 ms throttle.
     */
    private long lastProgressTime;
    /**
     * Time of the last finger-down on the waveform; onWaveformTouchEnd compares against it to tell
     * a tap from a drag.
     */
    private long touchDownTime;
    private int offsetAtTouchStart;
    /**
     * True while arrow keys move a marker. onWaveformDraw then does not chase the target offset,
     * so the key handlers' own scrolling is not fought.
     */
    private boolean keyMovingMarker;
    private MarkerView startMarker;
    private MarkerView endMarker;
    /**
     * True while a finger is on the waveform or a marker. It blocks the easing in updateDisplay
     * and makes setClampedOffset ignore new targets.
     */
    private boolean touchActive;
    /**
     * Set by registerSavedFile. onBackPressed then sets RESULT_OK with savedUri, whatever result
     * was set before.
     */
    private boolean saved;
    private Uri savedUri;
    private String filePath;
    /**
     * Holds the path that was open before a switch to a temporary conversion; loadFile resets it
     * to an empty string.
     */
    private String previousFilePath;
    /**
     * Set only for a file chosen through request code 1 in onActivityResult; onDestroy deletes
     * that file and its content entry.
     */
    private String tempFilePath;
    private Uri tempUri;

    private AudioExtensions soundFile;
    private File sourceFile;
    /**
     * Kept in a field so that initViews can fill the rebuilt info view after a configuration
     * change.
     */
    private String infoText = "";
    private TextView infoView;
    private int startAtTouchStart;
    private int endAtTouchStart;
    private float touchDownX;
    /**
     * Measured width of the waveform view, refreshed on each waveform draw. Half of it centres
     * positions on screen.
     */
    private int waveformWidth;
    private String fileExtension;
    private int markerMarginTop;

    /**
     * Range being played, in milliseconds of file time. For an MP3 range, playOffsetMs is its
     * start, because the player then counts from the range start rather than from the file start.
     */
    private int playStartMs;
    private int playEndMs;
    private int playOffsetMs;
    private int resumeStartMs = 0;
    /**
     * Bounds read by checkPlaybackEnd: in keep mode playback stops at resumeEndMs; in remove mode
     * it jumps from resumeStartMs to resumeEndMs.
     */
    private int resumeEndMs = 0;
    /**
     * Whether each marker is currently drawn opaque; updateDisplay uses these flags to fade or
     * reveal a marker only when its state changes.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    private String title;
    private String audioType = "";
    private LoadingDialog progressDialog;
    /**
     * Output type chosen in the save dialog: 0 music, 1 alarm, 2 notification, 3 ringtone. It
     * picks the folder, the MediaStore flags and what happens after saving.
     */
    private int outputType;
    /**
     * Length of the opus source in seconds, the denominator for FFmpeg progress; lastProgress is
     * returned for output lines that carry no time.
     */
    private double durationSec;
    private double lastProgress;
    /**
     * Set by convertToMp3 so that CancelListener can stop a running conversion.
     */
    private FFmpeg ffmpeg;

    /**
     * Blink interval of the play button while paused, in milliseconds.
     */
    private int blinkDelayMs = 300;

    private final Handler blinkHandler = new Handler();
    /**
     * Hides and shows the play button in turn every blinkDelayMs, and reposts itself each time.
     * While the button is hidden the surrounding layout takes the taps. Only setIndicatorState(1)
     * and onDestroy remove it.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                playLayout.setEnabled(true);
                blinkHandler.postDelayed(this, blinkDelayMs);
            } else {
                playButton.setVisibility(View.VISIBLE);
                playLayout.setEnabled(false);
                blinkHandler.postDelayed(this, blinkDelayMs);
            }
        }
    };


    private final Handler playbackHandler = new Handler();
    /**
     * Polls playback every 100 ms through checkPlaybackEnd to enforce the selection bounds.
     */
    private final Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            checkPlaybackEnd();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which initViews calls later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = this;
        saved = false;
        tempFilePath = null;
        tempUri = null;
        player = null;
        isPlaying = false;
        layoutInitialized = false;

        // Temporary files from an earlier session are removed before anything is loaded.
        new File(AdUtils.tempWavPath).delete();
        new File(AdUtils.tempMp3Path).delete();
        DebugLog.logEvent(this, "onCreateEdit");
        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        // With no intent data, filePath becomes empty, which fails the exists check below and
        // closes the editor.
        if (uri != null)
        {
            if (isFileUri(uri))
            {
                // URI.create followed by getPath decodes percent escapes, so a file URI with
                // encoded spaces yields the real path. A file that does not exist leaves filePath
                // null.
                final File file = new File(URI.create(uri.toString()).getPath());
                if (file.exists())
                    filePath = file.getPath();
            } else
            {
                // A non-file URI is kept as its string form, and the exists check below treats
                // that string as a file path.
                filePath = getIntent().getData().toString();
                if (filePath.equals(AdUtils.tempWavPath)
                        || filePath.equals(AdUtils.tempMp3Path))
                {
                    // The temporary paths are refused as input, since onBackPressed would delete
                    // them. The dialog's OK button closes the editor.
                    showErrorResId(new Exception("error"), R.string.read_error);
                }
            }
        } 
        else
        {
            filePath = "";
        }
        if (filePath == null || !new File(filePath).exists()) 
        {
            goBack();
        } 
        else 
        {
            soundFile = null;
            keyMovingMarker = false;
            // Every session starts in keep mode.
            editMode = EDIT_KEEP;
            // A Handler created here binds to the main thread's looper, so runnables posted from
            // the decode and save threads run on the main thread.
            uiHandler = new Handler();
            initViews();
            loadFile();

            // Settings are initialized on the first launch only.
            if (!AppSettings.isInitialized(this)) {
                AppSettings.initialize(this);
            }
            if (AdsConfig.adsEnabled) {
                LinearLayout layout = (LinearLayout)findViewById(R.id.adView);
                loadAdBanner();
            }

        }
    }
    // region for AdMob
    private void loadAdBanner() {
        // Banner ads load only when AdsConfig enables them; the fallback ad units are tried from
        // the failure callback below.
        if (AdsConfig.adsEnabled) {
            loadAdView(getString(R.string.screen_edit_admob));
        }
    }

    private void loadAdView(String strBannerAdUnit) {
        if (AdsConfig.adsEnabled) {
            adView = AdUtils.createBannerAdAppContext(getContext(), strBannerAdUnit, new AdEventListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // Retry path: the banner is hidden and detached before the next ad unit is
                    // tried, so the layout never holds two banners at once.
                    if (adRetryCount < 2) {
                        if (adView != null && adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadAdView(getString(R.string.screen_edit_admob2));
                        } else if (adRetryCount == 2) {
                            loadAdView(getString(R.string.screen_edit_admob3));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A successful load resets the retry count, then attaches the banner to the ad
                    // container.
                    adRetryCount = 0;
                    if (adView!=null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    addAdToLayout();
                }
            });
        }
    }

    private void addAdToLayout() {
        AdUtils.attachBanner((LinearLayout) findViewById(R.id.adView), adView);
    }

    @Override
    public void onPause() {
        DebugLog.logEvent(this, "onPauseEdit");
        // resumed false makes showErrorDialog and showSaveTypeDialog do nothing, and makes
        // reloadFile skip showing its dialog, until onResume.
        resumed = false;
        if (adView != null) {
            adView.pause();
        }
        // Playback is stopped rather than paused, so returning to the editor starts again from the
        // selection.
        if (isPlaying) {
            stopPlayback();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        DebugLog.logEvent(this, "onResumeEdit");
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // The loading dialog may still be up if the activity dies during a decode.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // tempFilePath is only set for a file chosen through request code 1; that copy is deleted
        // along with its content entry.
        if (tempFilePath != null) {
            try {
                if (!new File(tempFilePath).delete()) {
                    showErrorResId(new Exception(), R.string.file_deletion_error);
                }
                getContentResolver().delete(tempUri, null, null);
            } catch (Exception ex) {
                showErrorResId(ex, R.string.file_deletion_error);
            }
        }
        if (adView != null) {
            adView.destroy();
        }
        // A pause leaves the blink and the end polling posted; nothing would remove them later.
        blinkHandler.removeCallbacks(blinkRunnable);
        playbackHandler.removeCallbacks(playbackRunnable);
        super.onDestroy();
    }
// endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent dataIntent) {
        // Request 2 is the contact chooser started by assignToContact; whatever it returns, the
        // editor closes.
        switch (requestCode) {
            case 2:
                goBack();
                return;
            // Request 1 delivers a content uri. Its _data path replaces filePath and the whole
            // load runs again; cancelling or an empty result closes the editor. Other request
            // codes do nothing.
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        if (dataIntent == null) {
                            goBack();
                            return;
                        } else {
                            tempUri = dataIntent.getData();
                            // getPathFromUri returns null when the query finds no row, and
                            // loadFile then builds a File from that null path.
                            tempFilePath = getPathFromUri(tempUri);
                            filePath = tempFilePath;
                            loadFile();
                            return;
                        }
                }
                goBack();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

        // Read before initViews replaces the waveform view, because the new view does not carry
        // the zoom level over.
        int zoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(config);
        // Forces updateDisplay to size the header and waveform again for the new screen
        // dimensions.
        layoutInitialized = false;
        initViews();
        updateZoomButtons();

        // The zoom is restored half a second later by ZoomRestoreRunnable, which also centres on
        // the start marker.
        uiHandler.postDelayed(new ZoomRestoreRunnable(zoomLevel), 500);
    }

    /**
     * Builds the screen from scratch and binds every control. It is called from onCreate and again
     * after each configuration change, so all view fields are replaced each time and state held in
     * fields is pushed back into the new views.
     */
    private void initViews() {

        setContentView(R.layout.activity_edit);
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        density = displaymetrics.density;
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        // Marker margins are 15 and 10 density-independent pixels; for example, density 2 gives 30
        // and 20 screen pixels.
        markerMarginTop = (int) (density * 15F);
        markerMarginBottom = (int) (density * 10F);

        // region for new ui
        // play button
        playButton = (ImageView) findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        playLayout = (RelativeLayout) findViewById(R.id.play_layout);
        playLayout.setOnClickListener(playClickListener);
        // stop button
        final LinearLayout stopLayout = (LinearLayout) findViewById(R.id.stop_layout);
        stopLayout.setOnClickListener(stopClickListener);
        // - button
        final LinearLayout minusLayout = (LinearLayout) findViewById(R.id.minus);
        minusLayout.setOnClickListener(rewindListener);
        // + button
        final LinearLayout plusLayout = (LinearLayout) findViewById(R.id.plus);
        plusLayout.setOnClickListener(forwardListener);
        // zoom in
        zoomInButton = (ImageView) findViewById(R.id.mark_start);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomInButton.bringToFront();
        // zoom out
        zoomOutButton = (ImageView) findViewById(R.id.mark_end);
        zoomOutButton.setOnClickListener(zoomOutListener);
        zoomOutButton.bringToFront();
        // back button
        final ImageView backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(backClickListener);
        // keep mode
        keepModeView = (TextView) findViewById(R.id.keep_section);
        keepModeView.setOnClickListener(keepModeListener);
        // remove mode
        removeModeView = (TextView) findViewById(R.id.remove_section);
        removeModeView.setOnClickListener(removeModeListener);
        // done button
        final ImageView doneButton = (ImageView) findViewById(R.id.done_btn);
        doneButton.setOnClickListener(saveClickListener);
        // selection area toggle
        selectionToggleView = (TextView) findViewById(R.id.selection_area_toggle);
        selectionToggleView.setOnClickListener(selectionToggleListener);
        // The toggle icon is restored from the shared AdUtils flag, so the choice survives a
        // rebuild of the views.
        if (AdUtils.playSelectionOnly) {
            selectionToggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_toggle_on, 0, 0, 0);
        } else {
            selectionToggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_toggle_off, 0, 0, 0);
        }
        // background view
        headerView = (ImageView) findViewById(R.id.header);

        // Restores the play or pause icon from isPlaying in the rebuilt views.
        updatePlayButton();

        // waveform view
        waveformView = (WaveformView) findViewById(R.id.waveform);
        waveformView.setListener(this);
        // info text view
        infoView = (TextView) findViewById(R.id.info);
        infoView.setText(infoText);
        // waveform and data
        maxPos = 0;
        if (waveformView != null) {
            waveformView.clear();
        }
        // After a configuration change the decoded file is bound to the new waveform view and
        // maxPos is read again for the new width.
        if (soundFile != null) {
            soundFile.reset();
            waveformView.setSoundFile(soundFile);
            waveformView.updateDensity(density);
            maxPos = waveformView.getMaxPos();
        }
        // start marker
        startMarker = (MarkerView) findViewById(R.id.startmarker);
        startMarker.setListener(this);
        // Both markers start opaque and focusable, so arrow keys can move them.
        setMarkerAlpha(startMarker, 255F);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;
        // end marker
        endMarker = (MarkerView) findViewById(R.id.endmarker);
        endMarker.setListener(this);
        setMarkerAlpha(endMarker, 255F);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;
        // file name
        titleView = (TextView) findViewById(R.id.file_name);
        titleView.setText( getFileNameForDisplay() );
        // menu button
        final ImageView menuButton = (ImageView) findViewById(R.id.menu_btn);
        menuButton.setOnClickListener(menuToggleListener);
        // menu panel
        menuPanel = (LinearLayout) findViewById(R.id.menu_panel);
        // A null listener on the panel keeps taps on empty panel space from reaching views behind
        // it.
        menuPanel.setOnClickListener(null);
        final TextView leftStartDec2sView = (TextView) findViewById(R.id.left_start_dec_2s);
        leftStartDec2sView.setOnClickListener(this);
        final TextView leftStartDec01sView = (TextView) findViewById(R.id.left_start_dec_01s);
        leftStartDec01sView.setOnClickListener(this);
        final TextView leftStartDec001sView = (TextView) findViewById(R.id.left_start_dec_001s);
        leftStartDec001sView.setOnClickListener(this);
        final TextView leftStartDec200msView = (TextView) findViewById(R.id.left_start_dec_200ms);
        leftStartDec200msView.setOnClickListener(this);
        final TextView rightStartInc2sView = (TextView) findViewById(R.id.left_start_inc_2s);
        rightStartInc2sView.setOnClickListener(this);
        final TextView rightStartInc01sView = (TextView) findViewById(R.id.left_start_inc_01s);
        rightStartInc01sView.setOnClickListener(this);
        final TextView rightStartInc001sView = (TextView) findViewById(R.id.left_start_inc_001s);
        rightStartInc001sView.setOnClickListener(this);
        final TextView rightStartInc200msView = (TextView) findViewById(R.id.left_start_inc_200ms);
        rightStartInc200msView.setOnClickListener(this);
        final TextView left2sView = (TextView) findViewById(R.id.left_2s);
        left2sView.setOnClickListener(this);
        final TextView left01sView = (TextView) findViewById(R.id.left_01s);
        left01sView.setOnClickListener(this);
        final TextView left001sView = (TextView) findViewById(R.id.left_001s);
        left001sView.setOnClickListener(this);
        final TextView left200msView = (TextView) findViewById(R.id.left_200ms);
        left200msView.setOnClickListener(this);
        final TextView right2sView = (TextView) findViewById(R.id.right_2s);
        right2sView.setOnClickListener(this);
        final TextView right01sView = (TextView) findViewById(R.id.right_01s);
        right01sView.setOnClickListener(this);
        final TextView right001sView = (TextView) findViewById(R.id.right_001s);
        right001sView.setOnClickListener(this);
        final TextView right200msView = (TextView) findViewById(R.id.right_200ms);
        right200msView.setOnClickListener(this);
        final ImageView startFineLeft = (ImageView) findViewById(R.id.start_fine_left);
        startFineLeft.setOnClickListener(this);
        final ImageView startFineRight = (ImageView) findViewById(R.id.start_fine_right);
        startFineRight.setOnClickListener(this);
        durationView = (TextView) findViewById(R.id.duration);
        // Places the markers and the waveform for the fresh views at once.
        updateDisplay();
        // endregion
    }

    /**
     * State 1 stops the blink and shows a steady play icon; any other value starts the blink after
     * blinkDelayMs.
     */
    private void setIndicatorState(int state) {
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            playButton.setVisibility(View.VISIBLE);
        } else {
            blinkHandler.postDelayed(blinkRunnable, blinkDelayMs);
        }
    }

    /**
     * Shows only the last path segment when filePath names an existing file; otherwise the whole
     * string, such as a uri, is shown.
     */
    private String getFileNameForDisplay() {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        String name = filePath;
        File file = new File(name);
        if (file.exists()) {
            return file.getName();
        }
        return name;

    }

    private void loadFile() {
        titleView.setText( getFileNameForDisplay() );
        // sourceFile is what both the player thread and the decode thread read.
        sourceFile = new File(filePath);
        fileExtension = getExtension(filePath);
        // The title and artist from the file's tags become the window title as "title - artist".
        final SongMetadataReader metadataReader = new SongMetadataReader(this, filePath);
        title = metadataReader.title;
        String artist = metadataReader.artist;
        String displayTitle = title;
        if (artist != null && artist.length() > 0) {
            displayTitle = displayTitle + " - " + artist;
        }
        setTitle(displayTitle);
        lastProgressTime = System.currentTimeMillis();
        // loading must be true before the threads start, because ProgressListener returns it and
        // DecodeThread checks it when decoding ends.
        loading = true;
        // The type comes from the MIME type read from the file, with the path passed as well; it
        // decides the opus conversion and is handed to the decoder.
        audioType = AudioTypeResolver.resolve(
                MediaMimeReader.getMediaMimeType(filePath), filePath);
        if (audioType.equalsIgnoreCase("opus"))
        {
            progressDialog = new LoadingDialog(this,
                    getString(R.string.progress_dialog_loading), getString(R.string.opus_converting), ProgressDialog.STYLE_HORIZONTAL);
        } 
        else if (fileExtension.equalsIgnoreCase(".m4a"))
        {
            // M4A gets a spinner rather than a percentage bar.
            progressDialog = new LoadingDialog(this,
                    getString(R.string.progress_dialog_loading), "", ProgressDialog.STYLE_SPINNER);
        } 
        else 
        {
            progressDialog = new LoadingDialog(this,
                    getString(R.string.progress_dialog_loading), "", ProgressDialog.STYLE_HORIZONTAL);
        }
        // Cancelling through back runs CancelListener, which abandons the load and closes the
        // editor.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();
        // Player preparation and decoding run at the same time on separate threads, both reading
        // sourceFile.
        final AudioExtensions.ProgressCallback progressListener = new ProgressListener();
        previousFilePath = "";
        (new PlayerPrepareThread()).start();
        (new DecodeThread(progressListener)).start();
    }

    /**
     * Loads a temporary conversion that replaced filePath. Unlike loadFile it keeps the window
     * title and audioType, always uses a percentage bar, and shows the dialog only while resumed,
     * since the FFmpeg completion may come while the activity is paused.
     */
    private void reloadFile()
    {
        sourceFile = new File(filePath);
        fileExtension = getExtension(filePath);
        lastProgressTime = System.currentTimeMillis();
        loading = true;
        progressDialog = new LoadingDialog(this,
                getString(R.string.progress_dialog_loading), "", ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        if (resumed) {
            progressDialog.show();
        }
        final AudioExtensions.ProgressCallback progressListener = new ProgressListener();
        (new PlayerPrepareThread()).start();
        (new DecodeThread(progressListener)).start();
    }

    /**
     * Binds the decoded file to the waveform and resets scrolling, so a newly loaded file starts
     * at the left with nothing moving.
     */
    private void onSoundFileReady() {
        waveformView.setSoundFile(soundFile);
        waveformView.updateDensity(density);
        maxPos = waveformView.getMaxPos();
        touchActive = false;
        offset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        // The default selection is 0 to 15 seconds. For a 10-second file the end lands past maxPos
        // and is cut back to it on the next line.
        setDefaultSelection();
        if (endPos > maxPos) {
            endPos = maxPos;
        }
        // A temporary WAV is labelled WAV whatever the decoder reports; the length comes from
        // maxPos through formatDuration.
        infoText = ((filePath.equals(AdUtils.tempWavPath)) ? "WAV" : soundFile.getFormatName()) + ", "
                + soundFile.getSampleRate() + " Hz" + ", "
                + soundFile.getAvgBitrateKbps() + " kbps" + ", "
                + formatDuration(maxPos) + " "
                + getResources().getString(R.string.time_seconds);
        infoView.setText(infoText);


        updateDisplay();
    }

    /**
     * Synchronized on the activity so that it does not read the player while PlayerPrepareThread
     * swaps it.
     */
    private synchronized void updateDisplay() {
        if (player != null && isPlaying) {
            // For an MP3 range the player counts from the range start, so playOffsetMs brings the
            // position back to file time before it is turned into a pixel.
            int positionMs = player.getCurrentPosition() + playOffsetMs;
            int playbackPos = waveformView.millisecsToPixels(positionMs);
            waveformView.setPlayback(playbackPos);
            // Aims the scroll so that the playback cursor sits at the middle of the view; the
            // easing below then moves toward it.
            setClampedOffset(playbackPos - waveformWidth / 2);
        }
        if (!touchActive) {
            int step;
            // A fling scrolls by a thirtieth of its speed each frame while the speed drops by 80.
            // For example, speed 400 gives steps 13, 10, 8, 5 and 2, about 38 pixels in all, and
            // stops once the speed is no more than 80.
            if (flingVelocity != 0) {
                step = flingVelocity / 30;
                if (flingVelocity > 80)
                    flingVelocity -= 80;
                else if (flingVelocity < -80)
                    flingVelocity += 80;
                else
                    flingVelocity = 0;
                offset += step;
                // The fling stops at either limit; the right limit keeps the view's middle at
                // maxPos or before it.
                if (offset + waveformWidth / 2 > maxPos) {
                    offset = maxPos - waveformWidth / 2;
                    flingVelocity = 0;
                }
                if (offset < 0) {
                    offset = 0;
                    flingVelocity = 0;
                }
                // The target follows the fling, so the easing does not pull back once the fling
                // ends.
                targetOffset = offset;
            } else {
                // Easing moves a tenth of the remaining distance per frame, and at least one
                // pixel. For example, 55 pixels left gives a step of 5, and 7 pixels left gives a
                // step of 1.
                step = targetOffset - offset;
                if (step > 10) {
                    step /= 10;
                } else if (step > 0) {
                    step = 1;
                } else if (step < -10) {
                    step /= 10;
                } else if (step < 0) {
                    step = -1;
                } else {
                    step = 0;
                }
                offset += step;
            }
        }
        waveformView.setParameters(startPos, endPos, offset);
        waveformView.invalidate();
        // Marker x is its pixel minus the scroll offset minus half its width, which puts the
        // marker's middle on its position; for example, startPos 500, offset 300 and width 40 give
        // 180.
        int startX = startPos - offset - startMarker.getWidth() / 2;
        int endX;
        // A marker fully left of the view, with its right edge below 0, is faded and pinned at x
        // 0. When it comes back, the reveal is posted rather than applied here.
        if (startX + startMarker.getWidth() < 0) {
            if (startMarkerVisible) {
                setMarkerAlpha(startMarker, 0.0F);
                startMarkerVisible = false;
            }
            startX = 0;
        } else if (!startMarkerVisible) {
            uiHandler.postDelayed(new StartMarkerReveal(), 0L);
        }
        endX = endPos - offset - endMarker.getWidth() / 2;
        if (endX + endMarker.getWidth() < 0) {
            if (endMarkerVisible) {
                setMarkerAlpha(endMarker, 0.0F);
                endMarkerVisible = false;
            }
            endX = 0;
        } else if (!endMarkerVisible) {
            uiHandler.postDelayed(new EndMarkerReveal(), 0L);
        }

        // Header and waveform sizes are set once per set of views; the waveform takes a third of
        // the screen height, and initViews clears the flag so a rotation sizes them again.
        if (!layoutInitialized) {
            headerView.setLayoutParams(new
                    AbsoluteLayout.LayoutParams(
                    screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            waveformView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, screenHeight / 3, 0, 0));
            layoutInitialized = true;
        }
        startMarker.setLayoutParams(new
                AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, startX,
                markerMarginTop));
        // The end marker sits at the bottom of the waveform, lifted by markerMarginBottom, while
        // the start marker hangs at the top.
        endMarker.setLayoutParams(new
                AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                endX, waveformView.getMeasuredHeight() - endMarker.getHeight() - markerMarginBottom));
        // The duration label is refreshed on every redraw, so it follows drags and key steps.
        updateDurationLabel();

    }

    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        }
    }

    /**
     * 0 to 15 seconds converted to pixels at the current zoom; onSoundFileReady clamps the end.
     */
    private void setDefaultSelection() {
        startPos = waveformView.secondsToPixels(0.0D);
        endPos = waveformView.secondsToPixels(15D);
    }

    /**
     * Clamps a pixel position to the file, 0 to maxPos; for example, -12 gives 0.
     */
    private int clampToRange(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > maxPos) {
            return maxPos;
        }
        return value;
    }

    /**
     * The scrollTo variants redraw at once, while the setOffset variants only set the target and
     * leave the redraw to the caller or to the draw loop.
     */
    private void scrollToStartMarker() {
        scrollTo(startPos - waveformWidth / 2);
    }

    private void setOffsetToStartMarker() {
        setClampedOffset(startPos - waveformWidth / 2);
    }

    private void scrollToEndMarker() {
        scrollTo(endPos - waveformWidth / 2);
    }

    private void setOffsetToEndMarker() {
        setClampedOffset(endPos - waveformWidth / 2);
    }

    /**
     * Sets the target and starts the redraw at once; the easing then moves toward the target over
     * later frames.
     */
    private void scrollTo(int position) {
        setClampedOffset(position);
        updateDisplay();
    }

    /**
     * Ignored while a finger is down, so a drag always wins over a programmatic scroll. The clamp
     * keeps the view's middle within the file; for example, maxPos 1000 and width 400 turn a
     * request for 900 into 800.
     */
    private void setClampedOffset(int value) {
        if (!touchActive) {
            targetOffset = value;
            if (targetOffset + waveformWidth / 2 > maxPos) {
                targetOffset = maxPos - waveformWidth / 2;
            }
            if (targetOffset < 0) {
                targetOffset = 0;
            }
        }
    }

    /**
     * Returns an empty string before the waveform is initialized, or if the conversion throws.
     */
    private String formatDuration(int maxPos) {
        String realDuration = "";
        if (waveformView != null && waveformView.isInitialized()) {
            try {
                realDuration = formatSeconds(waveformView.pixelsToSeconds(maxPos));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return realDuration;
    }

    private String formatSeconds(double seconds) {
        String text = "";
        int secWhole = (int)seconds;
        // Rounds to one decimal place. For example, 3.44 seconds gives fraction 4 and "3.4", while
        // 12.96 gives fraction 10, which carries over to "13.0".
        int secFraction = (int)((seconds - secWhole) * 10.0D + 0.5D);
        if (secFraction >= 10) {
            secWhole++;
            secFraction -= 10;
            if (secFraction < 1)
                secFraction *= 10;
        }
        if (secFraction < 1) {
            text = secWhole + ".0";
        } else {
            text = secWhole + "." + secFraction;
        }
        return text;
    }

    /**
     * Keeps the player prepared at its position; paused true makes the next toggle resume with
     * start.
     */
    private synchronized void pausePlayback(boolean clickedPause) {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        paused = true;
        isPlaying = false;
        // Starts the blinking play button that marks the paused state.
        setIndicatorState(0);
    }

    private synchronized void stopPlayback() {
        // pause rather than stop keeps the player in a state where reset and start still work for
        // the next play.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // -1 is passed to the waveform as the playback position when nothing plays.
        waveformView.setPlayback(-1);
        isPlaying = false;
        paused = false;
        // Ends the polling and restores the steady play icon; paused false makes the next toggle
        // rebuild the source from the selection.
        playbackHandler.removeCallbacks(playbackRunnable);
        updatePlayButton();
        updateDisplay();
        setIndicatorState(1);

    }

    /**
     * Pauses when playing, resumes when paused, and otherwise rebuilds the data source and starts
     * playback. The range depends on the selection toggle, the edit mode and whether the file is
     * an MP3. If nothing is prepared yet, player is null and the call does nothing.
     */
    private void togglePlayback() {

        synchronized (this) {

            if (isPlaying) {
                pausePlayback(true);
            } else if (player != null) {
                // Resumes from the paused position without re-reading the markers, so a marker
                // moved during the pause only takes effect after a stop.
                if (paused) {
                    player.start();
                    isPlaying = true;
                    updateDisplay();
                    updatePlayButton();
                    setIndicatorState(1);
                    playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
                    return;
                }
                try {
                    // With the selection toggle off (AdUtils.playSelectionOnly false), the whole file plays
                    // from 0 and the markers are ignored. checkPlaybackEnd does nothing in that
                    // state.
                    if (!AdUtils.playSelectionOnly) {
                        // The whole file plays, and playEndMs is the file length, which the
                        // forward button uses as its limit.
                        playStartMs = 0;
                        playEndMs = waveformView.pixelsToMillisecs(maxPos);
                        playOffsetMs = 0;
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream fileinputstream = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream.getFD());
                        // Closing the stream right after setDataSource is allowed; MediaPlayer
                        // keeps its own reference to the file.
                        fileinputstream.close();
                        player.prepare();
                        player.start();
                        isPlaying = true;
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public synchronized void onCompletion(MediaPlayer mediaPlayer)
                            {
                                stopPlayback();
                            }
                        });
                        updateDisplay();
                        updatePlayButton();
                        return;
                    }
                    // Keep mode plays the selection, with the polling stopping at its end. Remove
                    // mode plays the whole file, and the polling jumps from the start marker to
                    // the end marker.
                    switch (editMode) {
                        case EDIT_KEEP:
                            playStartMs = waveformView.pixelsToMillisecs(startPos);
                            playEndMs = waveformView.pixelsToMillisecs(endPos);
                            resumeStartMs = playStartMs;
                            resumeEndMs = playEndMs;
                            break;
                        case EDIT_REMOVE:
                            playStartMs = 0;
                            playEndMs = waveformView.pixelsToMillisecs(maxPos);
                            resumeStartMs = waveformView.pixelsToMillisecs(startPos);
                            resumeEndMs = waveformView.pixelsToMillisecs(endPos);
                            break;
                    }
                    // Reset before choosing the source; the MP3 branch sets it to the range start.
                    playOffsetMs = 0;
                    player.reset();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Non-MP3 files play from the whole file and seek. MP3 files play a byte range
                    // cut at frame boundaries taken from the decoded data.
                    if (!filePath.toLowerCase().endsWith(".mp3")) {
                        FileInputStream fileinputstream = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream.getFD());
                        fileinputstream.close();
                    } else {
                        // The millisecond bounds become frames, and the frames become byte
                        // offsets. For example, playStartMs 2500 is secondsToFrames(2.5).
                        int startFrame = waveformView.secondsToFrames(playStartMs * 0.001D);
                        int endFrame = waveformView.secondsToFrames(playEndMs * 0.001D);
                        int startByte = soundFile.getFrameByteOffset(startFrame);
                        int endByte = soundFile.getFrameByteOffset(endFrame);
                        // From here on the player counts from the range start, and playOffsetMs
                        // maps its positions back to file time.
                        playOffsetMs = playStartMs;
                        FileInputStream fileinputstream = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream.getFD(), startByte, endByte - startByte);
                        fileinputstream.close();
                    }
                    player.prepare();
                    // Only non-MP3 keep mode seeks: an MP3 range already begins at playStartMs,
                    // and remove mode begins at 0.
                    if (!filePath.toLowerCase().endsWith(".mp3")) {
                        if (editMode == EDIT_KEEP) {
                            player.seekTo(playStartMs);
                        }
                    }
                    player.start();
                    isPlaying = true;
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public synchronized void onCompletion(MediaPlayer mediaPlayer) {
                            stopPlayback();
                        }
                    });
                    updateDisplay();
                    updatePlayButton();
                    // Starts the 100 ms polling that enforces the end marker or the jump over the
                    // removed part.
                    checkPlaybackEnd();
                    return;
                } catch (Exception exception1) {
                    // Fallback: plays the whole file from playStartMs, so a failure to build the
                    // MP3 byte range still gives playback.
                    try {
                        playOffsetMs = 0;
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream fileinputstream1 = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream1.getFD());
                        fileinputstream1.close();
                        player.prepare();
                        player.seekTo(playStartMs);
                        player.start();
                        isPlaying = true;
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public synchronized void onCompletion(MediaPlayer mediaPlayer) {
                                stopPlayback();
                            }
                        });
                        updateDisplay();
                        updatePlayButton();
                        checkPlaybackEnd();
                        return;
                    } catch (Exception exception) {
                        // If the fallback also fails, the error flag is stored and the error
                        // dialog below closes the editor when OK is pressed.
                        AppSettings.setErrorFlag(this, true);
                    }
                    showErrorResId(exception1, R.string.exception_media_player_general_exception);

                }
            }
            return;
        }
    }

    /**
     * pos is a waveform pixel, usually a tap. For MP3 in keep mode playback runs from the tap to the
     * end marker. In remove mode it runs to the file end when the tap is past the start marker,
     * otherwise up to the start marker.
     */
    private void seekPlayback(int pos) {
        synchronized(this) {
            if (player == null) {
                return;
            } else {
                try
                {
                    // For an MP3 the tapped pixel becomes the start of a new byte range, as
                    // described above.
                    if (filePath.toLowerCase().endsWith(".mp3")) {
                        switch(editMode) {
                            case EDIT_KEEP:
                                playStartMs = waveformView.pixelsToMillisecs(pos);
                                playEndMs = waveformView.pixelsToMillisecs(endPos);
                                resumeStartMs = playStartMs;
                                resumeEndMs = playEndMs;
                                break;
                            case EDIT_REMOVE:
                                playStartMs = waveformView.pixelsToMillisecs(pos);
                                if (pos > startPos) {
                                    playEndMs = waveformView.pixelsToMillisecs(maxPos);
                                } else {
                                    playEndMs = waveformView.pixelsToMillisecs(startPos);
                                }
                                resumeStartMs = playStartMs;
                                resumeEndMs = playEndMs;
                                break;
                            default:
                                break;
                        }
                    }
                    else {
                    // For other formats the range comes from the markers, not from the tap; the
                    // tap only sets the seek position below.
                    switch(editMode) {
                        case EDIT_KEEP:
                            playStartMs = waveformView.pixelsToMillisecs(startPos);
                            playEndMs = waveformView.pixelsToMillisecs(endPos);
                            resumeStartMs = playStartMs;
                            resumeEndMs = playEndMs;
                            break;
                        case EDIT_REMOVE:
                            playStartMs = 0;
                            playEndMs = waveformView.pixelsToMillisecs(maxPos);
                            resumeStartMs = waveformView.pixelsToMillisecs(startPos);
                            resumeEndMs = waveformView.pixelsToMillisecs(endPos);
                            break;
                    }
                    }
                    playOffsetMs = 0;
                    player.reset();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if (!filePath.toLowerCase().endsWith(".mp3")) {
                        FileInputStream fileinputstream = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream.getFD());
                        fileinputstream.close();
                        player.prepare();
                        // Seeks straight to the tapped time; in keep mode the polling then stops
                        // at the end marker.
                        player.seekTo(waveformView.pixelsToMillisecs(pos));
                    }
                        else {
                        int startFrame = waveformView.secondsToFrames(playStartMs * 0.001D);
                        int endFrame = waveformView.secondsToFrames(playEndMs * 0.001D);
                        int startByte = soundFile.getFrameByteOffset(startFrame);
                        int endByte = soundFile.getFrameByteOffset(endFrame);
                        // As in togglePlayback, the range start becomes playOffsetMs so that later
                        // positions map back to file time.
                        playOffsetMs = playStartMs;
                        FileInputStream fileinputstream = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream.getFD(), startByte, endByte - startByte);
                        fileinputstream.close();
                        player.prepare();
                    }
                    player.start();
                    isPlaying = true;
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public synchronized void onCompletion(MediaPlayer mediaPlayer)
                        {
                            stopPlayback();
                        }
                    });
                    updateDisplay();
                    updatePlayButton();
                    checkPlaybackEnd();
                    return;
                }
                catch (Exception exception1)
                {
                    // Fallback: the whole file from the tapped time, with the range reset to the
                    // full file.
                    try
                    {
                        playStartMs = 0;
                        playEndMs = waveformView.pixelsToMillisecs(maxPos);
                        playOffsetMs = 0;
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream fileinputstream1 = new FileInputStream(sourceFile);
                        player.setDataSource(fileinputstream1.getFD());
                        fileinputstream1.close();
                        player.prepare();
                        player.seekTo(waveformView.pixelsToMillisecs(pos));
                        player.start();
                        isPlaying = true;
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public synchronized void onCompletion(MediaPlayer mediaPlayer)
                            {
                                stopPlayback();
                            }
                        });
                        updateDisplay();
                        updatePlayButton();
                        checkPlaybackEnd();
                        return;
                    }
                    catch(Exception exception)
                    {
                        AppSettings.setErrorFlag(this, true);
                        showErrorResId(exception1, R.string.exception_media_player_general_exception);
                    }
                }
            }
        }
    }

    /**
     * A non-null exception gives the failure title and sets RESULT_CANCELED; null gives the OK
     * title. Either way the single button closes the editor.
     */
    private void showError(Exception exception, CharSequence message)
    {
        CharSequence title;
        if(exception != null)
        {
            title = getResources().getText(R.string.alert_fail);
            // onBackPressed replaces this with RESULT_OK if something was saved earlier in the
            // session.
            setResult(RESULT_CANCELED, new Intent());
        } else
        {
            title = getResources().getText(R.string.alert_ok);
        }
        (new AlertDialog.Builder(this)).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                goBack();
            }
        }).setCancelable(false).show();
    }

    private void showErrorResId(Exception exception, int messageResId)
    {
        showError(exception, getResources().getText(messageResId));
    }

    /**
     * Picks a free output path for the title, or returns null. The folder follows outputType, and
     * any value other than 1, 2 or 3 goes to music.
     */
    private String buildOutputPath(CharSequence title, String extension)
    {
        String baseFolder = AppSettings.getFolderPath(this);
        String folder;
        switch (outputType) {
            case 0:
            default:
                folder = baseFolder + "/music";
                break;

            case 1:
                folder = baseFolder + "/alarms";
                break;

            case 2:

                folder = baseFolder + "/notifications";
                break;
            case 3:
                folder = baseFolder + "/ringtones";
                break;
        }
        (new File(folder)).mkdirs();
        String newFileName = "";
        // Only letters and digits survive; for example, "My Tone #1!" becomes "MyTone1". A title
        // with none of them leaves a file name made of the extension alone.
        for(int charIndex = 0; charIndex < title.length(); charIndex++)
        {
            if(Character.isLetterOrDigit(title.charAt(charIndex)))
            {
                newFileName = newFileName + title.charAt(charIndex);
            }
        }
        // append a number until the name is not taken yet
        for(int i = 0; i < 100; i++)
        {
            String fullOutputPath;
            if(i > 0)
            {
                fullOutputPath = folder + "/" + newFileName + i + extension;
            } else
            {
                fullOutputPath = folder + "/" + newFileName + extension;
            }
            try
            {
                // Opening for reading fails when no such file exists, and the first path that
                // fails is returned.
                new RandomAccessFile(new File(fullOutputPath), "r").close();
            }
            catch(Exception exception1)
            {
                return fullOutputPath.toString();
            }
        }

        // All 100 names exist; saveRingtone reports this as insufficient storage.
        return null;
    }


    /**
     * Turns the marker positions into frame ranges for the current mode and starts a SaveThread
     * behind a spinner. It runs from the save dialog, and again when a file name was too long.
     */
    private void saveRingtone(final CharSequence titleText)
    {

        // A file reloaded from a temporary WAV is saved with the .wav extension.
        if(AdUtils.convertedToTemp)
            fileExtension = ".wav";
        final String outputPath = buildOutputPath(titleText, fileExtension);
        if(outputPath == null) {
            showErrorResId(new Exception(), R.string.error_insufficient_storage);
            return;
        }
        // Creates the output file up front. For a file name that is too long, the user is told and
        // the save dialog opens again so a shorter title can be typed, and the new choice
        // re-enters saveRingtone. Any other IOException is ignored here and the write is tried
        // anyway.
        try {
            (new File(outputPath)).createNewFile();
        }
        catch(IOException _ex) {
            if(_ex.getMessage() != null && _ex.getMessage().contains("File name too long")) {
                Toast.makeText(appContext, getResources().getText(R.string.exception_filename_too_long), Toast.LENGTH_LONG).show();
                (new FileSaveDialog(this, getResources(), title, Message.obtain(new Handler() {

                    @Override
                    public void handleMessage(Message msg)
                    {
                        CharSequence title = (CharSequence)msg.obj;
                        outputType = msg.arg1;
                        saveRingtone(title);
                    }
                }))).show();
                return;
            }
        }


        // If the first conversion throws, a toast shows and the editor closes before anything is
        // written.
        double startTimeSec;
        try {
            startTimeSec = waveformView.pixelsToSeconds(startPos);
        }
        catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), getResources().getText(R.string.error_insufficient_storage), Toast.LENGTH_SHORT).show();
            this.goBack();
            return;
        }


        // real end position
        double endTimeSec = waveformView.pixelsToSeconds(endPos);

        // clamp start to end
        if(startTimeSec > endTimeSec)
            startTimeSec = endTimeSec;
        int startFrame = 0;
        int endFrame = 0;
        int secondStart = 0;
        int secondEnd = 0;
        int fileLengthSec = 0;
        // Times are clamped so that start never exceeds end. The modes differ only in which frames
        // go into which segment.
        switch(editMode) {
            default:
                break;
            case EDIT_KEEP:
                startFrame = waveformView.secondsToFrames(startTimeSec);
                endFrame = waveformView.secondsToFrames(endTimeSec);
                // Keep length is rounded to the nearest second; for example, 3.2 to 18.9 seconds
                // gives 15.7 + 0.5, stored as 16.
                fileLengthSec = (int)((endTimeSec - startTimeSec) + 0.50D);
                break;
            case EDIT_REMOVE:
                double maxTimeSec = waveformView.pixelsToSeconds(maxPos);
                startFrame = waveformView.secondsToFrames(0.0D);
                endFrame = waveformView.secondsToFrames(startTimeSec);
                secondStart = waveformView.secondsToFrames(endTimeSec);
                secondEnd = waveformView.secondsToFrames(maxTimeSec);
                // Remove keeps 0 to the start and the end to the file end, and the length is
                // truncated; for example, a 30-second file with 5 to 12 removed gives 23.
                fileLengthSec = (int)(maxTimeSec - (endTimeSec - startTimeSec));
                break;
            case 2:
                maxTimeSec = waveformView.pixelsToSeconds(maxPos);
                startFrame = waveformView.secondsToFrames(0.0D);
                endFrame = waveformView.secondsToFrames(endTimeSec);
                secondStart = waveformView.secondsToFrames(startTimeSec);
                secondEnd = waveformView.secondsToFrames(maxTimeSec);
                // Mode 2 writes 0 to the end and then the start to the file end; for example, a
                // 30-second file with 5 to 12 gives 37 seconds.
                fileLengthSec = (int)(maxTimeSec + (endTimeSec - startTimeSec));
                break;
        }

        progressDialog = new LoadingDialog(this,
                getString(R.string.save_process), "", ProgressDialog.STYLE_SPINNER);
        // Not cancellable, so the write always finishes; SaveThread dismisses the dialog on every
        // path.
        progressDialog.setCancelable(false);
        progressDialog.show();

        new SaveThread(editMode, outputPath, startFrame, endFrame,
                secondStart, secondEnd, titleText, fileLengthSec).start();
    }
    /**
     * Registers a finished file and decides what happens next. Files of 512 bytes or less count as
     * failed and are deleted; the rest are inserted into MediaStore and the app's repository,
     * counted in the preferences, and followed by a toast or a dialog depending on outputType.
     */
    private void registerSavedFile(CharSequence titleText, String outputPath, File file,
                                   int outputLength) {
        // Deleting the file and showing the alert leaves the editor open, so the user can adjust
        // the selection and try again.
        if (file.length() <= 512L) {
            file.delete();
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.alert_fail).setMessage(R.string.error_file_small)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false).show();
            return;
        }
        final long fileSize = file.length();
        final String artist = getResources().getText(R.string.artist_name) + "";
        ContentValues map = new ContentValues();
        // Raw MediaStore column names. The duration is outputLength seconds times 1000; for
        // example, 16 is stored as 16000 ms.
        map.put("_data", outputPath);
        map.put("title", titleText.toString());
        map.put("_size", Long.valueOf(fileSize));
        map.put("mime_type", "audio/mpeg");
        map.put("artist", artist);
        map.put("duration", Integer.valueOf(outputLength * 1000));
        // For outputType 0 to 3, exactly one of the four type flags is true.
        map.put("is_ringtone", Boolean.valueOf(outputType == 3));
        map.put("is_notification", Boolean.valueOf(outputType == 2));
        map.put("is_alarm", Boolean.valueOf(outputType == 1));
        map.put("is_music", Boolean.valueOf(outputType == 0));
        String album = "";
        switch(outputType) {
            case 1:
                album = "alarms";
                break;

            case 2:
                album = "notifications";
                break;

            default:
                album = "music";
                break;

            case 3:
                album = "ringtones";
                break;
        }
        map.put("album", album);
        // getContentUriForPath picks the MediaStore table from the path. The uri it returns is
        // what the follow-up actions use.
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(outputPath),
                map);
        setResult(RESULT_OK, new Intent().setData(uri));
        // getPreferences is the activity's own preference file. The count of successful saves
        // grows by one with each call that gets this far.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        int successCount = pref.getInt("success_count", 0);
        editor.putInt("success_count", successCount + 1);
        editor.commit();
        // The repository entry gets the same type flags as 1 or 0 values.
        RingtoneItem songItem = new RingtoneItem(0, outputPath,
                titleText.toString(), artist, album,
                (outputType == 3) ? 1
                        : 0,
                (outputType == 1) ? 1 : 0,
                (outputType == 2) ? 1 : 0,
                (outputType == 0) ? 1 : 0, 1);
        RingtoneRepository.getInstance(this).insert(songItem);
        saved = true;
        savedUri = uri;
        // Music and alarms just confirm and close. A notification asks whether to make it the
        // default. A ringtone, and any other type, opens AfterSaveActionDialog, whose choice comes
        // back through ActionHandler.
        if (outputType == 0 || outputType == 1) {
            Toast.makeText(RingtoneEditActivity.this, R.string.edit_save_success,
                    Toast.LENGTH_SHORT).show();
            goBack();
            return;
        }
        if (outputType == 2) {
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.alert_ok).setMessage(R.string.alert_ok_set_default_notification)
                    .setPositiveButton(android.R.string.ok,
                            new SetDefaultNotificationListener(uri))
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialoginterface,
                                                    int i) {
                                    goBack();
                                }

                            }).setCancelable(false).show();
            return;
        } else {
            (new AfterSaveActionDialog(this, Message.obtain(
                    new ActionHandler(uri)))).show();
            return;
        }
    }

    /**
     * Opens the app's contact chooser for the saved uri with request code 2; if the launch throws,
     * nothing happens.
     */
    private void assignToContact(Uri uri) {
        try {
            Intent intent = new Intent("android.intent.action.EDIT", uri);
            intent.setClassName(getPackageName(),
                    ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void showErrorDialog(CharSequence errorTag, CharSequence message,
                                 Exception exception) {
        // Shows nothing while the activity is paused or before appContext is set; in that case the
        // editor is not closed either. The tag and the exception are not used.
        if (appContext != null && resumed) {
            (new android.app.AlertDialog.Builder(appContext)).
                    setTitle(R.string.alert_fail)
                    .setMessage(message)
                    .setPositiveButton(
                            android.R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    goBack();
                                }
                            }).setCancelable(false).show();
            return;
        } else {

            return;
        }
    }

    // stops playback, then shows a pending overlay or else the save dialog
    private void requestSave() {
        // Playback stops before saving, so the player is not reading while the same file is cut.
        if (isPlaying) {
            stopPlayback();
        }
        // If an interstitial is loaded it is shown instead, and the save dialog is not opened from
        // here.
        if (!showInterstitialIfLoaded()) {
            showSaveTypeDialog();
        }
    }

    private void updateZoomButtons() {
        zoomInButton.setEnabled(waveformView.canZoomIn());
        zoomOutButton.setEnabled(waveformView.canZoomOut());
    }

    /**
     * Returns everything from the last dot, dot included; for example, "/a/b.song.mp3" gives
     * ".mp3". A path with no dot gives ".null".
     */
    private String getExtension(String filePath) {
        if (filePath.contains(".")) {
            return filePath.substring(filePath.lastIndexOf('.'),
                    filePath.length());
        } else {
            return ".null";
        }
    }

    /**
     * Reads the _data column of the first row. It returns null for an empty result and throws if
     * the column is missing.
     */
    private String getPathFromUri(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, "", null,
                null)) {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.
                    getColumnIndexOrThrow("_data"));
        }
    }

    /**
     * All closes in this class go through here, so onBackPressed's cleanup always runs.
     */
    private void goBack()
    {

        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Any menu entry hides the panel first.
        menuPanel.setVisibility(View.GONE);
        switch (view.getId()) {
            // The amounts go to the move methods, where 500 means half a second and other values
            // are whole seconds: 2, 8 or 30 seconds.
            case R.id.left_start_dec_2s:
                moveStartLeft(500);
                break;

            case R.id.left_start_dec_01s:
                moveStartLeft(2);
                break;

            case R.id.left_start_dec_001s:
                moveStartLeft(8);
                break;

            case R.id.left_start_dec_200ms:
                moveStartLeft(30);
                break;

            case R.id.left_start_inc_2s:
                moveStartRight(500);
                break;

            case R.id.left_start_inc_01s:
                moveStartRight(2);
                break;

            case R.id.left_start_inc_001s:
                moveStartRight(8);
                break;

            case R.id.left_start_inc_200ms:
                moveStartRight(30);
                break;

            case R.id.left_2s:
                moveEndLeft(500);
                break;

            case R.id.left_01s:
                moveEndLeft(2);
                break;

            case R.id.left_001s:
                moveEndLeft(8);
                break;

            case R.id.left_200ms:
                moveEndLeft(30);
                break;

            case R.id.right_2s:
                moveEndRight(500);
                break;

            case R.id.right_01s:
                moveEndRight(2);
                break;

            case R.id.right_001s:
                moveEndRight(8);
                break;

            case R.id.right_200ms:
                moveEndRight(30);
                break;

            case R.id.start_fine_left:
                // moves the start marker to the playback position
                try
                {
                    // Acts only during playback. A null player throws and the catch below ignores
                    // it.
                    if(! player.isPlaying())
                        return;
                    int playbackPos = waveformView.millisecsToPixels(player.getCurrentPosition() + playOffsetMs);
                    int end = endPos;
                    // A position before 0 is clamped. A position past the end marker pushes the
                    // end to 5 seconds after it, capped at maxPos; for example, at 40 s with the
                    // end at 30 s the end goes to 45 s.
                    if(playbackPos < 0)
                    {
                        playbackPos = 0;
                    } else
                    if(playbackPos > end)
                    {
                        int newEnd = waveformView.secondsToPixels(5D) + playbackPos;
                        if(maxPos < newEnd)
                            endPos = maxPos;
                        else
                            endPos = newEnd;
                    }
                    startPos = playbackPos;
                    updateDisplay();
                }
                catch (Exception exception)
                {
                }
                break;

            case R.id.start_fine_right:
                // moves the end marker to the playback position
                try
                {
                    // Acts only during playback, as with the start button; exceptions are ignored.
                    if(! player.isPlaying())
                        return;
                    int playbackPos = waveformView.millisecsToPixels(player.getCurrentPosition() + playOffsetMs);
                    int start = startPos;
                    if(playbackPos < 0)
                        playbackPos = 0;
                    // Past the file end, the end marker goes to maxPos. Before the start marker,
                    // the start moves to 5 seconds before the end, or to 0; for example, the end
                    // at 8 s with the start at 10 s moves the start to 3 s.
                    if(maxPos < playbackPos)
                    {
                        endPos = maxPos;
                    } else
                    {
                        endPos = playbackPos;
                        if(playbackPos < start)
                        {
                            playbackPos -= waveformView.secondsToPixels(5D);
                            if(playbackPos < 0)
                                playbackPos = 0;
                            startPos = playbackPos;
                        }
                    }
                    updateDisplay();
                }
                catch (Exception exception)
                {
                }
                break;
        }
    }

    // 500 stands for half a second, other values are seconds
    private void moveStartLeft(int amount)
    {
        int oldStart = startPos;
        startPos = oldStart - waveformView.secondsToPixels(amount);
        // For 500 the seconds conversion is replaced by 500 milliseconds. The result is clamped at
        // 0.
        if(amount == 500)
            startPos = oldStart - waveformView.millisecsToPixels(500);
        if(startPos < 0)
            startPos = 0;
        updateDisplay();
    }

    private void moveStartRight(int amount)
    {
        int oldStart = startPos;
        int end = endPos;
        startPos = oldStart + waveformView.secondsToPixels(amount);
        if(amount == 500)
            startPos = oldStart + waveformView.millisecsToPixels(500);
        // Crossing the end pushes the end to 5 seconds past the new start, with both capped at
        // maxPos, so the selection is never left inverted.
        if(startPos > end)
        {
            if(startPos > maxPos)
                startPos = maxPos;
            endPos = startPos + waveformView.secondsToPixels(5D);
            if(endPos > maxPos)
                endPos = maxPos;
        }
        updateDisplay();
    }

    private void moveEndLeft(int amount)
    {
        int oldEnd =  endPos;
        int start = startPos;
        endPos = oldEnd - waveformView.secondsToPixels(amount);
        if(amount == 500)
            endPos = oldEnd - waveformView.millisecsToPixels(500);
        // Crossing the start pulls the start to 5 seconds before the new end, with both floored at
        // 0.
        if(endPos < start)
        {
            if(endPos < 0)
                endPos = 0;
            startPos = endPos - waveformView.secondsToPixels(5D);
            if(startPos < 0)
                startPos = 0;
        }
        updateDisplay();
    }

    private void moveEndRight(int amount)
    {
        int oldEnd = endPos;
        endPos = oldEnd + waveformView.secondsToPixels(amount);
        if(amount == 500)
            endPos = oldEnd + waveformView.millisecsToPixels(500);
        // Only the end moves, capped at maxPos; it cannot cross the start from this side.
        if(endPos > maxPos)
            endPos = maxPos;
        updateDisplay();
    }

    /**
     * Enforces selection playback while the selection toggle is on. In keep mode it stops at
     * resumeEndMs; in remove mode it jumps once from resumeStartMs to resumeEndMs. It reposts
     * itself every 100 ms, except after that jump.
     */
    private void checkPlaybackEnd() {
        boolean playEnded = false;

        // The player's own position is compared here, without playOffsetMs.
        if (player != null && player.isPlaying() && AdUtils.playSelectionOnly) {
            int curPos = player.getCurrentPosition();
            switch (editMode) {
                case EDIT_KEEP:
                    if (curPos >= resumeEndMs) {
                        playEnded = true;
                    }
                    break;

                case EDIT_REMOVE:
                    // remove mode: jump once over the removed section
                    if (curPos >= resumeStartMs) {
                        try {
                            // seekTo may throw if the player was reset or stopped between the
                            // check and the seek; that is only printed.
                            player.seekTo(resumeEndMs);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // Polling ends after the one jump, so the rest of the file plays to its
                        // end and onCompletion stops it.
                        playbackHandler.removeCallbacks(playbackRunnable);
                        return;
                    }
                    break;
            }
        }
        if (playEnded) {
            stopPlayback();
        }
        // Reposts the next check in 100 ms.
        playbackHandler.postDelayed(playbackRunnable, 100L);
    }

    /**
     * Both mode icons are cleared and then the current mode's icon is marked; mode 2 marks
     * neither.
     */
    private void updateModeIcons() {
        keepModeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_transparent, 0, 0, 0);
        removeModeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_transparent, 0, 0, 0);

        switch (editMode) {
            default:
            case EDIT_KEEP:
                keepModeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_selected, 0, 0, 0);
                break;
            case EDIT_REMOVE:
                removeModeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seek_tab_selected, 0, 0, 0);
                break;
            case 2:
                break;
        }
    }


    /**
     * Synchronized so that it cannot run while a player swap or playback call holds the lock. It
     * is the single cleanup point for every close.
     */
    @Override
    public synchronized void onBackPressed()
    {

        // Deletes both temporary conversions, so they never outlive the editor.
        new File(AdUtils.tempWavPath).delete();
        new File(AdUtils.tempMp3Path).delete();
        DebugLog.logEvent(this, "onBackPressedEdit");
        // stop and release can throw IllegalStateException for a player in an unexpected state;
        // the exception is ignored and the field is cleared anyway.
        try {
            if ((player != null) && player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.release();
            }
        } catch (IllegalStateException illegalstateexception) {
        }
        player = null;

        // Frees the decoded data and the waveform before finish.
        if (soundFile != null)
            soundFile.reset();
        if (waveformView != null)
            waveformView.clear();

        // RESULT_OK is set whenever something was saved in this session, with the saved file's URI.
        if (saved) {
            setResult(Activity.RESULT_OK, new Intent().setData(savedUri));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the space key is handled; every other key goes to the default handling.
        switch (keyCode) {
            default:
                return super.onKeyDown(keyCode, event);
            // Space toggles playback.
            case KeyEvent.KEYCODE_SPACE:
                setIndicatorState(1);
                togglePlayback();
                break;
        }
        return true;
    }

    /**
     * Each updateDisplay invalidates the waveform, whose draw calls back here, which forms the
     * animation loop. Redraws continue while the scroll has not reached its target (unless a key
     * is moving a marker), while playing, or while a fling lasts, and stop once none of these
     * holds.
     */
    @Override
    public void onWaveformDraw() {
        waveformWidth = waveformView.getMeasuredWidth();
        if (targetOffset != offset && !keyMovingMarker) {
            updateDisplay();
        } else if (isPlaying) {
            updateDisplay();
        } else if (flingVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void onWaveformTouchStart(float x) {
        touchActive = true;
        touchDownX = x;
        // The offset at touch-down is the base for the drag in onWaveformTouchMove. Touching also
        // stops any fling and closes the menu.
        offsetAtTouchStart = offset;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();

        if (menuPanel != null && menuPanel.isShown()) {
            menuPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWaveformTouchMove(float x) {
        // Dragging left scrolls forward; for example, touch-down at x 300 with offset 100 and a
        // finger now at 250 gives offset 150, clamped to 0 to maxPos.
        offset = clampToRange((int) (offsetAtTouchStart + (touchDownX - x)));
        updateDisplay();
    }

    @Override
    public void onWaveformTouchEnd() {
        // The target follows the drag, so the easing does not pull the view back after release.
        touchActive = false;
        targetOffset = offset;
        // Touches held for 300 ms or more were drags; only shorter ones count as a tap that moves
        // playback.
        if (System.currentTimeMillis() - touchDownTime >= 300L) {
            return;
        }

        if (isPlaying) {
            stopPlayback();
        }
        setIndicatorState(1);
        // The tapped x plus the scroll offset gives the file pixel; the selection is adjusted
        // first, so seekPlayback reads the new markers.
        adjustSelectionForCursor((int) (touchDownX + offset));
        seekPlayback((int) (touchDownX + offset));
    }

    @Override
    public void onWaveformFling(float velocityX) {
        touchActive = false;
        targetOffset = offset;
        // Negated so that a leftward fling, which has negative velocity, scrolls forward.
        flingVelocity = (int) -velocityX;
        updateDisplay();
    }

    @Override
    public void onMarkerPress(MarkerView markerview, float x) {
        touchActive = true;
        touchDownX = x;
        // Both positions are stored because dragging the start marker moves the whole selection.
        startAtTouchStart = startPos;
        endAtTouchStart = endPos;
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(markerview.getWindowToken(), 0);
    }

    @Override
    public void onMarkerMove(MarkerView markerview, float x) {
        float delta = x - touchDownX;

        // Dragging the start moves both markers by the same distance until a clamp bites. Dragging
        // the end moves only the end, which cannot go below the start.
        if (markerview == startMarker) {
            startPos = clampToRange((int) (startAtTouchStart + delta));
            endPos = clampToRange((int) (endAtTouchStart + delta));
        } else {
            endPos = clampToRange((int) (endAtTouchStart + delta));
            if (endPos < startPos) {
                endPos = startPos;
            }
        }

        updateDisplay();
    }


    /**
     * On release the view scrolls so that the released marker is centred.
     */
    @Override
    public void onMarkerRelease(MarkerView markerview) {
        touchActive = false;
        if (markerview == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    @Override
    public void onKeyStepLeft(MarkerView markerview, int step) {
        keyMovingMarker = true;
        if (markerview == startMarker) {
            // oldStart - startPos is the distance actually moved after clamping, so the end shifts by the
            // same amount.
            int oldStart = startPos;
            startPos = clampToRange(startPos - step);
            endPos = clampToRange(endPos - (oldStart - startPos));
            scrollToStartMarker();
        }
        if (markerview == endMarker) {
            // With the markers together, stepping the end left moves both so that the selection
            // does not invert.
            if (endPos == startPos) {
                startPos = clampToRange(startPos - step);
                endPos = startPos;
            } else {
                endPos = clampToRange(endPos - step);
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onKeyStepRight(MarkerView markerview, int step) {
        keyMovingMarker = true;
        // The end moves by the distance the start actually moved after its clamp, and is then
        // capped at maxPos.
        if (markerview == startMarker) {
            int oldStart = startPos;
            startPos += step;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += startPos - oldStart;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToStartMarker();
        }
        if (markerview == endMarker) {
            endPos += step;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    /**
     * Ends the key-move state so the draw loop chases the target offset again.
     */
    @Override
    public void onKeyReleased() {
        keyMovingMarker = false;
        updateDisplay();
    }

    /**
     * A focused marker is centred, and a refresh is posted 100 ms later to start the easing toward
     * it.
     */
    @Override
    public void onMarkerFocus(MarkerView markerview) {
        keyMovingMarker = false;
        if (markerview == startMarker) {
            setOffsetToStartMarker();
        } else {
            setOffsetToEndMarker();
        }
        uiHandler.postDelayed(new MarkerRefreshRunnable(), 100L);
    }

    /**
     * True only for a file scheme, in any letter case; a null uri gives false.
     */
    private boolean isFileUri(Uri uri) {
        if(uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        return false;
    }

    private void setMarkerAlpha(MarkerView imageView, float alpha) {
        // Before Honeycomb a View has no setAlpha, so a zero-length AlphaAnimation that keeps its
        // end state stands in for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            imageView.startAnimation(animation);
            return;
        }
        imageView.setAlpha(alpha);
    }

    /**
     * Returns whether an interstitial was shown; with none loaded, requestSave falls back to the
     * save dialog.
     */
    private boolean showInterstitialIfLoaded() {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        } else {
            interstitialAd.show();
            return true;
        }
    }

    // open save type dialog
    private void showSaveTypeDialog() {
        // Skipped while paused, since the dialog needs a resumed activity.
        if (!resumed) {
            return;
        }
        (new FileSaveDialog(this, getResources(), title, Message.obtain(new Handler() {

            @Override
            public void handleMessage(Message msg)
            {
                // The dialog sends the typed title in obj and the chosen type in arg1; the type is
                // stored in outputType before saveRingtone uses it.
                CharSequence title = (CharSequence)msg.obj;
                outputType = msg.arg1;
                saveRingtone(title);
            }
        }))).show();
    }

    /**
     * Extracts elapsed time from FFmpeg output lines and returns it as a fraction of durationSec.
     */
    private double parseProgress(String value) {
        final Pattern pattern = Pattern
                .compile("\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d");
        double progress = 0;

        // Lines without a time repeat the last value, so the bar does not drop back to 0.
        if (TextUtils.isEmpty(value) || !value.contains("time="))
        {
            return lastProgress;
        }

        final Matcher matcher = pattern.matcher(value);

        // With several matches in one line the last wins; a line with "time=" but no match returns
        // 0.
        while (matcher.find())
        {
            final String result = matcher.group();
            final String[] time = result.substring(
                    result.lastIndexOf('=') + 1)
                    .split(":");
            // For example, "time=00:01:30.50" gives 0 * 3600 + 1 * 60 + 30.5 = 90.5 seconds, which
            // is 0.5 of a 181-second file.
            double complete = Float.valueOf(time[0]) * 3600.0F
                    + Float.valueOf(time[1]) * 60.0F
                    + Float.valueOf(time[2]);
            progress = complete / durationSec;
            lastProgress = progress;
        }

        return progress;
    }

    /**
     * Reads the container's duration with MediaMetadataRetriever; it returns 0 on any failure, for
     * a missing value, or on API levels below 10.
     */
    private double getFileDurationSec(File file)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                FileInputStream in = new FileInputStream(file);
                retriever.setDataSource(in.getFD());
                in.close();
                String duration = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                if (duration == null) {
                    return 0;
                } else {
                    // The metadata gives milliseconds; for example, "181000" becomes 181.0
                    // seconds.
                    return Double.parseDouble(duration) / 1000.0;
                }

            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Converts sourceFile to the temporary MP3 with FFmpeg, feeding progress into the loading
     * dialog, and then reloads the editor on that MP3.
     */
    public void convertToMp3(final AudioExtensions.ProgressCallback callback)
    {

        // Progress state is reset before each conversion, so values from an earlier run do not
        // leak into this one.
        durationSec = 0;
        lastProgress = 0;
        ffmpeg = FFmpeg.getInstance(this);
        new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor").mkdirs();
        new File(AdUtils.tempMp3Path).delete();
        durationSec = getFileDurationSec(sourceFile);
        // Set before the conversion starts; the DecodeThread that later decodes the MP3 clears it
        // again on entry.
        AdUtils.convertedToTemp = true;
        // Re-encodes the input with the LAME MP3 encoder into the temporary MP3 path.
        String[] command = { "-i", filePath, "-acodec", "libmp3lame", AdUtils.tempMp3Path };
        try
        {
            ffmpeg.execute(command, new
                    ExecuteBinaryResponseHandler()
            {

                @Override
                public void onFailure(String s)
                {
                    Log.e("Home", "Remy: onFailure " + s);
                    showErrorDialog("ReadError",
                            getResources().getText(R.string.read_error),
                            new Exception("convertOpus"));
                }

                @Override
                public void onProgress(String s)
                {

                    // The callback updates the dialog; its return value is ignored, so a cancel
                    // stops the conversion only through killRunningProcesses in CancelListener.
                    if (callback != null) {
                        callback.reportProgress(parseProgress(s));
                    }
                }

                @Override
                public void onSuccess(String s)
                {
                    Log.e("Home", "Remy: onSuccess " + s);
                }

                // onFinish replaces filePath with the temporary MP3 and calls reloadFile, whose
                // decode then ends in onSoundFileReady.
                @Override
                public void onFinish()
                {
                    Log.e("Home", "Remy: onFinish");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    previousFilePath = filePath;
                    filePath = AdUtils.tempMp3Path;
                    reloadFile();
                }

                @Override
                public void onStart()
                {
                    Log.e("Home", "Remy: onStart");
                }
            });
        }
        catch(Exception exception)
        {
            throw exception;
        }
    }

    /**
     * Shows the whole seconds that the save will produce: the selection length in keep mode, or
     * the rest of the file in remove mode. For example, a 30-second file with 5 to 12 selected
     * shows 7 in keep mode and 23 in remove mode.
     */
    private void updateDurationLabel()
    {
        try
        {

            String selectedTime = "";
            switch (editMode)
            {
                default:
                    break;

                case EDIT_KEEP:
                    selectedTime = "" + (int) waveformView.pixelsToSeconds((endPos - startPos));
                    durationView.setText(selectedTime);
                    break;

                case EDIT_REMOVE:
                    // The conversion truncates, so 23.9 seconds shows as 23.
                    selectedTime = "" + (int) waveformView.pixelsToSeconds((maxPos - (endPos - startPos)));
                    durationView.setText(selectedTime);
                    break;


            }
        }
        catch(NullPointerException nullpointerexception)
        {
        }
    }

    @Override
    public void onCenterKey(MarkerView markerview) {

    }

    /**
     * Gives the ad banner a context; it is the activity itself.
     */
    public Context getContext() {
        return RingtoneEditActivity.this;
    }

    @Override
    public void onMarkerDraw() {

    }

    // region for new Ui
    private final int EDIT_KEEP = 0;
    /**
     * Edit modes: 0 keeps the selection and 1 removes it. SaveThread, saveRingtone and
     * updateModeIcons also handle the literal value 2, which writes the selection twice.
     */
    private final int EDIT_REMOVE = 1;


    /**
     * Done button: closes the menu and starts the save flow.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            requestSave();
        }
    };

    /**
     * AdUtils.playSelectionOnly is the flag that togglePlayback and checkPlaybackEnd read for
     * selection-limited playback.
     */
    private View.OnClickListener selectionToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AdUtils.playSelectionOnly) {
                AdUtils.playSelectionOnly = false;
                selectionToggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_toggle_off, 0, 0, 0);
            } else {
                AdUtils.playSelectionOnly = true;
                selectionToggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_toggle_on, 0, 0, 0);
            }
        }
    };

    /**
     * Switching mode stops playback, because the playback ranges and the polling depend on the
     * mode; the colour mask shows the new meaning of the selection.
     */
    private View.OnClickListener keepModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            editMode = EDIT_KEEP;
            updateModeIcons();
            stopPlayback();
            waveformView.setColorMask(editMode);
        }
    };

    private View.OnClickListener removeModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            editMode = EDIT_REMOVE;
            updateModeIcons();
            stopPlayback();
            waveformView.setColorMask(editMode);
        }
    };

    /**
     * Toggles the fine-adjust panel; it is brought to the front so that it draws above the
     * waveform.
     */
    private View.OnClickListener menuToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (menuPanel != null) {
                if (menuPanel.isShown()) {
                    menuPanel.setVisibility(View.GONE);
                } else {
                    menuPanel.bringToFront();
                    menuPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            togglePlayback();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            stopPlayback();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            goBack();
        }

    };

    /**
     * After zooming, every pixel position is read back from the view, which rescales them; the
     * target is set to the offset so that the view does not ease away.
     */
    private View.OnClickListener zoomInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            waveformView.zoomIn();
            startPos = waveformView.getStart();
            endPos = waveformView.getEnd();
            maxPos = waveformView.getMaxPos();
            offset = waveformView.getOffset();
            targetOffset = offset;
            updateZoomButtons();
            updateDisplay();
        }
    };

    private View.OnClickListener zoomOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            waveformView.zoomOut();
            startPos = waveformView.getStart();
            endPos = waveformView.getEnd();
            maxPos = waveformView.getMaxPos();
            offset = waveformView.getOffset();
            targetOffset = offset;
            updateZoomButtons();
            updateDisplay();
        }
    };

    /**
     * While playing, it seeks back 5 seconds; for example, 12000 ms becomes 7000. When not
     * playing, it focuses the start marker, which centres the view on it.
     */
    private View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            int pos;
            if (isPlaying) {
                pos = player.getCurrentPosition();
                pos = pos - 5000;
                try {
                    player.seekTo(pos);
                } catch (IllegalStateException ex) {
                }
                return;
            } else {
                startMarker.requestFocus();
                onMarkerFocus(startMarker);
                return;
            }
        }
    };

    /**
     * While playing, it seeks 5 seconds forward but not past playEndMs; for example, 58000 ms with
     * playEndMs 60000 seeks to 60000. When not playing, it focuses the end marker.
     */
    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuPanel.setVisibility(View.GONE);
            if (isPlaying) {
                int offMs = player.getCurrentPosition();
                offMs = offMs + 5000;
                if (offMs > playEndMs) {
                    offMs = playEndMs;
                }
                player.seekTo(offMs);
                return;
            } else {
                endMarker.requestFocus();
                onMarkerFocus(endMarker);
                return;
            }
        }
    };

    /**
     * Called on a tap before seekPlayback, so that playback of the tapped spot fits the selection.
     */
    private void adjustSelectionForCursor(int pos) {
        switch (editMode) {
            case EDIT_KEEP:
                // In keep mode, a tap before the start moves the start to it, and a tap after the
                // end extends the end to 10 seconds past the tap, capped at maxPos; taps inside
                // change nothing.
                if (pos < startPos || pos > endPos) {
                    if (pos < startPos) {
                        startPos = pos;
                    } else {
                        endPos = pos + waveformView.secondsToPixels(10.0D);
                        if (endPos > maxPos) {
                            endPos = maxPos;
                        }
                    }
                }
                break;

            case EDIT_REMOVE:
                // In remove mode, taps on or outside the markers change nothing.
                if (pos <= startPos || pos >= endPos) {
                    return;
                }
                if (pos > startPos && pos < endPos) {
                    // A tap inside the removed part moves the start to 5 seconds after the tap,
                    // but no further than the end, which shrinks the removed part; for example, a
                    // tap at 8 s with 5 to 20 removed leaves 13 to 20.
                    startPos = pos + waveformView.secondsToPixels(5.0D);
                    if (startPos > endPos) {
                        startPos = endPos;
                    }
                }
                break;
            default:
                break;
        }

    }
    // endregion
}
