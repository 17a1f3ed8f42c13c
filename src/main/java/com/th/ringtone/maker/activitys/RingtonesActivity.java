/*
 * Shows the audio files held by RingtoneRepository as a searchable list. Each row can be played in
 * place, edited, shared or deleted, and can be marked as ringtone, notification, alarm or music in
 * both MediaStore and the repository. searchRingtones filters the repository into a MatrixCursor.
 * CursorLoadTask hands the first such cursor to RingtoneCursorAdapter off the main thread, and
 * updateSearch swaps in new ones after text edits, later resumes, type changes, deletes and
 * RefreshHandler messages. Row listeners store the tapped row in selectedPosition, and the menu
 * actions move the adapter cursor there before reading it. One MediaPlayer plays a file, the
 * adapter's playingPath marks which row is playing, and a 300 ms handler loop updates the visible
 * rows.
 */
package com.th.ringtone.maker.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.th.ringtone.maker.ChooseContactActivity;
import com.th.ringtone.maker.EditSimpleActivity;
import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import unnamed.RingtoneItem;
import unnamed.RingtoneRepository;
import unnamed.AdsConfig;
import unnamed.AudioExtensions;
import unnamed.DebugLog;
import unnamed.AppSettings;
import unnamed.SearchHistory;
import unnamed.PermissionHelper;
import unnamed.AdUtils;
import unnamed.AudioQueryCursor;
import unnamed.CursorAdapterBase;
import unnamed.FeedbackMailer;
import unnamed.AdEventListener;
import unnamed.AdRequest;
import unnamed.InterstitialAd;

/**
 * The completion callback clears the playing row, the TextWatcher drives the search, and the click
 * listener handles only the back and clear icons.
 */
