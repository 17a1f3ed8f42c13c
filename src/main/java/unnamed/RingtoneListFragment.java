/*
 * Shows the device's audio files from the media store, followed by extra entries kept in
 * RingtoneRepository, as one searchable list with inline playback and a per-row action popup.
 * loadAudioList starts LoadTask, which builds the rows with createCursor and binds them to a
 * RingtoneCursorAdapter. createCursor runs a filtered media-store query and merges it with
 * createHiddenCursor's repository rows. refreshList rebuilds the same cursor after search edits,
 * resumes and type changes. Every popup action reads the row at selectedPosition, so
 * showPopupDialog, EditRequestListener or SelectListener must set that position before any action
 * runs. Playback goes through the host activity's player, and updatePlaybackViews repaints the
 * visible rows every 300 ms through uiHandler until refreshRunnable is removed.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.th.ringtone.maker.ChooseContactActivity;
import com.th.ringtone.maker.EditSimpleActivity;
import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;
import com.th.ringtone.maker.activitys.ScanActivity;
import com.th.ringtone.maker.viewpager.ControlActivity;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RingtoneListFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    /**
     * Projection for the internal audio collection. Its last entry is the content URI wrapped in
     * double quotes, requested as a column so each row can carry the collection URI it came from.
     * getUriColumnIndex looks for that column under both its quoted and its bare name.
     */
    public static final String[] INTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    /**
     * Full projection, used by queryAudio when AppSettings.showArtistAlbum is on. Order matters:
     * createHiddenCursor builds its MatrixCursor on these names and adds each repository row's
     * eleven values in exactly this order, from _ID to DISPLAY_NAME.
     */
    public static final String[] EXTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.Media.DISPLAY_NAME
    };
    /**
     * Same as EXTERNAL_COLUMNS without ARTIST and ALBUM, used by queryAudio when showArtistAlbum
     * is off.
     */
    public static final String[] EXTERNAL_COLUMNS_SHORT = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.Media.DISPLAY_NAME
    };
    /**
     * Row action menu built by showPopupDialog. Each action listener dismisses it, and the delete
     * confirmation dismisses it after deleting.
     */
    Dialog popupDialog;
    private Dialog optionsDialog;
    private EditText searchBox;
    private TextView countView;
    private ImageView clearButton;
    private ImageView searchIcon;
    /**
     * Adapter position of the row the popup and its actions work on. The action listeners only
     * move the cursor to this value, so it must be set from the tapped view first. It can hold -1
     * when the tapped view is not in the list.
     */
    private int selectedPosition;
    private View rootView;
    /**
     * Host that supplies the content resolver, the player and the editing entry points. Only the
     * one-argument constructor sets it. After the no-argument constructor it stays null and
     * onCreateView closes the host instead.
     */
    private ControlActivity activity;
    private ListView listView;
    private TextView scanButton;
    /**
     * Stays null until LoadTask.bindCursor attaches it, and refreshList does nothing while it is
     * null.
     */
    private RingtoneCursorAdapter cursorAdapter = null;
    /**
     * Cleared by the first onResume after a fresh view is built. Later resumes see it false and
     * requery.
     */
    private boolean firstResume = true;
    private Dialog typeDialog = null;
    private Dialog fileInfoDialog = null;
    /**
     * Type code picked in the type dialog, using the same codes as setAudioType: 0 music, 1 alarm,
     * 2 notification, 3 ringtone.
     */
    private int audioType = 0;
    private AlertDialog confirmDialog = null;
    private TextView emptyText;
    /**
     * Closes the popup and then goes through openEditor, which either starts editing directly or
     * first offers a choice.
     */
    View.OnClickListener ringtoneSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupDialog.dismiss();
            openEditor();
        }
    };
    /**
     * Shares the selected row's file through a system chooser.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupDialog.dismiss();
            try {
                // The file comes from the row's DATA path. The MIME type is always audio/mpeg,
                // whatever the extension. A failure is only logged and is not shown to the user.
                Cursor cursor = cursorAdapter.getCursor();
                cursor.moveToPosition(getSelectedPosition());
                File resultFile = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Read and write grants let the receiving app open the URI returned by
                // AdUtils.getFileUri when that URI is a content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, AdUtils.getFileUri(activity, resultFile));
                intent.setType("audio/mpeg");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share)));
            } catch (Exception ex) {
                DebugLog.logError(getActivity(), "ShareList: " + ex.getMessage());
            }
        }
    };
    /**
     * Nothing is deleted here: confirmDelete opens a confirmation, and only its OK button calls
     * deleteSelectedAudio.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupDialog.dismiss();
            confirmDelete();
        }
    };
    /**
     * Applies type 3, which flags the file as a ringtone and makes it the system default ringtone.
     * A SecurityException keeps the popup open, shows a toast and asks for the settings-write
     * permission. Any other failure closes the popup with an error toast and a log entry.
     */
    View.OnClickListener setAsRingtoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor == null) {
                return;
            }
            // An empty list has no row to move to, so the tap is ignored and the popup stays open.
            if (cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioType(cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 3);
                Toast.makeText(activity, R.string.song_set_as_ringtone, Toast.LENGTH_SHORT).show();
                // Requery so that the list reflects the new type flags.
                refreshList();
                popupDialog.dismiss();
            } catch (SecurityException sex) {
                Toast.makeText(getActivity(), getString(R.string.dont_have_permision), Toast.LENGTH_LONG).show();
                PermissionHelper.requestWriteSettings(getActivity());
            }
            catch (Exception ex) {
                popupDialog.dismiss();
                Toast.makeText(activity, R.string.error_cant_set_as_ringtone, Toast.LENGTH_SHORT).show();
                DebugLog.logError(activity, "setAudioType: " + ex.getMessage());
            }
        }
    };
    /**
     * Same flow as the ringtone action, with type code 2, which flags the file as a notification
     * and makes it the default notification sound.
     */
    View.OnClickListener setAsNotificationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioType(cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 2);
                Toast.makeText(activity, R.string.song_set_as_notifications, Toast.LENGTH_SHORT).show();
                refreshList();
                popupDialog.dismiss();
            } catch (SecurityException sex) {
                Toast.makeText(getActivity(), getString(R.string.dont_have_permision), Toast.LENGTH_LONG).show();
                PermissionHelper.requestWriteSettings(getActivity());
            }
            catch (Exception ex) {
                popupDialog.dismiss();
                Toast.makeText(activity, R.string.error_cant_set_as_ringtone, Toast.LENGTH_SHORT).show();
                DebugLog.logError(activity, "setAudioType: " + ex.getMessage());
            }
        }
    };
    /**
     * Returns before closing the popup when contact permission is missing, so the user stays on
     * the menu. Otherwise it flags the file as a ringtone in the media store without touching the
     * system default, and then opens ChooseContactActivity.
     */
    View.OnClickListener assignContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!PermissionHelper.checkContactPermission(getActivity()))
                return;
            popupDialog.dismiss();
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            String path = cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));

            ContentValues values = new ContentValues();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Finds the file by exact DATA path in the media-store collection that matches its
            // location. The flags are written only when this lookup returns a row.
            Cursor c = activity.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
            if (c.moveToFirst() && c.getCount() > 0) {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                activity.getContentResolver().update(uri, values, MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{path});
                if (cursorAdapter.getCursor().isFirst()) {
                    cursorAdapter.getCursor().moveToNext();
                }
            }
            c.close();
            // Runs even when no media-store row matched. The contact screen gets its data URI from
            // getSelectedAudioUri.
            assignToContact(null);
        }
    };
    /**
     * The popup's ringtone-info row opens the type chooser, which is case 21 of showInfoDialog.
     */
    View.OnClickListener chooseTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupDialog.dismiss();
            showInfoDialog(21);
        }
    };
    /**
     * Opens the name, type, size and path summary, which is case 22 of showInfoDialog.
     */
    View.OnClickListener fileInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupDialog.dismiss();
            showInfoDialog(22);
        }
    };
    /**
     * Same steps as togglePlay, but for selectedPosition and after closing the popup. togglePlay
     * explains how a failure picks its message.
     */
    View.OnClickListener togglePlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupDialog.dismiss();
            activity.resetPlayer();
            // The refresh loop is removed before a new one may start, so at most one copy of
            // refreshRunnable is queued.
            uiHandler.removeCallbacks(refreshRunnable);
            try {
                Cursor cursor = cursorAdapter.getCursor();
                cursor.moveToPosition(getSelectedPosition());
                String file = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                if (cursorAdapter.getPlayingPath().equals(file)) {
                    cursorAdapter.setPlayingPath("");
                    activity.stopPlayer();
                } else {
                    cursorAdapter.setPlayingPath(file);
                    activity.playFile(file);
                    updatePlaybackViews();
                }
            } catch (Exception ex) {
                String path = cursorAdapter.getPlayingPath();
                cursorAdapter.setPlayingPath("");
                if (path.toLowerCase().endsWith(".m4a")) {
                    Toast.makeText(activity, getString(R.string.m4a_not_supported), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(activity, getString(R.string.unable_to_play), Toast.LENGTH_SHORT).show();
            }
            listView.invalidateViews();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment. refreshRunnable runs there
     * and touches list views.
     */
    private Handler uiHandler = new Handler();
    /**
     * Each run calls updatePlaybackViews, which posts this runnable again. Removing it from
     * uiHandler is the only way the loop ends.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlaybackViews();
        }
    };
    /**
     * Set when either editor activity is launched. The next onResume reads it through
     * showFeedbackIfNeeded and clears it.
     */
    private boolean returnedFromEditor = false;
    /**
     * Type code 1: flags the file as an alarm and sets it as the default alarm sound. Errors are
     * handled the same way as in the ringtone action.
     */
    View.OnClickListener setAsAlarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() < 1) return;
            cursor.moveToPosition(getSelectedPosition());
            try {
                setAudioType(cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 1);
                Toast.makeText(activity, R.string.song_set_as_alarm, Toast.LENGTH_SHORT).show();
                refreshList();
                popupDialog.dismiss();
            } catch (SecurityException sex) {
                Toast.makeText(getActivity(), getString(R.string.dont_have_permision), Toast.LENGTH_LONG).show();
                PermissionHelper.requestWriteSettings(getActivity());
            }
            catch (Exception ex) {
                popupDialog.dismiss();
                Toast.makeText(activity, R.string.error_cant_set_as_ringtone, Toast.LENGTH_SHORT).show();
                DebugLog.logError(activity, "setAudioType: " + ex.getMessage());
            }
        }
    };

    /**
     * Stores the host, which every query, dialog and player call needs.
     */
    public RingtoneListFragment(ControlActivity act) {
        activity = act;
    }

    /**
     * Leaves activity null, so onCreateView closes the host instead of building the list.
     */
    public RingtoneListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a host set through the constructor nothing can be queried. The host activity is
        // finished with no transition animation, and no view is returned.
        if (activity == null) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            return null;
        }
        // The inflated view is kept when the view is recreated. It is first detached from its old
        // parent, because a view can have only one parent, and the existing list, adapter and
        // listeners are reused without a new load.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // Reset so that the onResume right after this load does not run a second query.
        firstResume = true;

        DebugLog.logEvent(getActivity(), "onCreateViewList");
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.list, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);

        clearButton = (ImageView) rootView.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(this);
        searchIcon = (ImageView) rootView.findViewById(R.id.button_settings);
        searchBox = (EditText) rootView.findViewById(R.id.search_box);
        if (searchBox != null) {
            // Plain text with suggestions off. Every edit then goes through afterTextChanged,
            // which saves the text and requeries.
            searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchBox.addTextChangedListener(this);
        }
        scanButton = (TextView) rootView.findViewById(R.id.textScan);
        scanButton.setOnClickListener(this);
        // Underlined through HTML so it reads as a link. A tap opens ScanActivity through onClick.
        scanButton.setText(Html.fromHtml("<u>" + getResources().getString(R.string.scan_sdcard) + "</u>"));
        TextView noteText = (TextView) rootView.findViewById(R.id.text_note);
        noteText.setText("("+ getResources().getString(R.string.note) +")");

        emptyText = (TextView) rootView.findViewById(R.id.empTv);

        // Only starts the background load. The adapter is attached later in LoadTask.bindCursor,
        // so the list is still empty when onCreateView returns.
        loadAudioList();

        countView = (TextView) rootView.findViewById(R.id.textCount);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logEvent(getActivity(), "onResumeList");
        // Acts only when returning from an editor, that is, when returnedFromEditor is set.
        showFeedbackIfNeeded();
        // Redraws the rows so that a cleared or changed playing marker shows.
        listView.invalidateViews();
        // The first resume follows onCreateView, which already loads the list
        if (firstResume) {
            firstResume = false;
        } else {
            refreshList();
        }
    }

    /**
     * Releases any earlier playback and then loads only when external storage is mounted and
     * writable.
     */
    private void loadAudioList() {
        activity.resetPlayer();
        String status = Environment.getExternalStorageState();
        // Read-only, shared and every other non-mounted state show the same error dialog, and its
        // OK button finishes the host activity.
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorAndFinish(getResources().getText(R.string.sdcard_readonly));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorAndFinish(getResources().getText(R.string.sdcard_readonly));
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            new LoadTask().execute();
        } else {
            showErrorAndFinish(getResources().getText(R.string.sdcard_readonly));
        }
    }

    /**
     * Runs once per return from an editor. If AppSettings says feedback was not yet sent,
     * FeedbackMailer is asked to send it with a subject built from the app name and the mail
     * subject string. The flag is cleared in either case.
     */
    private void showFeedbackIfNeeded() {
        if (returnedFromEditor == true) {
            if (!AppSettings.isFeedbackSent(getActivity())) {
                String email = "feedback@app.example";
                String subject = getResources().getString(R.string.app_name) + " ringtonemaker1" + getString(R.string.mail_subject);
                FeedbackMailer.send(activity, 1, email, subject);
            }
            returnedFromEditor = false;
        }
    }

    /**
     * The MenuItem argument is not read, and the result is always true. Any exception from
     * building or starting the intent is swallowed. ChooseContactActivity is started with request
     * code 2 and the selected row's URI as data.
     */
    private boolean assignToContact(MenuItem item) {

        try {
            Intent assignRingtone = new Intent(Intent.ACTION_EDIT, getSelectedAudioUri());
            assignRingtone.setClassName(activity.getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(assignRingtone, 2);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Picks the label from the first flag set, in the order ringtone, alarm, notification, music,
     * otherwise unknown. For example, a row flagged both alarm and music is labelled alarm. The
     * label becomes the text of the delete confirmation.
     */
    private void confirmDelete() {
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        CharSequence text = getResources().getText(R.string.menu_type_unknown);
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0)
            text = getResources().getText(R.string.menu_type_ringtone);
        else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0)
            text = getResources().getText(R.string.menu_type_alarm);
        else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0)
            text = getResources().getText(R.string.menu_type_notification);
        else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0)
            text = getResources().getText(R.string.menu_type_music);
        showDeleteDialog(text);
    }

    /**
     * The dialog is not cancelable, so back cannot dismiss it. Its only exit is OK, which finishes
     * the host activity.
     */
    private void showErrorAndFinish(CharSequence message) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getText(R.string.sd_status_error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                activity.finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Passes the raw file path, parsed as a URI, to RingtoneEditActivity. The host activity starts
     * it with request code 1, so the result goes to the activity and not to this fragment.
     * returnedFromEditor is set even when the launch throws.
     */
    public void openRingtoneEditor() {
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception ex) {
        }
        returnedFromEditor = true;
    }

    /**
     * Always queries the external audio collection, sorted by TITLE_KEY. The projection is the
     * full or the short one, depending on showArtistAlbum.
     */
    private Cursor queryAudio(String selection, String[] selectionArgs) {
        if (AppSettings.showArtistAlbum(getActivity()))
            return activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
        return activity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS_SHORT,
                selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
    }

    Cursor createCursor(String userQuery) {
        // Repository rows are built first, so they are ready to be appended after the media-store
        // rows.
        Cursor hideCursor = createHiddenCursor(userQuery);
        Cursor cursor;
        try {
            final ArrayList<String> selectionValuesArray = new ArrayList<>();
            // The opening "(" of query and the closing "))" at the end of searchSelection are a
            // pair. Changing one side without the other leaves the parentheses unbalanced.
            String query = "(";
            String filterSelection = "(";
            // One LIKE per extension. For example, the extensions mp3 and wav give ((_DATA LIKE ?)
            // OR (_DATA LIKE ?)) with the arguments %.mp3 and %.wav, so only paths ending in a
            // listed extension match.
            for (String extension : AudioExtensions.getExtensions()) {
                selectionValuesArray.add("%." + extension);
                if (filterSelection.length() > 1)
                    filterSelection += " OR ";
                filterSelection += "(_DATA LIKE ?)";
            }
            filterSelection += ")";
            query += filterSelection + ")";
            // Excludes any path that contains an espeak-data/scratch folder.
            selectionValuesArray.add("%espeak-data/scratch%");
            query += " AND (_DATA NOT LIKE ?)";

            // When AdUtils.getStorageRoot returns a non-empty path, rows whose path contains it
            // anywhere are excluded. Its argument is added before the search arguments, because
            // arguments must follow the order of the ? marks.
            String path = AdUtils.getStorageRoot();
            if (!path.isEmpty()) {
                selectionValuesArray.add("%" + path + "%");
                query = "(" + query + " AND (_DATA NOT LIKE ?))";
            }
            // Search text is matched against display name, title, artist and album. Under NFD, é
            // splits into e plus a combining accent, and dropping non-ASCII then gives Beyonce
            // from Beyoncé. Both %Beyoncé% and %Beyonce% are therefore tried.
            if (userQuery != null && userQuery.length() > 0) {
                String foldedQuery = Normalizer.normalize(userQuery, Normalizer.Form.NFD);
                foldedQuery = foldedQuery.replaceAll("[^\\p{ASCII}]", "");
                String foldedPattern = "%" + foldedQuery + "%";
                String rawPattern = "%" + userQuery + "%";
                final String searchSelection = "((_DISPLAY_NAME LIKE ?) OR (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?) OR "
                        + "(_DISPLAY_NAME LIKE ?) OR (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";

                query = "(" + query + " AND " + searchSelection;
                // The four raw-text arguments fill the first four LIKE marks of searchSelection,
                // and the four accent-stripped ones fill the last four.
                selectionValuesArray.add(rawPattern);
                selectionValuesArray.add(rawPattern);
                selectionValuesArray.add(rawPattern);
                selectionValuesArray.add(rawPattern);
                selectionValuesArray.add(foldedPattern);
                selectionValuesArray.add(foldedPattern);
                selectionValuesArray.add(foldedPattern);
                selectionValuesArray.add(foldedPattern);
            }
            // Argument count is one per extension, one for the scratch exclusion, one for a
            // storage root if present, and eight when there is search text. For example, two
            // extensions, a root and a search give 12, which must equal the number of ? marks.
            cursor = queryAudio(query, selectionValuesArray.toArray(new String[selectionValuesArray.size()]));
        } catch (SecurityException sex) {
            throw sex;
        } catch (Exception ex) {
            DebugLog.logError(getActivity(), "CreateCursor" + ex.getMessage());
            throw ex;
        }
        // Media-store rows come first and repository rows after them. Adapter positions past the
        // query's row count therefore land on repository entries.
        return mergeCursors(cursor, hideCursor);
    }

    /**
     * Concatenates the two cursors. Reads move into hideCursor once originalCursor's rows run out.
     */
    private Cursor mergeCursors(Cursor originalCursor, Cursor hideCursor) {
        return new MergeCursor(new Cursor[]{originalCursor, hideCursor});
    }

    /**
     * The clear button shows only while there is text, and the search icon only while the box is
     * empty.
     */
    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        if (cs == null || cs.toString().isEmpty()) {
            clearButton.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count,
                                  int after) {
    }

    /**
     * Each edit saves the current text to SearchHistory and then runs a full requery on the main
     * thread, so there is one query per keystroke.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        SearchHistory.save(getActivity(), searchBox.getText().toString());
        refreshList();
    }

    public void refreshList() {
        if (cursorAdapter != null) {
            try {
                // changeCursor swaps the new cursor in and closes the old one. If a
                // SecurityException occurs, the previous rows stay in place.
                cursorAdapter.changeCursor(new AudioQueryCursor(createCursor(searchBox.getText().toString()), true));
            } catch (SecurityException sex) {
            } catch (Exception ex) {
                // An IllegalArgumentException turns off the extended-query setting and builds the
                // cursor once more. A failure on that retry is logged and rethrown. Any other
                // exception is logged and rethrown at once.
                if (!(ex instanceof IllegalArgumentException)) {
                    DebugLog.logError(getActivity(), "RefreshList:" + ex.getMessage());
                    throw ex;
                } else {
                    if (getActivity() != null) {
                        AppSettings.setExtendedQuery(getActivity(), false);

                        try {
                            cursorAdapter.changeCursor(new AudioQueryCursor(createCursor(searchBox.getText().toString()), true));
                        } catch (Exception ex2) {
                            DebugLog.logError(getActivity(), "RefreshList:" + ex2.getMessage());
                            throw ex2;
                        }
                    }
                }
            }
            // Same empty-hint rule as bindCursor: the hint is hidden at 5 or more rows and shown
            // at 4 or fewer. For example, 4 rows still show it.
            if (cursorAdapter.getCount() > 4) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the scan link and the clear button are handled. Clearing sets empty text, which fires
     * afterTextChanged, so the unfiltered list reloads.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textScan:
                startActivity(new Intent(activity, ScanActivity.class));
                break;
            case R.id.button_clear:
                searchBox.setText("");
                break;
        }
    }

    /**
     * Dismisses the type, file-info and delete-confirmation dialogs and drops the references, so
     * none of those windows outlives the fragment.
     */
    @Override
    public void onDestroy() {
        if (typeDialog != null) {
            typeDialog.dismiss();
            typeDialog = null;
        }
        if (fileInfoDialog != null) {
            fileInfoDialog.dismiss();
            fileInfoDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Code 21 opens the type chooser and code 22 the file information. Any other code does
     * nothing. Each case first dismisses its own earlier dialog, so at most one of each is open.
     */
    private void showInfoDialog(int dialog) {
        switch (dialog) {
            case 21: {
                if (typeDialog != null)
                    typeDialog.dismiss();
                Cursor cursor = cursorAdapter.getCursor();
                if (cursor == null) {
                    return;
                }
                if (cursor.getCount() < 1) return;
                cursor.moveToPosition(getSelectedPosition());
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                // Same flag order as confirmDelete. A row with no flag set gets 0 and opens with
                // the music option checked.
                int type = 0;
                if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0)
                    type = 3;
                else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0)
                    type = 1;
                else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0)
                    type = 2;
                else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0)
                    type = 0;

                typeDialog = showTypeDialog(title, type);
                break;
            }
            case 22: {
                if (fileInfoDialog != null)
                    fileInfoDialog.dismiss();
                Cursor cursor = cursorAdapter.getCursor();
                cursor.moveToPosition(getSelectedPosition());
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String file = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                // Extension is the text after the last dot. For example, /music/a.b/song.mp3 gives
                // mp3. A path with no dot gives lastIndexOf -1, so the whole path is used.
                String extension = file.substring(file.lastIndexOf(".") + 1, file.length());
                File f = new File(file);
                String size = "0.00MB";
                // Size in binary megabytes to two decimals. For example, 3,145,728 bytes gives
                // 3.00 M. A missing file keeps the 0.00MB text.
                if (f.exists()) {
                    double mb = (double) (f.length()) / (1024 * 1024);
                    size = String.format(Locale.getDefault(), "%.2f M", mb);
                }

                fileInfoDialog = showFileInfoDialog(title, extension, size, file);
                break;
            }
        }
    }

    /**
     * Playback and its 300 ms refresh stop whenever the list leaves the screen, and the row's
     * playing marker is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logEvent(getActivity(), "onPauseList");
        uiHandler.removeCallbacks(refreshRunnable);
        activity.stopPlayer();
        clearPlaying();
    }

    /**
     * Type codes: 0 music, 1 alarm, 2 notification, 3 ringtone. The row is found by exact path,
     * and when no row matches, nothing changes.
     */
    private void setAudioType(String path, int type) {
        ContentValues values = new ContentValues();
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
        Cursor c = activity.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (c.moveToFirst() && c.getCount() > 0) {
            // The first column of the matched row is taken as its id and appended to the
            // collection URI to address the system default.
            String id = c.getString(0);
            // Each case writes all four flags so that exactly one is true. A code outside 0 to 3
            // leaves values empty.
            switch (type) {
                case 0:
                    // music
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                    break;
                case 1:
                    // alarm
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 2:
                    // notification
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case 3:
                    // ringtone
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
            }
            // The update matches rows by path, the same way the lookup did.
            activity.getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
            // Code 0 has no system default, so choosing music only changes the flags. Setting a
            // default can throw a SecurityException, which every caller catches to ask for the
            // settings permission.
            switch (type) {
                case 1:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, newUri);
                    break;
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION, newUri);
                    break;
                case 3:
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, newUri);
                    break;
            }
            if (cursorAdapter.getCursor().isFirst()) {
                cursorAdapter.getCursor().moveToNext();
            }
        }
        c.close();
    }

    /**
     * Tries the internal and then the external URI, each under its bare name and then its
     * double-quoted name, and returns the first index found. It returns -1 when neither is a
     * column. Repository rows use the quoted external name from EXTERNAL_COLUMNS.
     */
    private int getUriColumnIndex(Cursor cursor) {
        int idx = -1;

        String uris[] = new String[]{
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
        };

        for (String uri : uris) {
            idx = cursor.getColumnIndex(uri);

            if (idx >= 0)
                break;

            idx = cursor.getColumnIndex("\"" + uri + "\"");

            if (idx >= 0)
                break;
        }

        return idx;
    }

    private Uri getSelectedAudioUri() {
        int idx;
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());

        idx = getUriColumnIndex(cursor);

        if (idx == -1)
            return null;

        return Uri.parse(cursor.getString(idx) + "/" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
    }

    private void deleteSelectedAudio() {
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());

        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        int idx = getUriColumnIndex(cursor);

        // Without a URI column the delete stops with an error dialog, and that dialog finishes the
        // host activity.
        if (idx == -1) {
            showErrorAndFinish(getResources().getText(R.string.file_deletion_error));
            return;
        }

        // A failed file delete counts only while the file still exists. A file that is already
        // gone still has its media-store row removed.
        if (!(new File(filePath).delete()) && new File(filePath).exists()) {
            Toast.makeText(activity, R.string.file_deletion_error, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The media-store row is removed by exact path. Errors are printed and ignored, since
            // the file itself is gone by now.
            activity.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(filePath), MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor.isFirst()) {
            cursor.moveToNext();
        }

        // Playback is stopped and the marker cleared, because the deleted file may be the one
        // playing.
        activity.stopPlayer();
        cursorAdapter.setPlayingPath("");
        listView.invalidateViews();
        refreshList();
    }

    /**
     * Runs the first query off the main thread. A rejected full projection is switched off and the
     * query tried once more, as in refreshList. Any other error gives null, so no adapter is set and
     * refreshList does nothing until a later successful load.
     */
    class LoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... voids) {
            try {
                return new AudioQueryCursor(createCursor(""), true);
            } catch (IllegalArgumentException ex) {
                AppSettings.setExtendedQuery(activity, false);
                try {
                    return new AudioQueryCursor(createCursor(""), true);
                } catch (Exception ex2) {
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            bindCursor(cursor);
        }

        /**
         * Runs on the main thread. It builds the adapter with this fragment, attaches it, sets the
         * empty hint and makes a row tap toggle playback. A SecurityException or
         * IllegalArgumentException while binding leaves the list without an adapter.
         */
        protected void bindCursor(Cursor cursor) {
            super.onPostExecute(cursor);
            // Null means both query attempts in doInBackground failed.
            if (cursor == null) return;
            try {
                String[] from = new String[]{"artist", "album", MediaStore.Audio.Media.TITLE, "_id", "_id", "_id", "_id", "_id", "_id", "_id", "_id", "_id"};
                if (!AppSettings.showArtistAlbum(activity)) {
                    from = new String[]{MediaStore.Audio.Media.TITLE, "_id", "_id", "_id", "_id", "_id", "_id", "_id", "_id", "_id"};
                }
                cursorAdapter = new RingtoneCursorAdapter(activity, cursor, 0, RingtoneListFragment.this);
                listView.setAdapter(cursorAdapter);
                if (cursorAdapter.getCount() > 4) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
                listView.setItemsCanFocus(true);
                listView.setOnItemClickListener(new ItemClickListener());
            } catch (SecurityException | IllegalArgumentException e) {
            }
        }
    }

    /**
     * The adapter is optional here, because onPause can run before LoadTask has bound one.
     */
    public void clearPlaying() {
        if (cursorAdapter != null)
            cursorAdapter.setPlayingPath("");
        listView.invalidateViews();
    }

    private Dialog showPopupDialog(View v) {
        if (popupDialog != null && popupDialog.isShowing())
            popupDialog.dismiss();
        // A new dialog is built on every call, and any popup still showing is dismissed first.
        popupDialog = new Dialog(activity, R.style.DialogSlideAnim);
        //Tell the popupDialog not to show the title
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Set the background to be translucent
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupDialog.setContentView(R.layout.popup_dialog);

        Cursor cursor = cursorAdapter.getCursor();
        // Stored before validation. getPositionForView gives -1 for a view outside the list, and
        // the checks below then return null without showing the dialog.
        selectedPosition = listView.getPositionForView(v);
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() < 1) return null;
        if (selectedPosition < 0) return null;
        if (cursor.getCount() < selectedPosition) return null;

        cursor.moveToPosition(getSelectedPosition());

        ((TextView) popupDialog.findViewById(R.id.dialogTitle)).setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        LinearLayout s_ringtoneSettings = (LinearLayout) popupDialog.findViewById(R.id.ringtoneSettings);
        LinearLayout s_share = (LinearLayout) popupDialog.findViewById(R.id.share);
        LinearLayout s_showType = (LinearLayout) popupDialog.findViewById(R.id.showType);
        LinearLayout s_setAsRingtone = (LinearLayout) popupDialog.findViewById(R.id.setAsRingtone);
        LinearLayout s_clearType = (LinearLayout) popupDialog.findViewById(R.id.clearType);
        LinearLayout s_setAsNotification = (LinearLayout) popupDialog.findViewById(R.id.setAsNotification);
        RelativeLayout s_ringtoneInfo = (RelativeLayout) popupDialog.findViewById(R.id.ringtoneInfo);

        TextView t_fileName = (TextView) popupDialog.findViewById(R.id.fileName);
        String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
        // Repository rows carry an empty display name, so they fall back to the title.
        t_fileName.setText(name == null || name.isEmpty() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) : name);
        LinearLayout s_togglePlay = (LinearLayout) popupDialog.findViewById(R.id.togglePlay);
        LinearLayout s_setAsAlarm = (LinearLayout) popupDialog.findViewById(R.id.setAsAlarm);

        TextView t_fileInfo = (TextView) popupDialog.findViewById(R.id.fileInfo);
        t_fileInfo.setText(Html.fromHtml("<u>" + getResources().getString(R.string.file_infomation) + "</u>"));
        TextView t_ringtoneSetting = (TextView) popupDialog.findViewById(R.id.textRingtoneSetting);
        t_ringtoneSetting.setText("(" + getString(R.string.edit_audio) + ", " + getString(R.string.remove_audio) + ", " + getString(R.string.extract_audio) + ", " + getString(R.string.combine_audio) + ")");

        // Rows are wired to actions by layout id. The showType row opens the delete confirmation,
        // the clearType row assigns to a contact, the ringtoneInfo row opens the type chooser and
        // the fileInfo text opens the file information.
        s_ringtoneSettings.setOnClickListener(ringtoneSettingsListener);
        s_share.setOnClickListener(shareListener);
        s_showType.setOnClickListener(deleteListener);
        s_setAsRingtone.setOnClickListener(setAsRingtoneListener);
        s_clearType.setOnClickListener(assignContactListener);
        s_setAsNotification.setOnClickListener(setAsNotificationListener);
        s_ringtoneInfo.setOnClickListener(chooseTypeListener);
        t_fileInfo.setOnClickListener(fileInfoListener);
        s_togglePlay.setOnClickListener(togglePlayListener);
        s_setAsAlarm.setOnClickListener(setAsAlarmListener);

        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
        // When the row's path matches a repository entry whose file exists, the rows that change
        // its type or assign it to a contact are hidden: type chooser, ringtone, notification,
        // alarm and contact.
        List<RingtoneItem> listHidden = new ArrayList<>(RingtoneRepository.getInstance(activity).getRingtones());
        for (RingtoneItem e : listHidden) {
            if (e == null) continue;
            if (e.getPath() == null) continue;
            if (!(new File(e.getPath())).exists()) continue;
            if (path.equals(e.getPath())) {
                s_ringtoneInfo.setVisibility(View.GONE);
                s_setAsNotification.setVisibility(View.GONE);
                s_setAsRingtone.setVisibility(View.GONE);
                s_clearType.setVisibility(View.GONE);
                s_setAsAlarm.setVisibility(View.GONE);
            }
        }

        popupDialog.show();
        return popupDialog;
    }

    /**
     * Read by every action handler. It is only as current as the last tap that set
     * selectedPosition.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Each line is a resource label followed by the value. The extension is upper-cased, so mp3
     * shows as MP3. OK only closes the dialog.
     */
    private Dialog showFileInfoDialog(String title, String extension, String size, String pathFile) {
        final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);
        //Tell the dialog not to show the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Set the background to be translucent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.info);

        TextView t_fileName = (TextView) dialog.findViewById(R.id.fileNameInfo);
        TextView t_fileType = (TextView) dialog.findViewById(R.id.fileType);
        TextView t_fileSize = (TextView) dialog.findViewById(R.id.fileSize);
        TextView t_fliePath = (TextView) dialog.findViewById(R.id.filePath);

        t_fileName.setText(getResources().getString(R.string.file_name) + title);
        t_fileType.setText(getResources().getString(R.string.file_type) + extension.toUpperCase());
        t_fileSize.setText(getResources().getString(R.string.file_size) + size);
        t_fliePath.setText(getResources().getString(R.string.file_root) + pathFile);

        TextView button = (TextView) dialog.findViewById(R.id.btOkFileInfo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * OK deletes the selected row and then closes both this dialog and the popup. Cancel closes
     * only this dialog, so the popup stays open.
     */
    private Dialog showDeleteDialog(CharSequence info) {
        final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);
        //Tell the dialog not to show the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Set the background to be translucent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.prompt);

        TextView t_message = (TextView) dialog.findViewById(R.id.dialogTitle);
        t_message.setText(info);

        TextView button = (TextView) dialog.findViewById(R.id.prompt_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedAudio();
                dialog.dismiss();
                popupDialog.dismiss();
            }
        });
        TextView cancel = (TextView) dialog.findViewById(R.id.prompt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Pre-checks the radio button for the current type, which audioType takes. OK applies audioType
     * through setAudioType, and onCheckedChanged changes it.
     */
    private Dialog showTypeDialog(String title, int type) {
        final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);
        //Tell the dialog not to show the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Set the background to be translucent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.select_type);

        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.main_radio_group);
        // The option is checked before the listener is attached, so this first check does not
        // reach onCheckedChanged, and audioType is set directly instead.
        if (type == 1) rg.check(R.id.radio_button_alarm);
        else if (type == 2) rg.check(R.id.radio_button_notification);
        else if (type == 3) rg.check(R.id.radio_button_ringtone);
        else rg.check(R.id.radio_button_music);
        audioType = type;

        RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radio_button_music) audioType = 0;
                else if (i == R.id.radio_button_alarm) audioType = 1;
                else if (i == R.id.radio_button_notification) audioType = 2;
                else if (i == R.id.radio_button_ringtone) audioType = 3;
            }
        };

        rg.setOnCheckedChangeListener(radioListener);

        TextView button = (TextView) dialog.findViewById(R.id.prompt_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Errors are handled the same way as the popup's type actions. A SecurityException
                // leaves this dialog open so the user can try again after granting permission.
                Cursor cursor = cursorAdapter.getCursor();
                if (cursor == null) {
                    return;
                }
                if (cursor.getCount() < 1) return;
                cursor.moveToPosition(getSelectedPosition());
                try {
                    setAudioType(cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), audioType);
                    refreshList();
                    dialog.dismiss();
                } catch (SecurityException sex) {
                    Toast.makeText(getActivity(), getString(R.string.dont_have_permision), Toast.LENGTH_LONG).show();
                    PermissionHelper.requestWriteSettings(getActivity());
                }
                catch (Exception ex) {
                    dialog.dismiss();
                    Toast.makeText(activity, R.string.error_cant_set_as_ringtone, Toast.LENGTH_SHORT).show();
                    DebugLog.logError(activity, "setAudioType: " + ex.getMessage());
                }
            }
        });
        TextView cancel = (TextView) dialog.findViewById(R.id.prompt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Updates only while the player is playing. Progress is the position in milliseconds, which
     * matches the maximum set in setupSeekBar.
     */
    private void updateSeekBar(SeekBar seekBar) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            seekBar.setProgress(activity.mediaPlayer.getCurrentPosition());
            seekBar.invalidate();
        }
    }

    private void updateProgressText(TextView view) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            // Milliseconds to whole seconds. 3725 s gives "01:02:05". Lengths under 3600 s show
            // minutes and seconds only.
            int position = activity.mediaPlayer.getCurrentPosition() / 1000;
            String toggleProgress;
            if (position >= 3600)
                toggleProgress = String.format(Locale.US, "%02d:%02d:%02d", position / 3600, (position / 60) % 60, (position) % 60);
            else
                toggleProgress = String.format(Locale.US, "%02d:%02d", (position / 60) % 60, (position) % 60, Locale.US);
            view.setText(toggleProgress);
            view.invalidate();
        }
    }

    /**
     * Uses the same formatting as the progress text. For example, 185000 ms is 185 s, which shows
     * as 03:05.
     */
    public void updateDurationText(TextView toggleDuration) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            int duration = activity.mediaPlayer.getDuration() / 1000;
            String toggleDurationString;
            if (duration >= 3600)
                toggleDurationString = String.format(Locale.US, "%02d:%02d:%02d", duration / 3600, (duration / 60) % 60, (duration) % 60);
            else if (activity.mediaPlayer.getDuration() < 0) {
                File auFile = new File(cursorAdapter.getPlayingPath());
                toggleDurationString = AdUtils.formatDuration(auFile);
            } else
                toggleDurationString = String.format(Locale.US, "%02d:%02d", (duration / 60) % 60, (duration) % 60, Locale.US);
            toggleDuration.setText(toggleDurationString);
            toggleDuration.invalidate();
        }
    }

    /**
     * Updates the visible rows once and then posts itself again every 300 ms. The loop ends only
     * when refreshRunnable is removed, as in togglePlay, stopPlayback and onPause.
     */
    public void updatePlaybackViews() {
        // getChildAt counts from the first visible child, so index runs from 0 to count - 1. For
        // example, visible rows 10 to 15 give count 6.
        int first = listView.getFirstVisiblePosition(), count = listView.getLastVisiblePosition() - first + 1, index;
        for (index = 0; index < count; ++index) {
            View view = listView.getChildAt(index);
            if (view != null) {
                SeekBar seekBar = (SeekBar) view.findViewById(R.id.toggle_progress);
                if (seekBar != null)
                    updateSeekBar(seekBar);
                TextView toggleProgress = (TextView) view.findViewById(R.id.toggle_progress_text);
                if (toggleProgress != null)
                    updateProgressText(toggleProgress);
                TextView toggleDuration = (TextView) view.findViewById(R.id.toggle_duration);
                if (toggleDuration != null)
                    updateDurationText(toggleDuration);
                ImageView progressInterface = (ImageView) view.findViewById(R.id.progress_seek_interface);
                // Only the selected row's marker is changed. While paused it flips on each 300 ms
                // tick, so it blinks on a 600 ms cycle. Otherwise it is forced visible.
                int listPosition = listView.getPositionForView(view);
                if (progressInterface != null && listPosition == getSelectedPosition()) {
                    if (ControlActivity.playerState == ControlActivity.STATE_PAUSED) {
                        if (progressInterface.isShown())
                            progressInterface.setVisibility(View.GONE);
                        else
                            progressInterface.setVisibility(View.VISIBLE);
                    } else {
                        progressInterface.setVisibility(View.VISIBLE);
                    }
                    progressInterface.invalidate();
                }
            }
        }
        // Posted again unconditionally, even when nothing is playing.
        uiHandler.postDelayed(refreshRunnable, 300);
    }

    /**
     * Builds rows from repository entries whose upper-cased, accent-stripped title, artist or
     * album contains the search text. For example, café folds to CAFE and matches the title Café
     * del Mar, folded to CAFE DEL MAR. Empty text matches every entry whose file exists.
     */
    Cursor createHiddenCursor(String userQuery) {
        try {
            if (userQuery == null) {
                userQuery = "";
            } else if (userQuery.length() > 0) {
                try {
                    userQuery = Normalizer.normalize(userQuery, Normalizer.Form.NFD);
                    userQuery = userQuery.replaceAll("[^\\p{ASCII}]", "");
                } catch (java.util.regex.PatternSyntaxException ex) {
                    ex.printStackTrace();
                }
            }

            MatrixCursor c = new MatrixCursor(EXTERNAL_COLUMNS);
            // Hands the cursor to the activity's managed-cursor lifecycle.
            activity.startManagingCursor(c);
            List<RingtoneItem> listHidden = new ArrayList<>(RingtoneRepository.getInstance(activity).getRingtones());
            for (RingtoneItem e : listHidden) {
                // Entries whose file no longer exists are skipped.
                if (e == null || !(new File(e.getPath())).exists()) continue;
                String title = e.getTitle().toUpperCase();
                String artist = e.getArtist().toUpperCase();
                String album = e.getAlbum().toUpperCase();
                try {
                    title = Normalizer.normalize(title, Normalizer.Form.NFD);
                    title = title.replaceAll("[^\\p{ASCII}]", "");
                    artist = Normalizer.normalize(artist, Normalizer.Form.NFD);
                    artist = artist.replaceAll("[^\\p{ASCII}]", "");
                    album = Normalizer.normalize(album, Normalizer.Form.NFD);
                    album = album.replaceAll("[^\\p{ASCII}]", "");
                } catch (java.util.regex.PatternSyntaxException ex) {
                    ex.printStackTrace();
                }

                if (title.contains(userQuery.toUpperCase()) || artist.contains(userQuery.toUpperCase()) || album.contains(userQuery.toUpperCase()) || userQuery.isEmpty()) {
                    // The _ID value is the entry's index in the repository list, and DISPLAY_NAME
                    // is left empty. The values follow the order of EXTERNAL_COLUMNS.
                    c.addRow(new Object[]{
                            RingtoneRepository.getInstance(activity).getRingtones().indexOf(e),
                            e.getPath(),
                            e.getTitle(),
                            e.getArtist(),
                            e.getAlbum(),
                            e.getIsRingtone(),
                            e.getIsAlarm(),
                            e.getIsNotification(),
                            e.getIsMusic(),
                            e.getSourceUri(),
                            ""
                    });
                }
            }
            return c;
        } catch (Exception ex) {
            DebugLog.logError(getActivity(), "CreateCursorHide" + ex.getMessage());
            throw ex;
        }
    }

    private void togglePlay(int position) {
        // The player is reset and the refresh loop removed before deciding what to do, so a switch
        // never leaves two loops or two sources.
        activity.resetPlayer();
        uiHandler.removeCallbacks(refreshRunnable);
        try {
            Cursor cursor = cursorAdapter.getCursor();
            cursor.moveToPosition(position);
            String file = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
            // Tapping the row that is playing stops it. Any other row switches playback to its
            // file and starts the refresh loop.
            if (cursorAdapter.getPlayingPath().equals(file)) {
                cursorAdapter.setPlayingPath("");
                activity.stopPlayer();
            } else {
                cursorAdapter.setPlayingPath(file);
                activity.playFile(file);
                updatePlaybackViews();
            }
        } catch (Exception ex) {
            String path = cursorAdapter.getPlayingPath();
            cursorAdapter.setPlayingPath("");
            if (path.toLowerCase().endsWith(".m4a")) {
                Toast.makeText(activity, getString(R.string.m4a_not_supported), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(activity, getString(R.string.unable_to_play), Toast.LENGTH_SHORT).show();
        }
        listView.invalidateViews();
    }

    /**
     * Ends the refresh loop, stops the player, clears the marker and redraws the rows.
     */
    private void stopPlayback() {
        uiHandler.removeCallbacks(refreshRunnable);
        activity.stopPlayer();
        cursorAdapter.setPlayingPath("");
        listView.invalidateViews();
    }

    /**
     * Acts only while playing. The maximum is the duration in milliseconds. A seek is sent when a
     * drag starts and again when it ends, so the drag's intermediate values are not applied.
     */
    public void setupSeekBar(SeekBar toggleProgress) {
        if (activity.mediaPlayer.isPlaying()) {
            toggleProgress.setMax(activity.mediaPlayer.getDuration());
            toggleProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    activity.seekTo(seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    activity.seekTo(seekBar.getProgress());
                }
            });
            updateSeekBar(toggleProgress);
        }
    }

    /**
     * Same as openRingtoneEditor, but it starts EditSimpleActivity.
     */
    public void openSimpleEditor() {
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(getSelectedPosition());
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
        } catch (Exception ex) {
        }
        returnedFromEditor = true;
    }

    /**
     * Both buttons close the dialog after calling activity.startEditing: the mp3 button passes
     * false and the default button passes true.
     */
    private void showEditOptionsDialog() {
        if (optionsDialog != null && optionsDialog.isShowing())
            optionsDialog.dismiss();
        optionsDialog = new Dialog(activity, R.style.DialogSlideAnim);
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        optionsDialog.setContentView(R.layout.ringtone_edit_dialog);

        TextView btmp3 = (TextView) optionsDialog.findViewById(R.id.btn_mp3);
        TextView btdefault = (TextView) optionsDialog.findViewById(R.id.btn_default);

        TextView.OnClickListener editMp3Listener = new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startEditing(false);
                optionsDialog.dismiss();
            }
        };

        btmp3.setOnClickListener(editMp3Listener);

        TextView.OnClickListener editDefaultListener = new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startEditing(true);
                optionsDialog.dismiss();
            }
        };

        btdefault.setOnClickListener(editDefaultListener);

        optionsDialog.show();
    }
    /**
     * Below API level 16 the choice dialog is skipped and editing starts as if the default option
     * were chosen.
     */
    private void openEditor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.startEditing(true);
        } else {
            showEditOptionsDialog();
        }
    }

    /**
     * Stops playback for any clicked view.
     */
    class StopPlaybackListener implements View.OnClickListener {
        @Override
        public void onClick(View w) {
            stopPlayback();
        }
    }

    /**
     * Runs the same checks as showPopupDialog on the clicked view's row, then opens the editor
     * choice for that row.
     */
    class EditRequestListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Cursor cursor = cursorAdapter.getCursor();
            selectedPosition = listView.getPositionForView(v);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() < 1) return;
            if (selectedPosition < 0) return;
            if (cursor.getCount() < selectedPosition) return;
            cursor.moveToPosition(getSelectedPosition());
            openEditor();
        }
    }

    /**
     * The position comes from the anchor view given at construction, not from the clicked view.
     * The click toggles playback of that row and records it as selected.
     */
    class SelectListener implements View.OnClickListener {
        View anchorView;

        SelectListener(View view) {
            anchorView = view;
        }

        @Override
        public void onClick(View v) {
            Cursor cursor = cursorAdapter.getCursor();
            selectedPosition = listView.getPositionForView(anchorView);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() < 1) return;
            togglePlay(selectedPosition);
        }
    }

    /**
     * Opens the row action popup for the row that holds the clicked view.
     */
    class ShowDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showPopupDialog(v);
        }
    }

    /**
     * Set by bindCursor. A row tap toggles playback by adapter position and leaves
     * selectedPosition unchanged.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            togglePlay(position);
        }
    }
}