public class RingtonesActivity extends ListActivity
        implements MediaPlayer.OnCompletionListener, TextWatcher, View.OnClickListener {

    /**
     * Plain int states compared against playState. They are static, so they belong to the class
     * and not to one activity instance.
     */
    public static int stateIdle = 0;
    public static int statePlaying = 1;
    public static int statePaused = 2;
    /**
     * playFile sets this to statePlaying, while releasePlayer and onCompletion set it back to
     * stateIdle. scheduleProgressUpdates blinks the selected row's icon while it equals
     * statePaused.
     */
    public static int playState = stateIdle;
    /**
     * The same ten columns as externalProjection, with the internal content URI as the quoted name
     * of the last column.
     */
    public static final String[] internalProjection={
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            '"' + MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()+ '"'
    };
    /**
     * Column layout of the MatrixCursor that searchRingtones builds, so the Object[] rows added
     * there must keep this order: _ID, DATA, TITLE, ARTIST, ALBUM, the four type flags, then the
     * source URI. The last column name is the external content URI wrapped in double quotes, which
     * is the form findUriColumn looks for in its quoted lookup.
     */
    public static final String[] externalProjection={
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            '"' + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + '"'
    };
    /**
     * Static so that sendHandlerMessage can reach it without an instance; each onCreate replaces
     * it with a handler bound to the newest activity.
     */
    private static Handler refreshHandler;
    private ImageView clearButton, searchIcon;
    /**
     * Closes the item menu first, then lets editRingtone pick the editor for the row in
     * selectedPosition.
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemDialog.dismiss();
            editRingtone();
        }
    };
    /**
     * Sends the selected row's file through the system chooser. AdUtils.getFileUri supplies the
     * URI, and the grant flags let the receiving app open it. Any failure, such as a missing DATA
     * column, is only logged and the user sees nothing.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemDialog.dismiss();
            try {
                Cursor cur = adapter.getCursor();
                cur.moveToPosition(getSelectedPosition());
                String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                File f = new File(path);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, AdUtils.getFileUri(RingtonesActivity.this, f));
                i.setType("audio/mpeg");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.cm_share_string)));
            } catch (Exception e) {
                DebugLog.logError(RingtonesActivity.this, "ShareRingtone: " + e.getMessage());
            }
        }
    };
    /**
     * The delete confirmation opens only when showBackupAd reports that no backup interstitial was
     * shown.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemDialog.dismiss();
            if (!showBackupAd())
                confirmDelete();
        }
    };
    /**
     * Applies type 3 through setAudioType, which also makes the file the default ringtone, then
     * reloads the list so the row's icon shows its new type. A SecurityException, which
     * system-settings writes raise without the write-settings grant, leaves the menu open and
     * sends the user to grant it. Other failures close the menu with a toast.
     */
    View.OnClickListener assignRingtoneListener = new View.OnClickListener() {
        public void onClick(View v) {
            Cursor cur = adapter.getCursor();
            if (cur != null && cur.getCount() >= 1) {
                cur.moveToPosition(getSelectedPosition());
                try {
                    setAudioType(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 3);
                    Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_ringtone_done, Toast.LENGTH_SHORT).show();
                    updateSearch();
                    itemDialog.dismiss();
                } catch (SecurityException se) {
                    Toast.makeText(RingtonesActivity.this, getString(R.string.cm_grant_write_settings), Toast.LENGTH_LONG).show();
                    PermissionHelper.requestWriteSettings(RingtonesActivity.this);
                } catch (Exception e) {
                    itemDialog.dismiss();
                    Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_failed, Toast.LENGTH_SHORT).show();
                    DebugLog.logError(RingtonesActivity.this, "setAudioType: " + e.getMessage());
                }
            }
        }
    };
    /**
     * Same flow as assignRingtoneListener, with type 2 and the notification default.
     */
    View.OnClickListener assignNotificationListener = new View.OnClickListener() {
        public void onClick(View v) {
            Cursor cur = adapter.getCursor();
            if (cur != null && cur.getCount() >= 1) {
                cur.moveToPosition(getSelectedPosition());
                try {
                    setAudioType(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 2);
                    Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_notification_done, Toast.LENGTH_SHORT).show();
                    updateSearch();
                    itemDialog.dismiss();
                } catch (SecurityException se) {
                    Toast.makeText(RingtonesActivity.this, getString(R.string.cm_grant_write_settings), Toast.LENGTH_LONG).show();
                    PermissionHelper.requestWriteSettings(RingtonesActivity.this);
                } catch (Exception e) {
                    itemDialog.dismiss();
                    Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_failed, Toast.LENGTH_SHORT).show();
                    DebugLog.logError(RingtonesActivity.this, "setAudioType: " + e.getMessage());
                }
            }
        }
    };
    /**
     * Returns without closing the menu when contact permission is missing. Otherwise it marks the
     * file as a ringtone in MediaStore and in the repository, but leaves the system default
     * ringtone unchanged, and then opens ChooseContactActivity for it.
     */
    View.OnClickListener assignContactListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!PermissionHelper.checkContactPermission(RingtonesActivity.this))
                return;
            itemDialog.dismiss();
            Cursor cur = adapter.getCursor();
            if (cur != null && cur.getCount() >= 1) {
                cur.moveToPosition(getSelectedPosition());
                // The row's _ID is the item's index in the repository list, also after a search.
                RingtoneItem ringt = RingtoneRepository.getInstance(RingtonesActivity.this).getRingtones().get((int) adapter.getItemId(getSelectedPosition()));
                String path = adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                ContentValues values = new ContentValues();
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                String[] whereArgs = new String[]{path};
                // This query only checks that MediaStore has a row for the path. With no row, the
                // flags stay as they are, yet the contact chooser below still opens.
                Cursor cursor = getContentResolver().query(uri, null,
                        MediaStore.MediaColumns.DATA + "=?", whereArgs, null);
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    if (ringt != null) {
                        ringt.setIsRingtone(1);
                        ringt.setIsNotification(0);
                        ringt.setIsAlarm(0);
                        ringt.setIsMusic(0);
                    }
                    whereArgs = new String[]{path};
                    if (ringt != null)
                        RingtoneRepository.getInstance(RingtonesActivity.this).update(ringt);// update db
                    getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", whereArgs);
                    if (adapter.getCursor().isFirst()) {
                        adapter.getCursor().moveToNext();
                    }
                }
                cursor.close();
                // openContactChooser resolves the selected row's content URI itself and swallows
                // any failure, so a file unknown to MediaStore ends here without a message.
                openContactChooser(null);
            }
        }
    };
    /**
     * Code 21 opens the set-as dialog and code 22 the info dialog; showTypeDialog switches on
     * these two values.
     */
    View.OnClickListener typeDialogListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemDialog.dismiss();
            showTypeDialog(21);
        }
    };
    View.OnClickListener infoDialogListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemDialog.dismiss();
            showTypeDialog(22);
        }
    };
    /**
     * Toggle for the menu's play row. It works like playItem, but takes the row from
     * selectedPosition and closes the menu first.
     */
    View.OnClickListener playToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            itemDialog.dismiss();
            initPlayer();
            handler.removeCallbacks(progressUpdater);
            try {
                Cursor cur = adapter.getCursor();
                cur.moveToPosition(getSelectedPosition());
                String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // Tapping the row that is already playing stops and releases the player. Any other
                // row resets the same player with the new file and starts the 300 ms progress
                // loop.
                if (adapter.getPlayingPath().equals(path)) {
                    adapter.setPlayingPath("");
                    releasePlayer();
                } else {
                    adapter.setPlayingPath(path);
                    playFile(path); // play selected
                    scheduleProgressUpdates();
                }
            } catch (Exception e) {
                // s is the path stored just before playFile failed, or the earlier value if the
                // failure came before that. Its .m4a extension picks the read-playback message
                // over the unsupported-format one.
                String s = adapter.getPlayingPath();
                adapter.setPlayingPath("");
                if (s.toLowerCase().endsWith(".m4a"))
                    Toast.makeText(RingtonesActivity.this, getString(R.string.cm_exception_read_playback), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(RingtonesActivity.this, getString(R.string.cm_exception_unsupported_format), Toast.LENGTH_SHORT).show();
            }
            // Redraws all rows so the playing row switches between its progress layout and its
            // normal layout.
            getListView().invalidateViews();
        }
    };
    /**
     * Same flow as assignRingtoneListener, with type 1 and the alarm default.
     */
    View.OnClickListener assignAlarmListener = new View.OnClickListener() {
        public void onClick(View v) {
            Cursor cur = adapter.getCursor();
            if (cur != null && cur.getCount() >= 1) {
                cur.moveToPosition(getSelectedPosition());
                try {
                    setAudioType(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 1);
                    Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_alarm_done, Toast.LENGTH_SHORT).show();
                    updateSearch();
                    itemDialog.dismiss();
                } catch (SecurityException se) {
                    Toast.makeText(RingtonesActivity.this, getString(R.string.cm_grant_write_settings), Toast.LENGTH_LONG).show();
                    PermissionHelper.requestWriteSettings(RingtonesActivity.this);
                } catch (Exception e) {
                    itemDialog.dismiss();
                    Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_failed, Toast.LENGTH_SHORT).show();
                    DebugLog.logError(RingtonesActivity.this, "setAudioType: " + e.getMessage());
                }
            }
        }
    };
    /**
     * Lets the first onResume skip updateSearch, because CursorLoadTask is still building the
     * first list at that point.
     */
    private boolean firstResume = true;
    /**
     * Set in onDestroy. RefreshHandler checks it so that no reload runs on a torn-down screen.
     */
    private boolean destroyed;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private InterstitialAd backupInterstitialAd;
    private Dialog editorChoiceDialog;
    Context appContext;
    Dialog itemDialog;
    private EditText searchEdit;
    private TextView searchText, emptyView;
    private boolean resumed;
    /**
     * List position of the row last acted on. showItemMenu, EditClickListener and PlayItemListener
     * set it, and every menu action and dialog moves the adapter cursor here before reading
     * columns.
     */
    private int selectedPosition;
    /**
     * Created with the activity on the main thread, so progressUpdater runs there and can touch
     * views.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            scheduleProgressUpdates();
        }
    };
    /**
     * Counts banner fallbacks from 0 to 2 for loadAd; a successful load resets it.
     */
    private int adFailCount = 0;
    /**
     * Null until initPlayer runs and null again after releasePlayer. playFile does nothing while
     * it is null, so callers run initPlayer first.
     */
    private MediaPlayer player = null;
    /**
     * Null until CursorLoadTask delivers its first cursor. updateSearch does nothing before then.
     */
    private RingtoneCursorAdapter adapter = null;
    private Dialog typeDialog = null;
    private Dialog infoDialog = null;
    /**
     * Type code the set-as dialog will apply, using setAudioType's codes.
     */
    private int selectedAudioType = 0;
    private AlertDialog deleteDialog = null;
    /**
     * Set when an editor activity is started, and read and cleared on the next resume by
     * sendFeedbackIfNeeded.
     */
    private boolean returningFromEditor = false;

    /**
     * Sets up the views, starts the background load of the list and then the ads. refreshHandler
     * is created before loading so that refresh messages have a target.
     */
    @SuppressLint("CutPasteId")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ringtones);
        appContext = this;
        firstResume = true;
        destroyed = false;
        DebugLog.logEvent(appContext, "onCreateRingtone");
        refreshHandler = new RefreshHandler();
        clearButton = (ImageView) findViewById(R.id.i_clear);
        clearButton.setOnClickListener(this);
        searchIcon = (ImageView) findViewById(R.id.i_search);
        searchEdit = (EditText) findViewById(R.id.et_search);

        if (searchEdit != null) {
            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        emptyView = (TextView) findViewById(R.id.tv_empty);

        ImageView backBtn = (ImageView) findViewById(R.id.i_back);
        backBtn.setOnClickListener(this);

        TextView titleText = (TextView) RingtonesActivity.this.findViewById(R.id.tv_title);
        titleText.setText(Html.fromHtml("<u>" + AppSettings.getTitle(RingtonesActivity.this) + "</u>"));
        loadRingtones();

        // et_search is looked up a second time as a TextView. This is the same view as searchEdit,
        // which is why the CutPasteId lint warning is suppressed.
        searchText = (TextView) findViewById(R.id.et_search);

        // The watcher is added after the first load has started, so the initial list comes from
        // CursorLoadTask and not from a text event.
        if (searchText != null)
            searchText.addTextChangedListener(this);

        // Clears focus and hides the keyboard so the soft keyboard does not open on the search
        // field at start.
        searchEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        // Ads load only when AdUtils allows full-screen ads and AdsConfig enables ads. Any
        // exception from loadAds is swallowed so the list still works.
        if (AdUtils.shouldShowFullAd(this) && AdsConfig.adsEnabled) {
            initInterstitial();

            try {
                loadAds();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Resumes the banner, may send feedback after an editor returns, and redraws rows that onPause
     * reset to idle.
     */
    public void onResume() {
        super.onResume();

        DebugLog.logEvent(appContext, "onResumeRingtone");
        resumed = true;

        if (adView != null)
            adView.resume();

        sendFeedbackIfNeeded();

        getListView().invalidateViews();

        // Later resumes reload the list, so edits, deletes or type changes made in other screens
        // show up.
        if (firstResume) {
            firstResume = false;
        } else {
            updateSearch();
        }

    }

    /**
     * Creates the player lazily and registers this activity for completion, so onCompletion can
     * clear the playing row.
     */
    private void initPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
        }
    }

    /**
     * Stops and frees the player. playState returns to idle in the finally block, whatever stop or
     * release did.
     */
    private void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            playState = stateIdle;
        }
    }

    /**
     * Only mounted storage leads to a load. Read-only, shared or any other state shows the alert
     * whose OK button finishes the activity.
     */
    private void loadRingtones() {
        initPlayer();

        // The player is created before any list exists, so a first tap can play at once.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showAlert(getResources().getText(R.string.cm_no_ringtones));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showAlert(getResources().getText(R.string.cm_no_ringtones));
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            new CursorLoadTask().execute();
        } else {
            showAlert(getResources().getText(R.string.cm_no_ringtones));
        }
    }

    /**
     * Sends feedback only on the first resume after an editor was started, and only while the
     * feedback flag in AppSettings is unset. The marker is cleared on every call, so each editor
     * visit counts once.
     */
    private void sendFeedbackIfNeeded() {
        if (returningFromEditor && !AppSettings.isFeedbackSent(this))
            FeedbackMailer.send(this, 1, "support@feedback.example", getResources().getString(R.string.title_feedback)
                    + " ringtonemaker1" + getString(R.string.cm_toast_feedback_submitted));

        returningFromEditor = false;
    }

    /**
     * Code 21 opens the set-as dialog for the selected row and code 22 opens its file info; any
     * earlier dialog of the same kind is dismissed first.
     */
    private void showTypeDialog(int item) {
        Cursor cur;
        switch (item) {
            case 21:
                if (typeDialog != null) {
                    typeDialog.dismiss();
                }
                cur = adapter.getCursor();
                if (cur != null && cur.getCount() >= 1) {
                    cur.moveToPosition(getSelectedPosition());
                    String title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    // The first flag set wins, in the order ringtone, alarm, notification. Music
                    // or no flag leaves 0, which the dialog shows as unspecified. For example, a
                    // row with IS_ALARM 1 and IS_NOTIFICATION 1 opens with type 1.
                    int type = 0;
                    if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                        type = 3;
                    } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                        type = 1;
                    } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                        type = 2;
                    } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {

                    }
                    typeDialog = showSetAsDialog(title, type);
                } else {
                    return;
                }
                break;
            case 22:
                if (infoDialog != null) {
                    infoDialog.dismiss();
                }
                cur = adapter.getCursor();
                cur.moveToPosition(getSelectedPosition());
                String title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String data = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // The format is the text after the last dot, so "/music/song.mp3" gives "mp3". A
                // path with no dot gives the whole path, because lastIndexOf returns -1.
                String type = data.substring(data.lastIndexOf(".") + 1, data.length());
                String size = "0.00MB";
                File f = new File(data);
                if (f.exists()) {
                    // Bytes are divided by 1024 twice, so 1572864 bytes become 1536 KB and then
                    // 1.50, shown as "1.50 M". A file that does not exist keeps "0.00MB".
                    double sizeBytes = f.length();
                    double sizeKb = sizeBytes / 1024.0;
                    double sizeMB = sizeKb / 1024;
                    size = String.format(Locale.getDefault(), "%.2f M", sizeMB);
                }
                infoDialog = showRingtoneInfo(title, type, size, data);
                break;
        }
    }

    /**
     * The MenuItem is not used and the result is always true. Any failure, including
     * getSelectedUri finding no MediaStore row, is swallowed. The chooser starts with request code
     * 2.
     */
    private boolean openContactChooser(MenuItem item) {
        try {
            Intent intent = new Intent("android.intent.action.EDIT", getSelectedUri());
            intent.setClassName(getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Does nothing while the activity is paused. Otherwise it picks the confirmation text from the
     * first type flag set, in the order ringtone, alarm, notification, music, and falls back to a
     * plain file message.
     */
    private void confirmDelete() {
        if (!resumed)
            return;

        Cursor cur = adapter.getCursor();
        cur.moveToPosition(getSelectedPosition());
        int idx = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE);
        CharSequence msg;
        if (cur.getInt(idx) != 0) {
            msg = getResources().getText(R.string.cm_delete_ringtone_msg);
        } else {
            idx = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM);
            if (cur.getInt(idx) != 0) {
                msg = getResources().getText(R.string.cm_delete_alarm_msg);
            } else {
                idx = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION);
                if (cur.getInt(idx) != 0) {
                    msg = getResources().getText(R.string.cm_delete_notification_msg);
                } else {
                    idx = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);
                    if (cur.getInt(idx) != 0) {
                        msg = getResources().getText(R.string.cm_delete_music_msg);
                    } else {
                        msg = getResources().getText(R.string.cm_delete_file_msg);
                    }
                }
            }
        }

        // The actual delete happens only when the user confirms in the dialog opened here.
        showDeleteConfirm(msg);
    }

    /**
     * The dialog cannot be cancelled, and its OK button closes the whole activity. Calls here with
     * nothing to list therefore end the screen, as does a delete without a marker column.
     */
    private void showAlert(CharSequence msg) {
        // Built on each call, with an OK button as its only way out.
        new AlertDialog.Builder(RingtonesActivity.this)
                .setTitle(getResources().getText(R.string.cm_no_ringtones_title))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Passes the file path as the intent's data URI to RingtoneEditActivity with request code 1. A
     * failed start is ignored, yet returningFromEditor is still set.
     */
    private void openRingtoneEditor() {
        Cursor cur = adapter.getCursor();
        cur.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(cur.getString(cur
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(getPackageName(),
                    RingtoneEditActivity.class.getName());
            startActivityForResult(intent, 1);
        } catch (Exception ignored) {
        }

        returningFromEditor = true;
    }

    /**
     * Builds a MatrixCursor of the repository items whose title, artist or album contains the
     * query, with case and accents ignored. A null or empty query keeps every item whose file
     * exists.
     */
    Cursor searchRingtones(String s) {
        if (s == null || s.length() <= 0) {
            s = "";
        } else
            try {
                // NFD splits accented letters into a base letter and a combining mark, and the
                // regex then removes every non-ASCII character. So "café" becomes "cafe".
                s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            } catch (PatternSyntaxException ex) {
                // Syntax error in the regular expression
                ex.printStackTrace();
            }

        MatrixCursor mc = new MatrixCursor(externalProjection);

        // The activity manages this cursor's lifecycle, which ties it to the activity's own
        // lifecycle.
        startManagingCursor(mc);
        // Iterates over a copy, so changes to the repository's list made during the loop cannot
        // disturb the iteration.
        ArrayList<RingtoneItem> ringtones = new ArrayList<>(RingtoneRepository.getInstance(this).getRingtones());
        for (RingtoneItem item : ringtones) {
            // Items whose file is gone from storage are left out, which is also how a deleted file
            // drops out of the list after deleteRingtone.
            if (item == null || !(new File(item.getPath())).exists())
                continue;

            // Fields are uppercased before normalizing, and the query is uppercased at each
            // comparison. So the query "unt" becomes "UNT" and matches the title "Ünter", which
            // becomes "UNTER".
            String sNameNoUnicode = item.getTitle().toUpperCase(), sAuthorNoUnicode = item.getArtist().toUpperCase(), sAlbumNoUnicode = item.getAlbum().toUpperCase();

            try {
                sNameNoUnicode = Normalizer.normalize(sNameNoUnicode, Normalizer.Form.NFD);
                sNameNoUnicode = sNameNoUnicode.replaceAll("[^\\p{ASCII}]", "");
                sAuthorNoUnicode = Normalizer.normalize(sAuthorNoUnicode, Normalizer.Form.NFD);
                sAuthorNoUnicode = sAuthorNoUnicode.replaceAll("[^\\p{ASCII}]", "");
                sAlbumNoUnicode = Normalizer.normalize(sAlbumNoUnicode, Normalizer.Form.NFD);
                sAlbumNoUnicode = sAlbumNoUnicode.replaceAll("[^\\p{ASCII}]", "");

            } catch (PatternSyntaxException ex) {
                // Syntax error in the regular expression
                ex.printStackTrace();
            }

            if (sNameNoUnicode.contains(s.toUpperCase()) || sAuthorNoUnicode.contains(s.toUpperCase()) || sAlbumNoUnicode.contains(s.toUpperCase()) || s.isEmpty()) {
                // The _ID is the item's position in the full repository list, not its row in this
                // cursor. If only the item at index 5 matches, the single row still has _ID 5.
                mc.addRow(
                        new Object[]{
                                RingtoneRepository.getInstance(RingtonesActivity.this).getRingtones().indexOf(item),
                                item.getPath(),
                                item.getTitle(),
                                item.getArtist(),
                                item.getAlbum(),
                                item.getIsRingtone(),
                                item.getIsAlarm(),
                                item.getIsNotification(),
                                item.getIsMusic(),
                                item.getSourceUri()
                        }
                );

            }
        }

        return mc;
    }

    /**
     * Shows the clear icon while the field holds text, and the search icon when it is empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && !s.toString().isEmpty()) {
            clearButton.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every edit saves the current text to SearchHistory and rebuilds the list on the main thread.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        SearchHistory.save(appContext, searchEdit.getText().toString());
        updateSearch();
    }

    /**
     * Replaces the adapter's cursor with a fresh search for the current text. An
     * IllegalArgumentException turns off the extended-query setting and builds the cursor once
     * more. Any other exception, or a second failure, is logged and rethrown.
     */
    private void updateSearch() {
        if (adapter != null) {
            try {
                adapter.changeCursor(new AudioQueryCursor(searchRingtones(searchEdit.getText().toString()), true));
            } catch (Exception e) {
                if (!(e instanceof IllegalArgumentException)) {
                    DebugLog.logError(appContext, "Ringtone:" + e.getMessage());
                    throw e;
                } else if (appContext != null) {
                    AppSettings.setExtendedQuery(appContext, false);
                    if (adapter != null)
                        try {
                            adapter.changeCursor(new AudioQueryCursor(searchRingtones(searchEdit.getText().toString()), true));
                        } catch (Exception e1) {
                            DebugLog.logError(appContext, "Ringtone:" + e1.getMessage());
                            throw e1;
                        }
                }
            }

            // The empty view is shown when the search has no rows and hidden otherwise.
            if (adapter.getCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Back goes through onBackPressed, so an interstitial may show first. Clear empties the field,
     * and the TextWatcher then reloads the full list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.i_back:
                this.onBackPressed();
                break;
            case R.id.i_clear:
                searchText.setText("");
                break;
        }
    }

    /**
     * destroyed stops RefreshHandler from refreshing after teardown. Open dialogs are dismissed
     * so they do not leak the window.
     */
    public void onDestroy() {
        destroyed = true;

        if (adView != null)
            adView.destroy();

        if (typeDialog != null) {
            typeDialog.dismiss();
            typeDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Playback always stops when the screen leaves the foreground, with its progress loop, and the
     * playing row is cleared so it redraws in its idle state.
     */
    public void onPause() {
        resumed = false;

        DebugLog.logEvent(appContext, "onPauseRingtone");

        if (adView != null)
            adView.pause();

        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        if (adapter != null) {
            adapter.setPlayingPath("");
        }
        getListView().invalidateViews();

        super.onPause();
    }

    // type: 0 music, 1 alarm, 2 notification, 3 ringtone
    private void setAudioType(String dataPath, int type) {
        // getContentUriForPath picks the internal or the external audio table from the path. The
        // query then finds that file's row, and nothing is changed when there is none.
        ContentValues values = new ContentValues();
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(dataPath);
        String[] whereArgs = new String[]{dataPath};
        Cursor cur = getContentResolver().query(uri, null,
                MediaStore.MediaColumns.DATA + "=?", whereArgs, null);

        if (cur.moveToFirst() && cur.getCount() > 0) {
            // Column 0 of this full-projection row is used as the MediaStore audio id for the URI
            // built below.
            String audioId = cur.getString(0);
            // The repository item is found by the row's _ID, the same way as in
            // assignContactListener.
            RingtoneItem ringt = RingtoneRepository.getInstance(this).getRingtones().get((int) adapter.getItemId(getSelectedPosition()));

            // The four flags are set exclusively, so exactly one of them is true in MediaStore
            // and, when the item is found, 1 in the repository.
            switch (type) {
                case 3:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    if (ringt != null) {
                        ringt.setIsRingtone(1);
                        ringt.setIsNotification(0);
                        ringt.setIsAlarm(0);
                        ringt.setIsMusic(0);
                    }
                    break;
                case 2:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    if (ringt != null) {
                        ringt.setIsRingtone(0);
                        ringt.setIsNotification(1);
                        ringt.setIsAlarm(0);
                        ringt.setIsMusic(0);
                    }
                    break;
                case 1:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    if (ringt != null) {
                        ringt.setIsRingtone(0);
                        ringt.setIsNotification(0);
                        ringt.setIsAlarm(1);
                        ringt.setIsMusic(0);
                    }
                    break;
                case 0:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                    if (ringt != null) {
                        ringt.setIsRingtone(0);
                        ringt.setIsNotification(0);
                        ringt.setIsAlarm(0);
                        ringt.setIsMusic(1);
                    }
                    break;
            }

            whereArgs = new String[]{dataPath};
            getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", whereArgs);

            // The content URI of this one file, for example the table URI followed by "/42" when
            // the row id is 42.
            Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(audioId));

            if (ringt != null)
                RingtoneRepository.getInstance(RingtonesActivity.this).update(ringt);// update db

            // Types 3, 1 and 2 also become the system default for ringtone, alarm or notification.
            // Type 0 only changes the flags. A SecurityException from these calls reaches the
            // callers, which then ask for the write-settings permission.
            switch (type) {
                case 3:
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this, RingtoneManager.TYPE_RINGTONE, newUri);
                    break;
                case 1:
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this, RingtoneManager.TYPE_ALARM, newUri);
                    break;
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this, RingtoneManager.TYPE_NOTIFICATION, newUri);
                    break;
            }

            // Advance
            if (!adapter.getCursor().isFirst() || adapter.getCursor().moveToNext()) ;
        }
        cur.close();
    }

    /**
     * Returns the index of the column named after the internal content URI, or else the external
     * one. Each name is tried first bare and then wrapped in double quotes, and -1 means none
     * exists. For rows built from externalProjection, only the quoted external name matches.
     */
    private int findUriColumn(Cursor c) {
        List<String> precedence = new ArrayList<>();
        precedence.add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
        precedence.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());

        for (String s : precedence) {
            int idx = c.getColumnIndex(s);
            if (idx >= 0)
                return idx;
            idx = c.getColumnIndex('"' + s + '"');
            if (idx >= 0)
                return idx;
        }
        return -1;
    }

    /**
     * Deletes the selected row's file from storage and then its MediaStore row, stops playback,
     * and reloads the list.
     */
    private void deleteRingtone() {
        Cursor cur = adapter.getCursor();
        cur.moveToPosition(getSelectedPosition());
        String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
        String[] whereArgs = new String[]{path};
        int uriColumn = findUriColumn(cur);
        // A cursor without a URI column shows the alert that finishes the activity, and nothing is
        // deleted.
        if (uriColumn == -1) {
            showAlert(getResources().getText(R.string.cm_delete_failed));
            return;
        }

        // A file that stays on storage is reported and keeps its MediaStore row.
        if (!(new File(path)).delete() && new File(path).exists()) { //File cannot delete
            Toast.makeText(this, R.string.cm_delete_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Provider errors are only printed, because the file itself is already gone at this
            // point.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cur.isFirst()) {
            cur.moveToNext();
        }

        // Playback is stopped and the playing mark cleared, since the deleted row may have been
        // the one playing.
        if (player != null) {
            player.stop();
        }
        adapter.setPlayingPath("");
        getListView().invalidateViews();
        updateSearch();
    }

    /**
     * When a file finishes, the row is cleared from the playing state and the 300 ms progress loop
     * ends.
     */
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressUpdater);
        if (adapter != null) {
            adapter.setPlayingPath("");
        }

        playState = stateIdle;
        getListView().invalidateViews();
    }

    /**
     * Builds a new item menu for the row that holds the clicked view, dismissing a menu still on
     * screen. It returns null without showing anything when the cursor is empty or the position is
     * invalid.
     */
    private Dialog showItemMenu(View v) {
        if (itemDialog != null && itemDialog.isShowing())
            itemDialog.dismiss();

        itemDialog = new Dialog(RingtonesActivity.this, R.style.MyDialogTheme);
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemDialog.setContentView(R.layout.d_item);

        Cursor cur = adapter.getCursor();
        // Stored in selectedPosition, so every listener attached below acts on this row.
        selectedPosition = getListView().getPositionForView(v);

        if (cur == null || cur.getCount() < 1 || selectedPosition < 0 || cur.getCount() < selectedPosition)
            return null;

        cur.moveToPosition(getSelectedPosition());

        TextView title = (TextView) itemDialog.findViewById(R.id.d_item_title);
        title.setText(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));

        LinearLayout cmEditRow = (LinearLayout) itemDialog.findViewById(R.id.row_edit);
        LinearLayout cmShareRow = (LinearLayout) itemDialog.findViewById(R.id.row_share);
        LinearLayout cmDeleteRow = (LinearLayout) itemDialog.findViewById(R.id.row_set_info);
        LinearLayout cmAssignRingtoneRow = (LinearLayout) itemDialog.findViewById(R.id.row_assign_ringtone);
        LinearLayout cmAssignContactRow = (LinearLayout) itemDialog.findViewById(R.id.row_ringtone_store);
        LinearLayout cmAssignNotificationRow = (LinearLayout) itemDialog.findViewById(R.id.row_assign_notification);
        RelativeLayout cmSetTypeRow = (RelativeLayout) itemDialog.findViewById(R.id.row_type_info);

        LinearLayout cmPlayRow = (LinearLayout) itemDialog.findViewById(R.id.row_play);

        TextView cmFilename = (TextView) itemDialog.findViewById(R.id.d_item_filename);
        try {
            // Only the file name is shown here. If the path cannot be read, the error is printed
            // and the menu still opens.
            cmFilename.setText((new File(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout cmAssignAlarmRow = (LinearLayout) itemDialog.findViewById(R.id.row_assign_alarm);
        TextView cmRingtoneInfo = (TextView) itemDialog.findViewById(R.id.row_references_info);
        cmRingtoneInfo.setText(Html.fromHtml("<u>" + getResources().getString(R.string.cm_ringtone_info_string) + "</u>"));

        TextView tvExtends = (TextView) itemDialog.findViewById(R.id.tv_extends);
        // Lists the type names that the set-as row can assign.
        tvExtends.setText("(" + getString(R.string.cm_menu_ringtone) + ", " + getString(R.string.cm_menu_notifications) + ", " +
                getString(R.string.cm_menu_alarms) + ", " + getString(R.string.menu_songs) + ")");

        // These rows carry the shared listener fields declared at the top of the class.
        cmEditRow.setOnClickListener(editListener);
        cmShareRow.setOnClickListener(shareListener);
        cmDeleteRow.setOnClickListener(deleteListener);
        cmAssignRingtoneRow.setOnClickListener(assignRingtoneListener);
        cmAssignContactRow.setOnClickListener(assignContactListener);
        cmAssignNotificationRow.setOnClickListener(assignNotificationListener);
        cmSetTypeRow.setOnClickListener(typeDialogListener);
        cmRingtoneInfo.setOnClickListener(infoDialogListener);
        cmPlayRow.setOnClickListener(playToggleListener);
        cmAssignAlarmRow.setOnClickListener(assignAlarmListener);

        // Assign-ringtone and assign-to-contact are made visible only for ringtone rows, and
        // assign-notification only for notification rows.
        if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            cmAssignRingtoneRow.setVisibility(View.VISIBLE);
            cmAssignContactRow.setVisibility(View.VISIBLE);
        } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            cmAssignNotificationRow.setVisibility(View.VISIBLE);
        }

        itemDialog.show();

        return itemDialog;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The local dialog shadows the infoDialog field. The caller stores the returned dialog in the
     * field, so onDestroy can dismiss it.
     */
    private Dialog showRingtoneInfo(String title, String type, String size, final String path) {
        final Dialog infoDialog = new Dialog(RingtonesActivity.this, R.style.MyDialogTheme);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        infoDialog.setContentView(R.layout.d_ringtone_info);

        TextView infoTitle = (TextView) infoDialog.findViewById(R.id.info_title);
        TextView infoType = (TextView) infoDialog.findViewById(R.id.info_format);
        TextView infoSize = (TextView) infoDialog.findViewById(R.id.info_size);
        TextView infoPath = (TextView) infoDialog.findViewById(R.id.info_path);

        infoTitle.setText(getResources().getString(R.string.set_info_title_string) + title);
        infoType.setText(getResources().getString(R.string.type_info_title_string) + type.toUpperCase());
        infoSize.setText(getResources().getString(R.string.size_info_title_string) + size);
        infoPath.setText(getResources().getString(R.string.path_info_title_string) + path);

        TextView btnOk = (TextView) infoDialog.findViewById(R.id.btn_positive);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });

        infoDialog.show();

        return infoDialog;
    }

    /**
     * Confirming deletes the selected row and then closes both this dialog and the item menu
     * behind it. Cancel closes only this dialog.
     */
    private Dialog showDeleteConfirm(CharSequence title) {
        final Dialog confirmDialog = new Dialog(RingtonesActivity.this, R.style.MyDialogTheme);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setContentView(R.layout.d_confirm);

        TextView titleTextView = (TextView) confirmDialog.findViewById(R.id.d_item_title);
        titleTextView.setText(title);

        TextView tvPositive = (TextView) confirmDialog.findViewById(R.id.tv_positive);
        tvPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteRingtone();
                confirmDialog.dismiss();
                itemDialog.dismiss();
            }
        });

        TextView tvNegative = (TextView) confirmDialog.findViewById(R.id.tv_negative);
        tvNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();

        return confirmDialog;
    }

    /**
     * The radio group starts on the file's current type, and so does selectedAudioType; it then
     * changes when the user picks another button.
     */
    private Dialog showSetAsDialog(String title, int ringtoneType) {
        final Dialog setAsDialog = new Dialog(RingtonesActivity.this, R.style.MyDialogTheme);
        setAsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setAsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAsDialog.setContentView(R.layout.d_set_ringtone_type_all);

        TextView titleTextView = (TextView) setAsDialog.findViewById(R.id.d_item_title);
        titleTextView.setText(title);

        // The radio button is checked before the listener is attached, so this initial check does
        // not fire the listener; selectedAudioType is set directly below.
        RadioGroup rgSetAsType = (RadioGroup) setAsDialog.findViewById(R.id.rg_set_type);

        if (ringtoneType == 1) {
            rgSetAsType.check(R.id.rb_alarm);
        } else if (ringtoneType == 2) {
            rgSetAsType.check(R.id.rb_notification);
        } else if (ringtoneType == 3) {
            rgSetAsType.check(R.id.rb_ringtone);
        } else {
            rgSetAsType.check(R.id.rb_unspecified);
        }
        selectedAudioType = ringtoneType;

        rgSetAsType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_unspecified) {
                    selectedAudioType = 0;
                } else if (checkedId == R.id.rb_alarm) {
                    selectedAudioType = 1;
                } else if (checkedId == R.id.rb_notification) {
                    selectedAudioType = 2;
                } else if (checkedId == R.id.rb_ringtone) {
                    selectedAudioType = 3;
                }
            }
        });

        TextView tvSaveAs = (TextView) setAsDialog.findViewById(R.id.tv_positive);
        // Applies the chosen type to the row in selectedPosition and reloads the list.
        // SecurityException handling matches the menu's assign rows and keeps the dialog open for
        // a retry.
        tvSaveAs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Cursor cur = adapter.getCursor();
                if (cur != null && cur.getCount() >= 1) {
                    cur.moveToPosition(getSelectedPosition());
                    try {
                        setAudioType(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), selectedAudioType);
                        updateSearch();
                        setAsDialog.dismiss();
                    } catch (SecurityException se) {
                        Toast.makeText(RingtonesActivity.this, getString(R.string.cm_grant_write_settings), Toast.LENGTH_LONG).show();
                        PermissionHelper.requestWriteSettings(RingtonesActivity.this);
                    } catch (Exception e) {
                        Toast.makeText(RingtonesActivity.this, R.string.cm_toast_assign_failed, Toast.LENGTH_SHORT).show();
                        DebugLog.logError(RingtonesActivity.this, "setAudioType: " + e.getMessage());
                        setAsDialog.dismiss();
                    }
                }
            }
        });

        TextView btnCancel = (TextView) setAsDialog.findViewById(R.id.tv_negative);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAsDialog.dismiss();
            }
        });

        setAsDialog.show();

        return setAsDialog;
    }

    /**
     * Updates only while playing. Maximum and progress are both in milliseconds, as the player
     * reports them.
     */
    private void updateSeekBar(SeekBar seekBar) {
        if (player != null && player.isPlaying()) {
            seekBar.setMax(player.getDuration());
            seekBar.setProgress(player.getCurrentPosition());
            seekBar.invalidate();
        }
    }

    /**
     * Shows the position as mm:ss, or as hh:mm:ss from 3600 seconds. For example, 3725 s
     * is shown as 01:02:05. Nothing changes while the player is not playing.
     */
    private void updateTimeText(TextView timeTextView) {
        if (player != null && player.isPlaying()) {
            int currentPosition = player.getCurrentPosition() / 1000;
            if (currentPosition >= 3600) {
                timeTextView.setText(String.format(Locale.US, "%02d:%02d:%02d", currentPosition / 3600, (currentPosition / 60) % 60, currentPosition % 60));
            } else {
                timeTextView.setText(String.format(Locale.US, "%02d:%02d", (currentPosition / 60) % 60, currentPosition % 60, Locale.US));
            }
            timeTextView.invalidate();
        }
    }

    /**
     * Formats the duration the same way as updateTimeText. A negative duration, which the player
     * reports when the length is unknown, falls back to AdUtils.formatDuration on the playing
     * file.
     */
    void updateDurationText(TextView txtDuration) {
        if (player != null && player.isPlaying()) {
            int duration = player.getDuration() / 1000;
            if (duration >= 3600) {
                txtDuration.setText(String.format(Locale.US, "%02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60));
            } else if (duration < 0) {
                txtDuration.setText(AdUtils.formatDuration(new File(adapter.getPlayingPath())));
            } else {
                txtDuration.setText(String.format(Locale.US, "%02d:%02d", (duration / 60) % 60, duration % 60, Locale.US));
            }

            txtDuration.invalidate();
        }
    }

    /**
     * Updates the seek bar, time texts and pause icon of every visible row, then schedules itself
     * again in 300 ms. The loop ends only when progressUpdater is removed, which happens in
     * stopPlayback, onCompletion, onPause and before each new play.
     */
    private void scheduleProgressUpdates() {
        // Child views are indexed from 0 for the first visible row, so the loop covers exactly the
        // rows on screen.
        int numVisible = getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition() + 1;

        for (int i = 0; i < numVisible; i++) {
            View child = getListView().getChildAt(i);
            if (child != null) {
                SeekBar seekBar = (SeekBar) child.findViewById(R.id.i_playback_progress);
                if (seekBar != null) {
                    updateSeekBar(seekBar);
                }
                TextView timeTextView = (TextView) child.findViewById(R.id.txt_current);
                if (timeTextView != null) {
                    updateTimeText(timeTextView);
                }
                TextView durationTextView = (TextView) child.findViewById(R.id.txt_duration);
                if (durationTextView != null) {
                    updateDurationText(durationTextView);
                }
                ImageView iconView = (ImageView) child.findViewById(R.id.i_playback_button);
                // The icon is changed only for the row in selectedPosition. While paused, it flips
                // visibility on each tick, so it blinks every 300 ms; otherwise it stays visible.
                int childPosition = getListView().getPositionForView(child);

                if (iconView != null && childPosition == getSelectedPosition()) {
                    if (playState == statePaused) {
                        if (iconView.isShown()) {
                            iconView.setVisibility(View.GONE);
                        } else {
                            iconView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    iconView.invalidate();
                }
            }
        }

        // Reposts itself, so the loop keeps running until progressUpdater is removed.
        handler.postDelayed(progressUpdater, 300);
    }

    /**
     * Does nothing when the player is null. reset allows a new source on a player that already
     * played. prepare runs synchronously, and an IOException from opening or preparing reaches the
     * caller, which shows a toast.
     */
    public void playFile(String path) throws IOException {
        if (player != null) {
            player.reset();
            FileInputStream in = new FileInputStream(new File(path));
            player.setDataSource(in.getFD());
            // setDataSource takes its own reference to the descriptor, so the stream can be closed
            // right after.
            in.close();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            player.start();
            playState = statePlaying;
        }
    }

    /**
     * Used by the playing row's listeners. It ends the progress loop, frees the player and redraws
     * every row as idle.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        adapter.setPlayingPath("");
        getListView().invalidateViews();
    }

    /**
     * progress is in milliseconds. An IllegalStateException from a player that is not ready is
     * only printed.
     */
    public void seekTo(int progress) {
        if (player != null) {
            try {
                player.seekTo(progress);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a message to the current RefreshHandler from anywhere. what = 0 refreshes the list.
     * Nothing is sent before any instance has been created.
     */
    public static void sendHandlerMessage(int what) {
        if (refreshHandler != null) {
            refreshHandler.sendMessage(Message.obtain(null, what));
        }
    }

    /**
     * Plays the row at position, or stops it when it is already playing. The error handling is the
     * same as playToggleListener, without a menu to close.
     */
    private void playItem(int position) {
        initPlayer();

        handler.removeCallbacks(progressUpdater);
        try {
            Cursor cur = adapter.getCursor();
            cur.moveToPosition(position);
            String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            if (adapter.getPlayingPath().equals(path)) {
                adapter.setPlayingPath("");
                releasePlayer();
            } else {
                adapter.setPlayingPath(path);
                playFile(path); // play selected
                scheduleProgressUpdates();
            }
        } catch (Exception e) {
            String s = adapter.getPlayingPath();
            adapter.setPlayingPath("");
            if (s.toLowerCase().endsWith(".m4a"))
                Toast.makeText(RingtonesActivity.this, getString(R.string.cm_exception_read_playback), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(RingtonesActivity.this, getString(R.string.cm_exception_unsupported_format), Toast.LENGTH_SHORT).show();
        }

        getListView().invalidateViews();
    }

    /**
     * Finds the selected file's _ID in the external audio table and returns that row's content
     * URI. It returns null when the list is empty. A path with no row makes getLong throw, which
     * openContactChooser swallows.
     */
    private Uri getSelectedUri() {
        Cursor cur = adapter.getCursor();

        if (cur != null && cur.getCount() >= 1) {
            cur.moveToPosition(getSelectedPosition());
            String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] colAudioId = new String[]{MediaStore.Audio.AudioColumns._ID};

            Cursor idCursor = getContentResolver().query(base, colAudioId,
                    MediaStore.MediaColumns.DATA + " LIKE ?",
                    new String[]{path}, null);
            idCursor.moveToFirst();
            long audioId = idCursor.getLong(idCursor.getColumnIndex(colAudioId[0]));
            idCursor.close();
            base = Uri.parse(base.toString() + "/" + audioId);

            return base;
        } else
            return null;
    }

    /**
     * The first banner request uses the as_banner_ad_id unit; fallbacks happen in loadAd.
     */
    private void loadAds() {
        loadAd(getString(R.string.as_banner_ad_id));
    }

    /**
     * Each failure hides the banner and removes it from its parent, then tries the next unit. The
     * first failure loads ma_banner_large_ad_id and the second loads ma_banner_ad_id. A third
     * failure resets the counter and stops. A successful load resets the counter, shows the banner
     * and attaches it to banner_ad_layout.
     */
    private void loadAd(String adUnitID) {
        if (AdsConfig.adsEnabled)
            adView = AdUtils.createBannerAd(getActivityContext(), adUnitID, new AdEventListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (adView != null)
                        adView.setVisibility(View.GONE);

                    if (adFailCount < 2) {
                        if (adView != null && adView.getParent() != null)
                            ((ViewGroup) adView.getParent()).removeView(adView);

                        adFailCount++;

                        if (adFailCount == 1) {
                            loadAd(getString(R.string.ma_banner_large_ad_id));
                        } else if (adFailCount == 2) {
                            loadAd(getString(R.string.ma_banner_ad_id));
                        }
                    } else {
                        adFailCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    adFailCount = 0;

                    if (adView != null)
                        adView.setVisibility(View.VISIBLE);

                    attachAd();
                }
            });
    }

    private void attachAd() {
        LinearLayout linearLayoutBanner = (LinearLayout) findViewById(R.id.banner_ad_layout);
        AdUtils.attachBanner(linearLayoutBanner, adView);
    }

    /**
     * Called when the playing row binds. Seeking happens on touch down and touch up with the bar's
     * progress at that moment, not while dragging.
     */
    public void setupSeekBar(SeekBar seekBar) {
        if (player.isPlaying()) {
            seekBar.setMax(player.getDuration());

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekTo(seekBar.getProgress());
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekTo(seekBar.getProgress());
                }
            });

            updateSeekBar(seekBar);
        }
    }

    /**
     * Closing this interstitial finishes the activity, because it is shown only from
     * onBackPressed. Any setup failure is ignored, which leaves the back button to finish
     * directly.
     */
    private void initInterstitial() {
        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.as_full_ad_id));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdEventListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });

        } catch (Exception ignored) {

        }

    }

    /**
     * Returns true only when a loaded ad was shown, so the caller knows whether to finish itself.
     */
    private boolean showInterstitialIfReady() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }

        return false;
    }

    /**
     * With a loaded interstitial, leaving waits for the ad to close; otherwise the activity
     * finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (!showInterstitialIfReady()) {
            finish();
        }
    }

    /**
     * Returns whether the backup interstitial was loaded and shown; deleteListener uses the answer
     * to decide whether to open the delete confirmation.
     */
    private boolean showBackupAd() {
        if (backupInterstitialAd != null && backupInterstitialAd.isLoaded()) {
            backupInterstitialAd.show();
            return true;
        }

        return false;
    }

    /**
     * Works like openRingtoneEditor, but starts EditSimpleActivity.
     */
    private void openSimpleEditor() {
        Cursor cur = adapter.getCursor();
        cur.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(appContext.getPackageName(), EditSimpleActivity.class.getName());
            startActivityForResult(intent, 1);
        } catch (Exception ignored) {
        }

        returningFromEditor = true;
    }

    /**
     * Offers two editors. Trim opens EditSimpleActivity and merge opens RingtoneEditActivity, and
     * each choice closes the dialog after starting.
     */
    private void showEditorChoice() {
        if (editorChoiceDialog != null && editorChoiceDialog.isShowing())
            editorChoiceDialog.dismiss();

        editorChoiceDialog = new Dialog(appContext, R.style.MyDialogTheme);
        editorChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editorChoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editorChoiceDialog.setContentView(R.layout.differential_ringdroid_dialog);

        TextView tvTrimAudio = (TextView) editorChoiceDialog.findViewById(R.id.trim_audio);
        tvTrimAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSimpleEditor();
                editorChoiceDialog.dismiss();
            }
        });

        TextView tvMergeClips = (TextView) editorChoiceDialog.findViewById(R.id.merge_clips);
        tvMergeClips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRingtoneEditor();
                editorChoiceDialog.dismiss();
            }
        });

        editorChoiceDialog.show();
    }

    /**
     * Devices below Jelly Bean go straight to RingtoneEditActivity; newer ones get the choice
     * dialog.
     */
    private void editRingtone() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            openRingtoneEditor();
        } else {
            showEditorChoice();
        }
    }

    public Context getActivityContext() {
        return this;
    }

    /**
     * Binds the repository cursor to row views. playingPath holds the DATA path of the playing
     * row, and an empty string means nothing is playing.
     */
    class RingtoneCursorAdapter extends CursorAdapterBase {
        private String playingPath;
        private Context hostContext;
        private LayoutInflater inflater;

        public String getPlayingPath() {
            return playingPath;
        }

        public void setPlayingPath(String path) {
            this.playingPath = path;
        }

        public RingtoneCursorAdapter(Context context, Cursor cur, int flags) {
            super(context, cur, flags);
            hostContext = context;
            playingPath = "";
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Only inflates the layout; bindView fills in reused views, so every field that differs
         * between rows is set there.
         */
        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            return inflater.inflate(R.layout.i_playback, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cur) {
            String filename = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

            ImageView typeIcon = (ImageView) view.findViewById(R.id.i_playback_button);
            TextView tvFileName = (TextView) view.findViewById(R.id.tv_filename);
            TextView tvTitleName = (TextView) view.findViewById(R.id.tv_titlename);
            LinearLayout layoutProgress = (LinearLayout) view.findViewById(R.id.progress_play_layout);
            LinearLayout layoutItemList = (LinearLayout) view.findViewById(R.id.item_list);
            TextView txtCurrent = (TextView) view.findViewById(R.id.txt_current);
            TextView txtDuration = (TextView) view.findViewById(R.id.txt_duration);
            ImageView menuButton = (ImageView) view.findViewById(R.id.i_playback_settings);
            ImageView editButton = (ImageView) view.findViewById(R.id.iv_edit);
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.i_playback_progress);
            TextView tvArtist = (TextView) view.findViewById(R.id.tv_artist);
            TextView tvAlbum = (TextView) view.findViewById(R.id.tv_album);

            // Fresh listeners are attached on each bind, because recycled views may have shown
            // another row.
            menuButton.setOnClickListener(new ShowItemMenuListener());
            editButton.setOnClickListener(new EditClickListener());

            tvFileName.setText((new File(filename)).getName());
            tvTitleName.setText(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));

            // Artist and album are shown only when the setting is on, and a missing column is
            // ignored.
            if (AppSettings.showArtistAlbum(hostContext)) {
                try {
                    tvArtist.setText(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    tvAlbum.setText(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                } catch (IllegalArgumentException ignored) {

                }
            }

            // The playing row gets the pause icon, a yellow name and the progress layout, and a
            // click on it stops playback. Other rows get their type icon, a white name and the
            // normal layout, and a click on them plays.
            if (playingPath != null && playingPath.equals(filename)) {
                typeIcon.setImageResource(R.drawable.cm_item_pause);
                tvFileName.setTextColor(Color.parseColor("#FFFF33"));
                layoutProgress.setVisibility(View.VISIBLE);
                layoutItemList.setVisibility(View.GONE);
                updateDurationText(txtDuration);
                setupSeekBar(seekBar);
                typeIcon.setOnClickListener(new ClearPlaybackListener());
                tvFileName.setOnClickListener(new ClearPlaybackListener());
                layoutItemList.setOnClickListener(new ClearPlaybackListener());
            } else {
                updateIcon(typeIcon, cur);
                tvFileName.setTextColor(Color.parseColor("#ffffff"));
                layoutProgress.setVisibility(View.GONE);
                layoutItemList.setVisibility(View.VISIBLE);
                typeIcon.setOnClickListener(new PlayItemListener(view));
                tvFileName.setOnClickListener(new PlayItemListener(view));
                layoutItemList.setOnClickListener(new PlayItemListener(view));
            }
        }

        /**
         * Music and untyped rows share one drawable; the order of the checks matches
         * showTypeDialog.
         */
        private void updateIcon(ImageView typeIcon, Cursor cur) {
            if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                typeIcon.setImageResource(R.drawable.cm_ringtone_icon);
            } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                typeIcon.setImageResource(R.drawable.cm_alarm_icon);
            } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                typeIcon.setImageResource(R.drawable.cm_notification_icon);
            } else if (cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
                typeIcon.setImageResource(R.drawable.bg_list_songs);
            } else {
                typeIcon.setImageResource(R.drawable.bg_list_songs);
            }

            String fileName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

            // Rows whose extension AudioExtensions does not support get a grey background; a reused
            // view of a supported file gets none.
            if (!AudioExtensions.isSupported(fileName)) {
                ((View) typeIcon.getParent()).setBackgroundColor(Color.parseColor("#c1bfbd"));
            } else {
                ((View) typeIcon.getParent()).setBackground(null);
            }
        }

        /**
         * Stops playback of the playing row.
         */
        class ClearPlaybackListener implements View.OnClickListener {
            public void onClick(View v) {
                stopPlayback();
            }
        }

        /**
         * Reads the row from the clicked button and rejects an empty cursor or an invalid position
         * before opening the editor choice.
         */
        class EditClickListener implements View.OnClickListener {
            public void onClick(View v) {
                Cursor cur = adapter.getCursor();
                selectedPosition = getListView().getPositionForView(v);
                if (cur == null || cur.getCount() < 1 || selectedPosition < 0 || cur.getCount() < selectedPosition)
                    return;
                cur.moveToPosition(getSelectedPosition());
                editRingtone();
            }
        }

        class ShowItemMenuListener implements View.OnClickListener {
            public void onClick(View v) {
                showItemMenu(v);
            }
        }

        /**
         * Holds the whole row view captured at bind time, so the icon, the name and the item area
         * all map to the same list position.
         */
        class PlayItemListener implements View.OnClickListener {
            View anchorView;

            PlayItemListener(View anchorView) {
                this.anchorView = anchorView;
            }

            /**
             * Only an empty cursor is rejected here; playItem catches any failure at an invalid
             * position.
             */
            public void onClick(View v) {
                Cursor cur = adapter.getCursor();
                selectedPosition = getListView().getPositionForView(anchorView);
                if (cur == null || cur.getCount() < 1)
                    return;
                playItem(selectedPosition);
            }
        }
    }

    /**
     * doInBackground builds the first cursor off the main thread, and onPostExecute creates the
     * adapter on the main thread.
     */
    class CursorLoadTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * The empty query lists every item whose file exists. Any failure returns null.
         */
        protected Cursor loadCursor(Void... args) {
            try {
                return new AudioQueryCursor(searchRingtones(""), true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void applyCursor(Cursor result) {
            super.onPostExecute(result);

            // On null no adapter is made, so adapter stays null and later updateSearch calls do
            // nothing.
            if (result == null)
                return;
            try {
                adapter = new RingtoneCursorAdapter(RingtonesActivity.this, result, 0);
                setListAdapter(adapter);
                getListView().setItemsCanFocus(true);
                getListView().setOnItemClickListener(new ItemClickListener());
            } catch (SecurityException | IllegalArgumentException ignored) {
            }

            // Shows the empty view for an empty result; it is never hidden here.
            if (adapter.getCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        protected Cursor doInBackground(Void... params) {
            return loadCursor(params);
        }

        protected void onPostExecute(Cursor result) {
            applyCursor(result);
        }
    }

    /**
     * Created in onCreate on the main thread, so messages are handled there. Message 0 reloads the
     * list, and every message is ignored after onDestroy.
     */
    class RefreshHandler extends Handler {

        public RefreshHandler() {
            super();
        }

        @Override
        public void handleMessage(Message m) {
            if (destroyed)
                return;

            switch (m.what) {
                case 0:
                    updateSearch();
                    break;
            }
        }
    }

    /**
     * Tapping a row plays or stops it through playItem, using the tapped position.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            playItem(pos);
        }
    }
}
