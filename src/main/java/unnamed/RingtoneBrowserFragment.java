/*
 * Lists audio files from the external media store whose paths lie under the storage root, and lets
 * the user search, play, edit, share, delete them or mark one as ringtone, alarm or notification.
 * buildSearchCursor builds a LIKE query, queryAudio picks the projection, and the result is
 * wrapped in AudioQueryCursor. LoadCursorTask does the first load and creates the adapter;
 * reloadList swaps its cursor after search edits, later resumes and each change. selectedPosition
 * is set by the menu and row listeners before an action, and the menu actions move the shared
 * adapter cursor to it. Playback state lives in the adapter's playing path and the host's player,
 * and uiHandler polls the visible rows every 300 ms while a file plays.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.th.ringtone.maker.ChooseContactActivity;
import com.th.ringtone.maker.EditSimpleActivity;
import com.th.ringtone.maker.R;
import com.th.ringtone.maker.RingtoneEditActivity;
import com.th.ringtone.maker.viewpager.ControlActivity;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the TextWatcher for the search box and as the click listener for the clear icon and the
 * reset link; row controls use the inner listener classes below.
 */
public class RingtoneBrowserFragment extends BaseFragment implements TextWatcher, OnClickListener {
	/**
	 * Host that owns the media player and the editor launchers; only the one-argument constructor
	 * sets it, and onCreateView treats null as unusable.
	 */
	private ControlActivity activity;
	private ListView listView = null;
	/**
	 * Current item menu; showItemMenu replaces it on each open, and the menu handlers dismiss it
	 * before or after acting.
	 */
	Dialog menuDialog;
	/**
	 * Stays null until LoadCursorTask produces a cursor; reloadList and clearSelection check for
	 * null before using it.
	 */
	private RingtoneCursorAdapter2 adapter = null;
	/**
	 * List position of the row whose menu or control was touched last; the menu actions move the
	 * adapter cursor here before reading columns.
	 */
	private int selectedPosition;
	private ImageView clearButton; 
	private ImageView searchIcon; 
	private Dialog typeDialog = null;
	private Dialog infoDialog = null;
	private TextView headerView;
	private EditText searchBox;
	private TextView emptyMessage;
	/**
	 * Written by the type dialog's radio listener and read by its confirm button when the choice
	 * is applied.
	 */
	private int selectedType = 0;
	private AlertDialog alertDialog = null;
	private View rootView;
	private TextView resetLink;
	/**
	 * Set after an editor activity is launched; the next resume calls sendFeedbackIfNeeded, which
	 * clears it.
	 */
	private boolean needsFeedback = false;
	/**
	 * Storage root used both as a path filter in the query and as a switch: when empty, neither
	 * the first load nor reloadList queries at all.
	 */
	private String storagePath;
	private Dialog optionsDialog;
	/**
	 * Lets the resume that directly follows view creation skip reloadList, since LoadCursorTask is
	 * already loading then.
	 */
	private boolean firstResume = true;
	
	/**
	 * Leaves activity null, so a fragment built this way finishes its host in onCreateView.
	 */
	public RingtoneBrowserFragment() {
		
	}
	
	public RingtoneBrowserFragment(ControlActivity _activity){
		activity = _activity;
		storagePath = AdUtils.getStorageRoot();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a host reference the screen cannot work, so the host is closed with no
		// transition animation and no view is returned.
		if(activity == null){
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);
			return null;
		}
		// The inflated view is cached and reused when the view is created again; it is detached
		// from its old parent first because a view can have only one parent, and the list, adapter
		// and search text survive.
		if (rootView != null) {
	        if (rootView.getParent() != null)
	            ((ViewGroup)rootView.getParent()).removeView(rootView);
	        return rootView;
	    }
		// Only a fresh inflate resets this, so the resume after it does not run a second query.
		firstResume = true;
		rootView = inflater.inflate(R.layout.fragment_listview2,container, false);           
		resetLink = (TextView)rootView.findViewById(R.id.text_reset);
		resetLink.setText(Html.fromHtml("<u>"+getResources().getString(R.string.ringdroid_select)+"</u>"));
		resetLink.setOnClickListener(this);
		listView = (ListView) rootView.findViewById(R.id.sdcard_list);
		clearButton = (ImageView)rootView.findViewById(R.id.clear);
		clearButton.setOnClickListener(this);
		
		searchIcon = (ImageView)rootView.findViewById(R.id.search_icon);
		searchBox = (EditText)rootView.findViewById(R.id.text_phrase);
		if(searchBox != null) {
			searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchBox.addTextChangedListener(this);
		}
		
		headerView = (TextView)rootView.findViewById(R.id.file_word);
		TextView resHeaderView = (TextView)rootView.findViewById(R.id.name_word);
		resHeaderView.setText("(" + getResources().getString(R.string.sort_down_sign)+")");
		
		emptyMessage = (TextView)rootView.findViewById(R.id.empty_view);
		// With no storage root the list keeps no adapter and shows nothing.
		if(!storagePath.isEmpty())
			this.loadMediaList();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();	
		sendFeedbackIfNeeded();
		// Redraws the rows so state cleared in onPause, such as the playing marker, is reflected.
		listView.invalidateViews();
		// After the first resume every later one reloads, so files changed in the editor
		// activities show up.
		if(firstResume){					
			firstResume = false;
		}else {
			reloadList();	
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Playback and its refresh stop when the page leaves the foreground, and the playing marker
		// is cleared.
		uiHandler.removeCallbacks(refreshRunnable);
		activity.stopPlayer();
		clearSelection();
	}
	
	private void loadMediaList(){
		// Only MEDIA_MOUNTED starts the background load; read-only, shared and every other state
		// show the storage message, whose OK button closes the host.
		String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showMessage(getResources().getText(R.string.no_sdcard));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
        	showMessage(getResources().getText(R.string.no_sdcard));
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
        	new LoadCursorTask().execute();
        }else{
        	showMessage(getResources().getText(R.string.no_sdcard)); 
        }
	}
	
	private void sendFeedbackIfNeeded(){
		// Sends only when an editor was launched since the last resume and the settings do not
		// record feedback as already sent; the flag is cleared either way, so each launch gives at
		// most one attempt.
		if(needsFeedback && !AppSettings.isFeedbackSent(getActivity()))
		{
			String title = getResources().getString(R.string.email_title_error) + " " +
                    "ringtonemaker1" + getString(R.string.ringdroid_library);
			FeedbackMailer.send(activity, 1, "support@mail.example", title);
		}
		needsFeedback = false;
	}
	
	// 21: type chooser, 22: file info
	private void showDialog(int id){
		// Case 21 derives the preselected type by checking flags in the order ringtone (3), alarm
		// (1), notification (2), else music (0); a row flagged both ringtone and alarm preselects
		// ringtone.
		switch(id){
			case 21: {
				if(typeDialog != null) typeDialog.dismiss();
	            Cursor c = adapter.getCursor();
	            // An empty or missing cursor shows no dialog.
	            if (c == null || c.getCount() < 1) {
	                return;
	            }
	            c.moveToPosition(this.getSelectedPosition());
	            String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));	            
	            int type = 0;
	            if(c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
	                type = 3;
	            } else if(c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0){
	            	type = 1;
	            } else if(c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0){
	            	type = 2;
	            } else { 
	                @SuppressWarnings("unused")
					int isMusic = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
	            }
	            
	            typeDialog = this.showTypeDialog(name, type);
			} break;
			case 22: {
				if(infoDialog != null) infoDialog.dismiss();
				Cursor c = adapter.getCursor();
	            c.moveToPosition(this.getSelectedPosition());
	            String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
	            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
	            // Takes the text after the last dot, e.g. "/music/song.mp3" gives "mp3"; a path
	            // with no dot gives lastIndexOf -1, so the whole path is used.
	            String extension = path.substring(path.lastIndexOf(".")+1, path.length());
	            String size = "0.00MB";
	            File f = new File(path);
	            if(f.exists()){
	            	// Bytes over 1,048,576, e.g. 3,145,728 bytes gives 3.00 and "3.00 M"; the
	            	// default locale may print a comma, and a missing file keeps the "0.00MB"
	            	// text.
	            	double fileSize = ((double) f.length()) / (1024 * 1024);
	                size = String.format(Locale.getDefault(), "%.2f M", fileSize);
	            }
	            
	            infoDialog = showFileInfo(name, extension, size, path);
			} break;
		}
	}
	
	/**
	 * Launches the contact chooser with request code 2 for the selected row's content URI from
	 * getItemUri; any failure is swallowed, and the result is true in every case.
	 */
	private boolean openContactChooser(@SuppressWarnings("unused") MenuItem item){
    	try {
			Uri uri = getItemUri();			
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);	
			intent.setClassName(activity.getPackageName(), ChooseContactActivity.class.getName());	        
			startActivityForResult(intent, 2);			
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Shows the delete confirmation, labelled with the row's kind. Flags
	 * are checked in the order ringtone, alarm, notification, music; "file" is used when none is
	 * set.
	 */
	private void confirmDelete(){
		Cursor c = adapter.getCursor();
        c.moveToPosition(this.getSelectedPosition());
        CharSequence msg;
        if(0 != c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE))) {
        	msg = getResources().getText(R.string.user_ringtone);
        } else if(0 != c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM))){
            msg = getResources().getText(R.string.alarm);
        } else if(0 != c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION))){
            msg = getResources().getText(R.string.notification);
        } else if(0 != c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC))){
        	msg = getResources().getText(R.string.music);
        } else {
        	msg = getResources().getText(R.string.file);    
        }
        showDeleteConfirm(msg);
	}
	
	/**
	 * Non-cancelable message whose OK button finishes the host activity; used for storage problems
	 * and for rows without a URI column.
	 */
	private void showMessage(CharSequence message){
		new AlertDialog.Builder(activity)
          .setTitle(getResources().getText(R.string.app_name))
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
	 * Passes the file path from DATA, parsed as a Uri, to the full editor through the host's
	 * startActivityForResult with request code 1; needsFeedback is set even when the launch threw.
	 */
	public void editRingtone(){
		Cursor c = adapter.getCursor();
		c.moveToPosition(this.getSelectedPosition());
        try {
        	Intent intent = new Intent(Intent.ACTION_EDIT,
          		   Uri.parse(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
        	intent.setClassName(activity.getPackageName(), RingtoneEditActivity.class.getName());
        	getActivity().startActivityForResult(intent, 1);
		} catch (Exception e) {
		}	      
        needsFeedback = true;
	}
	
	/**
	 * Both projections sort by TITLE_KEY; the full one adds ARTIST and ALBUM, and the settings
	 * flag decides which one is sent.
	 */
	private Cursor queryAudio(String selection, String[] params){		
        if(AppSettings.showArtistAlbum(getActivity())) return activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				PROJECTION_EXTERNAL, selection, params, MediaStore.Audio.Media.TITLE_KEY);
        else return activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				PROJECTION_EXTERNAL_LITE, selection, params, MediaStore.Audio.Media.TITLE_KEY);
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	Cursor buildSearchCursor(String filter) {
		String SEARCH_CONDITIONS = "(";
        String[] audioExtensions  = AudioExtensions.getExtensions();
        ArrayList<String> paramList = new ArrayList<String>();
        for(String extension : audioExtensions) {
        	paramList.add("%." + extension);
        	// The string starts as "(", so a length above 1 means a term is already present and "
        	// OR " is placed only between terms.
        	if (SEARCH_CONDITIONS.length() > 1) {
                SEARCH_CONDITIONS += " OR ";
            }
            SEARCH_CONDITIONS += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
        }
        SEARCH_CONDITIONS = "(" + SEARCH_CONDITIONS + "))"
        		+ " AND " + "(" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
        // Added right after the NOT LIKE placeholder so the parameter order keeps matching the
        // selection.
        paramList.add("%espeak-data/scratch%");
        
        // The root is matched anywhere inside the path, not only as a prefix.
        String SDCARD_CONDITIONS = "%" + storagePath + "%";
        SEARCH_CONDITIONS = "(" + SEARCH_CONDITIONS + " AND (" + MediaStore.Audio.Media.DATA + " LIKE ?)" + ")";
        paramList.add(SDCARD_CONDITIONS);
        
        // A null or empty filter adds no name clause, so every audio file under the root matches.
        if(filter != null && filter.length() > 0){
        	// NFD splits accented letters into base letter plus combining mark, and dropping
        	// non-ASCII keeps the base, e.g. "Café" gives "%Cafe%". The raw and folded patterns
        	// are each tried against display name, title, artist and album, giving eight params in
        	// the order of the eight placeholders.
        	String filterString = "%"+Normalizer.normalize(filter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")+"%";
			String rawFilter = "%"+filter+"%";
            SEARCH_CONDITIONS = "(" + SEARCH_CONDITIONS
            		+ " AND ((" + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?)"
        			+ " OR " + "(" + MediaStore.Audio.Media.TITLE + " LIKE ?)" 
        			+ " OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)" 
        			+ " OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)"
        			+ " OR (" + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?)"
        			+ " OR " + "(" + MediaStore.Audio.Media.TITLE + " LIKE ?)"
        			+ " OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)"
        			+ " OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
			paramList.add(rawFilter);
			paramList.add(rawFilter);
			paramList.add(rawFilter);
			paramList.add(rawFilter);
			paramList.add(filterString);
			paramList.add(filterString);
			paramList.add(filterString);
			paramList.add(filterString);    
        }                 
        // The sized array lets toArray fill it directly, in the same order as the placeholders.
        String[] params = new String[paramList.size()];        
        return this.queryAudio(SEARCH_CONDITIONS, paramList.toArray(params));
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear icon replaces the search icon whenever the box holds any text.
		if(s != null && !s.toString().isEmpty()){
			clearButton.setVisibility(View.VISIBLE);
			searchIcon.setVisibility(View.GONE);
		}else{
			clearButton.setVisibility(View.GONE);
			searchIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		String keyword = searchBox.getText().toString();
		SearchHistory.save(getActivity(), keyword);
		reloadList();
	}
	
	@SuppressWarnings("deprecation")
	public void reloadList(){		
		if(adapter != null && !storagePath.isEmpty())
		{
			try {
				adapter.changeCursor(new AudioQueryCursor(this.buildSearchCursor(searchBox.getText().toString()), true));
			} catch (Exception e) {
				// The reduced-projection retry is the only recovery; a second failure is logged
				// with the "SDCard:" prefix and rethrown, and any other error is logged with
				// "SDCard2:" and rethrown.
				if((e instanceof IllegalArgumentException)) {
					// retry with the reduced projection
					if(getActivity() != null){
						AppSettings.setExtendedQuery(activity, false);
						if(adapter != null)
							try {
								adapter.changeCursor(new AudioQueryCursor(this.buildSearchCursor(searchBox.getText().toString()), true));	
							} catch (Exception exception) {
								String debugMessage = "SDCard:" + exception.getMessage();
								DebugLog.logError(getActivity(), debugMessage);
								throw exception;
							}
					}
				}else{
					String debugMessage = "SDCard2:" + e.getMessage();
					DebugLog.logError(getActivity(), debugMessage);
					throw e;
				}				
			}			
			// The empty message is shown when the list has 4 rows or fewer, e.g. 3 rows shows it
			// and 5 hide it; applyCursor uses the same threshold.
			if(adapter.getCount() > 4){
				emptyMessage.setVisibility(View.GONE);
			}else{
				emptyMessage.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * Runs the first query off the UI thread. A rejected full projection is switched off and the
	 * query tried once more, as in reloadList. A null result, meaning the query threw, leaves the
	 * list without an adapter, so reloadList does nothing until applyCursor has run with a cursor.
	 */
	class LoadCursorTask extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... voids) {
			return queryInBackground(voids);
		}
		
		@Override
	    protected void onPostExecute(Cursor c){
			applyCursor(c);
	    }
		
		/**
		 * Runs on the worker thread with an empty filter; exceptions other than the projection
		 * error are only printed, and null is returned.
		 */
		protected Cursor queryInBackground(Void... voids) {
			Cursor c = null;
			try {
				c = new AudioQueryCursor(buildSearchCursor(""), true);
			} catch (IllegalArgumentException e) {
				AppSettings.setExtendedQuery(activity, false);
				try {
					c = new AudioQueryCursor(buildSearchCursor(""), true);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
		
		/**
		 * Runs on the UI thread after the query; the adapter receives this fragment so its rows
		 * can reach the fragment's methods and listeners. Security and argument errors while
		 * building it leave the list without an adapter.
		 */
		protected void applyCursor(Cursor c){
			super.onPostExecute(c);
			if(c == null) return;		
			try {
				adapter = new RingtoneCursorAdapter2(activity, c, 0, RingtoneBrowserFragment.this);
				// setItemsCanFocus(true) lets focusable controls inside a row take their own
				// clicks while a tap elsewhere still reaches ListItemClickListener.
				listView.setAdapter(adapter);
				listView.setItemsCanFocus(true);
				listView.setOnItemClickListener(new ListItemClickListener());	
				if(adapter.getCount() > 4){
					emptyMessage.setVisibility(View.GONE);
				}else{
					emptyMessage.setVisibility(View.VISIBLE);
				}
			} catch (SecurityException  ex) {
				
			} catch (IllegalArgumentException ex) {
			}			
		}
	}
	
	@Override
	public void onClick(View view) {
		// Clear hides the keyboard and empties the box; setText("") also fires afterTextChanged,
		// which reloads, before the explicit reloadList runs.
		switch(view.getId()){
		case R.id.clear:{
			searchIcon.setVisibility(View.VISIBLE);
			searchBox.setHint(getString(R.string.search_box_hint));
			searchBox.setText("");
			searchBox.clearFocus();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			reloadList();
		}
		break;
		// Reset empties the search and puts the row count in the hint, e.g. 12 rows fill "%1$d"
		// with 12; with no adapter the count shown is 0.
		case R.id.text_reset :{
			if(adapter == null) {
				searchBox.setHint(String.format(activity.getString(R.string.search_hint) + " " 
			                               + activity.getString(R.string.found_words) + " " + 0));
		        return;
			}
			searchBox.setText("");
			reloadList();
			searchBox.setHint(String.format(activity.getString(R.string.search_hint) + " " 
                                             + activity.getString(R.string.found_words) + " " + "%1$d ",adapter.getCount()));
		}
		break;
		default: break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// The dialogs are dismissed so they do not outlive the view's window; rootView is kept for
		// the next onCreateView.
		super.onDestroyView();
		if(typeDialog != null){
			typeDialog.dismiss();
			typeDialog = null;
		}
		
		if(infoDialog != null){
			infoDialog.dismiss();
			infoDialog = null;
		}
		
		if(alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	// type: 0 music, 1 alarm, 2 notification, 3 ringtone
	private void setAudioType(String path, int type){
        ContentValues values = new ContentValues();
        
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
        String[] params = new String[1];
        params[0] = path;
        
        Cursor cursor = this.activity.getContentResolver().query(uri, 
        		null, MediaStore.Audio.Media.DATA + "=?", 
        		params, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            // Column 0 of the full-row query is taken as the row id that is appended to the volume
            // URI below.
            String id = cursor.getString(0); 
            switch (type) {
                case 0:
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
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);  
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);  
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);  
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);                     
                    break;
                case 3:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);  
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);  
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);  
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);                     
                    break;
            }
            
            this.activity.getContentResolver().update(uri, values, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
            // Type 0 builds this URI but sets no default; only alarm, notification and ringtone
            // change a system default.
            Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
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
            if(adapter.getCursor().isFirst())adapter.getCursor().moveToNext();
        }       
        cursor.close();
	}

	/**
	 * The last entry of each projection is a quoted string literal, so every row carries its
	 * volume's content URI as a column; findUriColumn finds it, and getItemUri and
	 * deleteCurrentItem join it with _ID.
	 */
	public static final String[] PROJECTION_INTERNAL = new String[] {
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
	
	public static final String[] PROJECTION_EXTERNAL = new String[] {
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
	 * Same columns as PROJECTION_EXTERNAL minus ARTIST and ALBUM, used when the settings flag for
	 * the fuller query is off.
	 */
	public static final String[] PROJECTION_EXTERNAL_LITE = new String[] {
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
	 * Tries the internal URI and then the external one, each by its bare name and then its quoted
	 * spelling, and returns the first index found, or -1 when no form is present.
	 */
	private int findUriColumn(Cursor c) {
        List<String> uriColumnNames = Arrays.asList(
        MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
        int col = -1;
        for (String name: uriColumnNames) {
            col = c.getColumnIndex(name);
            if (col >= 0)
                return col;
            col = c.getColumnIndex("\"" + name + "\"");
            if (col >= 0)
                return col;
        }
        return -1;
    }

    private Uri getItemUri() {
        Cursor c = adapter.getCursor();
        c.moveToPosition(this.getSelectedPosition());
        int col = findUriColumn(c);
        if (col == -1)
            return null;
        return Uri.parse(c.getString(col) + "/" + c.getString(c.getColumnIndexOrThrow(
            MediaStore.Audio.Media._ID)));
    }

    /**
     * The file is deleted first and then the media row. A file that stays on storage is reported
     * and keeps its row. Without a URI column nothing is touched.
     */
    private void deleteCurrentItem() {
        Cursor c = adapter.getCursor();
        c.moveToPosition(this.getSelectedPosition());
        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        int col = findUriColumn(c);
        if (col == -1) {
			showMessage(getResources().getText(R.string.read_only));
            return;
        }
        
        File file = new File(path);
        // delete() also returns false for a file already gone, so the exists() check lets a
        // missing file go on to lose its media row.
        if (!file.delete() && file.exists()) {
       	 	Toast.makeText(activity, R.string.read_only, Toast.LENGTH_SHORT).show();
       	 	return;
        }

        // A failed row delete is only printed; the list is still redrawn and reloaded.
        try {
        	 Uri _uri = Uri.parse(c.getString(col) + "/" + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
             activity.getContentResolver().delete(_uri, null, null);
        } catch (Exception e) {
        	e.printStackTrace();
        }        
        // The shared cursor is moved off row 0 before the reload; the same step follows the
        // updates in setAudioType and onAssignContactClick.
        if(c.isFirst())c.moveToNext();
        listView.invalidateViews();
        reloadList();
    }
	
	/**
	 * Builds a new menu for the row holding the clicked view and records that row in
	 * selectedPosition. The dialog is created before the position is checked, so an invalid
	 * position returns null without showing it.
	 */
	@SuppressLint("CutPasteId") private Dialog showItemMenu(View view){	
		if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();		
		menuDialog = new Dialog(activity, R.style.transparent_dialog);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menuDialog.setContentView(R.layout.menu_context_record2);
		Cursor c = adapter.getCursor();
		// getPositionForView gives -1 for a view that is not in the list, which the check below
		// rejects.
		selectedPosition = listView.getPositionForView(view);
		if(c == null || c.getCount() < 1 || selectedPosition < 0
				|| c.getCount() < selectedPosition) return null;
		c.moveToPosition(this.getSelectedPosition());
		TextView recordNameView = (TextView)menuDialog.findViewById(R.id.record_name);
		recordNameView.setText(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
		
		LinearLayout buttonRecord  = (LinearLayout)menuDialog.findViewById(R.id.btn_record_select);
        LinearLayout buttonPath = (LinearLayout)menuDialog.findViewById(R.id.btn_path);
        
        LinearLayout buttonEdit  = (LinearLayout)menuDialog.findViewById(R.id.btn_edit_menu);
        LinearLayout buttonType  = (LinearLayout)menuDialog.findViewById(R.id.btn_type_menu);
        
        LinearLayout btnRingtone  = (LinearLayout)menuDialog.findViewById(R.id.btn_ringtone);
        LinearLayout btnNotification = (LinearLayout)menuDialog.findViewById(R.id.btn_notification);
        LinearLayout btnDefault = (LinearLayout)menuDialog.findViewById(R.id.btn_default);
        TextView displayNameView = (TextView)menuDialog.findViewById(R.id.record_display_name);
        displayNameView.setText(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
        TextView recordMenuSDCard = (TextView)menuDialog.findViewById(R.id.record_menu_sdcard);
        // A fixed label built from four storage names; it does not depend on the selected row.
        recordMenuSDCard.setText("(" + getString(R.string.input_storage) + ", " + getString(R.string.export_storage) + ", " + getString(R.string.share_storage) + ", " + getString(R.string.download_storage) + ")");
        RelativeLayout mNewRec  = (RelativeLayout)menuDialog.findViewById(R.id.arrow_new_record);
        
        LinearLayout btnAlarm = (LinearLayout)menuDialog.findViewById(R.id.record_line_7);
        TextView fileInfo = (TextView)menuDialog.findViewById(R.id.text_file_info);
        fileInfo.setText(Html.fromHtml("<u>"+getResources().getString(R.string.file_info)+"</u>"));
        
		buttonRecord.setOnClickListener(onEditClick);
		buttonPath.setOnClickListener(onShareClick);
		// The view names follow the layout ids, which do not match the actions: buttonType asks
		// to delete, mNewRec opens the type chooser, btnDefault sets a ringtone for a contact,
		// and buttonEdit toggles playback.
		buttonType.setOnClickListener(onDeleteClick);
		btnRingtone.setOnClickListener(onSetRingtoneClick);
		btnDefault.setOnClickListener(onAssignContactClick);
		btnNotification.setOnClickListener(onSetNotificationClick);
		mNewRec.setOnClickListener(onChooseTypeClick);
		fileInfo.setOnClickListener(onFileInfoClick);
		buttonEdit.setOnClickListener(onTogglePlayClick);
		btnAlarm.setOnClickListener(onSetAlarmClick);
		menuDialog.show();		
		return menuDialog; 
	}
	
	/**
	 * Read by the menu actions, by showDialog and by the progress loop to mark the selected row.
	 */
	public int getSelectedPosition(){
		return selectedPosition;
	}
	
	/**
	 * Each value is appended to its label string; the extension is shown upper-cased, and OK only
	 * closes the dialog.
	 */
	private Dialog showFileInfo(String name, String extension, String size, String path){
		final Dialog infoDialog = new Dialog(activity, R.style.transparent_dialog);
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		infoDialog.setContentView(R.layout.dialog_info);		
        TextView fName  = (TextView)infoDialog.findViewById(R.id.name);
        TextView fType = (TextView)infoDialog.findViewById(R.id.extension);
        TextView fSize = (TextView)infoDialog.findViewById(R.id.size);
        TextView fPath = (TextView)infoDialog.findViewById(R.id.path);
        
        fName.setText(getResources().getString(R.string.name_info) + name);
        fType.setText(getResources().getString(R.string.type_info) + extension.toUpperCase());
        fSize.setText(getResources().getString(R.string.size_info) + size);
        fPath.setText(getResources().getString(R.string.path_info) + path);
        
        TextView actionYes = (TextView)infoDialog.findViewById(R.id.btn_ok);
		actionYes.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					infoDialog.dismiss();
				}
			});
		infoDialog.show();
		return infoDialog;
	}
	
	/**
	 * The label is the row's kind from confirmDelete. Yes deletes the selected item before closing
	 * this dialog and the menu; No only closes this dialog.
	 */
	private Dialog showDeleteConfirm(CharSequence characterSequence){
		final Dialog deleteDialog = new Dialog(activity, R.style.transparent_dialog);
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		deleteDialog.setContentView(R.layout.dialog_delete);	
		TextView name = (TextView)deleteDialog.findViewById(R.id.record_name);
		name.setText(characterSequence);
		TextView actionYes = (TextView)deleteDialog.findViewById(R.id.btn_yes);
		actionYes.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					deleteCurrentItem();
					deleteDialog.dismiss();
					menuDialog.dismiss();
				}
			});
		TextView actionNo = (TextView)deleteDialog.findViewById(R.id.btn_no);
		actionNo.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					deleteDialog.dismiss();
				}
			});
		
		deleteDialog.show();
		return deleteDialog;
	}
	
	/**
	 * selectedType starts on the preselected type and is updated when the radio selection changes.
	 */
	private Dialog showTypeDialog(String name, int type){
		final Dialog dialog = new Dialog(activity, R.style.transparent_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_file_types);	
		TextView recordName = (TextView)dialog.findViewById(R.id.record_name);
		recordName.setText(name);
		RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.radio_type_group);
		if(type == 1){
			radioGroup.check(R.id.radio_alarn);
		}else if(type == 2){
			radioGroup.check(R.id.radio_notification);
		}else if(type == 3) {
			radioGroup.check(R.id.radio_ringtone);
		}else {
			radioGroup.check(R.id.radio_music);
		}
		selectedType = type;
		
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
		    public void onCheckedChanged(RadioGroup group, int checkedId)
		    {
		        if(checkedId == R.id.radio_music){
		        	selectedType = 0;
		        }else if(checkedId == R.id.radio_alarn){
		        	selectedType = 1;
		        }else if(checkedId == R.id.radio_notification){
		        	selectedType = 2;
		        }else if(checkedId == R.id.radio_ringtone){
		        	selectedType = 3;
		        }  
		    }
		});
		TextView actionYes = (TextView)dialog.findViewById(R.id.btn_yes);
		actionYes.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View view) {
					// Confirm re-reads the selected row's path and applies selectedType. A
					// SecurityException keeps the dialog open and asks for write-settings access;
					// any other error closes it, shows a toast and logs with the "setAudioType:"
					// prefix.
					Cursor c = adapter.getCursor();
			        if (c == null || c.getCount() < 1) {
			            return;
			        }
			        c.moveToPosition(getSelectedPosition());
			        try {
			        	setAudioType(adapter.getCursor().getString(
			                    adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), selectedType);
			            reloadList();
			            dialog.dismiss();
					} catch (SecurityException ex) {
						String message = getString(R.string.pls_help_ringdroid);
        	            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        	            PermissionHelper.requestWriteSettings(getActivity());
					} catch (Exception ex) {
						dialog.dismiss();
						Toast.makeText(activity, R.string.exception_rights_need_permission, Toast.LENGTH_SHORT).show();
						String errorMessage = "setAudioType: " + ex.getMessage();
						DebugLog.logError(activity, errorMessage);
					}
				}
			});
		
		TextView actionNo = (TextView)dialog.findViewById(R.id.btn_no);
		actionNo.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		
		dialog.show();
		return dialog;
	}
	
	/**
	 * Tapping the row that is playing stops it; tapping another starts it and restarts the 300 ms
	 * polling. The player is reset and the old poll removed first so two loops never run.
	 */
	private void selectItem(int position){
		activity.resetPlayer();
		uiHandler.removeCallbacks(refreshRunnable);
        try {
            Cursor c = adapter.getCursor();
            c.moveToPosition(position);
            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            if (adapter.getPlayingPath().equals(path)) {
                adapter.setPlayingPath("");
                activity.stopPlayer();
            } else {
                adapter.setPlayingPath(path);
                activity.playFile(path);
                startProgressUpdates();
            }
        } catch (Exception e) {
            // If playFile throws, the playing path is already the new file's, so the m4a test uses
            // the tapped file, e.g. "clip.M4A" gets the m4a message.
            String playingPath = adapter.getPlayingPath();
            adapter.setPlayingPath("");
            if (playingPath.toLowerCase().endsWith(".m4a")) {
                Toast.makeText(activity,R.string.file_bad_m4a,
                        Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
        }
        listView.invalidateViews();
	}
	
    /**
     * Stops the poll first so a pending tick does not redraw progress after the player stops.
     */
    private void stopPlayback() {
    	uiHandler.removeCallbacks(refreshRunnable);
    	activity.stopPlayer();
        adapter.setPlayingPath("");
        listView.invalidateViews();
    }
    
    /**
     * Null-safe because onPause may run before the adapter or list exists.
     */
    public void clearSelection(){
    	if(adapter != null)
    		adapter.setPlayingPath("");
    	if(listView != null)
    		this.listView.invalidateViews();
    }
	
	/**
	 * Calls startProgressUpdates, which posts this runnable again, forming the refresh loop.
	 */
	private Runnable refreshRunnable = new Runnable() {
        public void run() {
        	startProgressUpdates();
        }
    };
    
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; the refresh loop
     * posts to it.
     */
    private Handler uiHandler = new Handler();

	/**
	 * Progress is the playback position in milliseconds, the same unit bindSeekBar uses for the
	 * maximum; nothing changes while paused or stopped.
	 */
	private void updateSeekBar(SeekBar bar){
		if(activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()){
            bar.setProgress(activity.mediaPlayer.getCurrentPosition());
            bar.invalidate();
        }
	}
	
    private void updateElapsedTime(TextView elapsedText){
    	if(activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()){
    		// Integer division truncates, e.g. 65,999 ms gives 65 s and "01:05".
    		int seconds = activity.mediaPlayer.getCurrentPosition()/1000;
    		String elapsedTime;
    		// Seconds to a clock string, e.g. 3725 gives "01:02:05"; from 3600 the long form.
    		if (seconds >= 3600) {
            	elapsedTime = String.format(
                		Locale.US, "%02d:%02d:%02d", seconds / 3600,
                		seconds / 60 % 60, seconds % 60);
            } else {
    			elapsedTime = String.format(
    					Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60,
    					Locale.US);
            }    		
    		elapsedText.setText(elapsedTime);
    		elapsedText.invalidate();
        }
    	
    }
    
	/**
	 * Same clock format applied to the total length, e.g. 215,400 ms gives 215 s and "03:35";
	 * nothing is written unless the player is playing.
	 */
	public void updateDuration(TextView durationText){
		if(activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()){
			int seconds = activity.mediaPlayer.getDuration()/1000;
			String duration;
			if (seconds >= 3600) {
				duration = String.format(
						Locale.US, "%02d:%02d:%02d", seconds / 3600,
						seconds / 60 % 60, seconds % 60);
	        } else {
	        	duration = String.format(
	        			Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60,
	        			Locale.US);
	        }
			
			durationText.setText(duration);
			durationText.invalidate();
	    }
	}
	
    /**
     * Only the rows currently on screen are updated. The method posts itself again every 300 ms
     * until selectItem, stopPlayback or onPause removes the callback.
     */
    private void startProgressUpdates() {
    	int start = listView.getFirstVisiblePosition();
        // getChildAt counts from the first visible row, so j is the visible count, e.g. first 10
        // and last 16 give 7 children at indices 0 to 6.
        for (int i=0, j=listView.getLastVisiblePosition()-start+1; i<j; i++) {
            View view = listView.getChildAt(i);
            if(view != null){
            	SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar);
            	if(seekBar != null) updateSeekBar(seekBar);
                
                TextView elapsedText = (TextView)view.findViewById(R.id.recorder_elapsed_time);
                if(elapsedText != null) updateElapsedTime(elapsedText);
                
                TextView durationText = (TextView)view.findViewById(R.id.recorder_duration_time);
                if(durationText != null) updateDuration(durationText);
                
                ImageView imageView = (ImageView)view.findViewById(R.id.img_playing);
                
                int listPosition = listView.getPositionForView(view);
                // Only the selected row's marker is touched; while paused it flips each tick, so
                // it blinks every 300 ms, and otherwise it stays visible.
                if(imageView != null && listPosition == this.getSelectedPosition())
                {
                	if(ControlActivity.playerState == ControlActivity.STATE_PAUSED){
                		if(imageView.isShown()){
                			imageView.setVisibility(View.GONE);
                		}else {
                			imageView.setVisibility(View.VISIBLE);
                		}
                	}else{
                		imageView.setVisibility(View.VISIBLE);
                	}
                	imageView.invalidate();
                }
            }                       
        }
        uiHandler.postDelayed(refreshRunnable, 300);
    }
    
    /**
     * Set up only while playing: the maximum becomes the duration in milliseconds and a seek
     * happens both when a drag starts and when it ends; progress changes during the drag are
     * ignored.
     */
    public void bindSeekBar(SeekBar seekBar){
    	if(activity.mediaPlayer.isPlaying())
    	{
    		seekBar.setMax(activity.mediaPlayer.getDuration());
    		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
    			public void onStopTrackingTouch(SeekBar seekBar) {
    				activity.seekTo(seekBar.getProgress());
    			}
    			public void onStartTrackingTouch(SeekBar seekBar) {
    				activity.seekTo(seekBar.getProgress());                    		       		
    			}                 
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                
        		}
        	});
    		updateSeekBar(seekBar);
    	}    	
    }
    
    /**
     * Works like editRingtone but opens the simple editor, with the same request code and the same
     * feedback flag.
     */
    public void openSimpleEditor(){
    	Cursor c = adapter.getCursor();
        c.moveToPosition(this.getSelectedPosition());
        try {
        	Intent intent = new Intent(Intent.ACTION_EDIT,
             		   Uri.parse(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            intent.setClassName(activity.getPackageName(), EditSimpleActivity.class.getName());
            getActivity().startActivityForResult(intent, 1);
		} catch (Exception e) {
			
		}        
        needsFeedback = true;
    }
    
    /**
     * Closes the menu and goes through openEditor, which may ask which editor to use.
     */
    OnClickListener onEditClick = new OnClickListener() {		
  		@Override
  		public void onClick(View view) {
  			menuDialog.dismiss();
  			openEditor();
  		}
  	};
  	
  	/**
  	 * Converts the file to a shareable URI with AdUtils, grants read and write access and sends it
  	 * as "audio/mpeg" whatever the extension; failures are logged with the "ShareSDCard:" prefix.
  	 */
  	OnClickListener onShareClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			menuDialog.dismiss();    	   			
			try {
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(getSelectedPosition());
				String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				File audioFile = new File(filename);
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Uri contentUri = AdUtils.getFileUri(activity, audioFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				shareIntent.setType("audio/mpeg");
				startActivity(Intent.createChooser(shareIntent,
    							getResources().getString(R.string.share_ringtone_tip)));
			} catch (Exception ex) {
				String debugMessage = "ShareSDCard: " + ex.getMessage();
				DebugLog.logError(getActivity(), debugMessage);
			}
		}
	};
  	
  	/**
  	 * The menu is closed before the confirmation; confirmDelete reads the row again at
  	 * selectedPosition.
  	 */
  	OnClickListener onDeleteClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			menuDialog.dismiss();
			confirmDelete();
		}
	};
	
	/**
	 * Marks the row as ringtone and sets it as the default (type 3); the notification and alarm
	 * handlers below do the same with types 2 and 1 and their own toasts. A SecurityException
	 * leaves the menu open and requests write-settings access.
	 */
	OnClickListener onSetRingtoneClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			Cursor c = adapter.getCursor();
	        if (c == null || c.getCount() < 1) {
	            return;
	        }
	        c.moveToPosition(getSelectedPosition());
	        try {
	        	setAudioType(adapter.getCursor().getString(
	                    adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 3);
		        Toast.makeText(activity, R.string.set_ringtone_done,
		                Toast.LENGTH_SHORT).show();
		        reloadList();
		        menuDialog.dismiss();
			}catch (SecurityException ex) {
				String message = getString(R.string.pls_help_ringdroid);
    	        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    	        PermissionHelper.requestWriteSettings(getActivity());
			} catch (Exception ex) {
				menuDialog.dismiss();
				Toast.makeText(activity, R.string.exception_rights_need_permission, Toast.LENGTH_SHORT).show();
				String errorMessage = "setAudioType: " + ex.getMessage();
				DebugLog.logError(activity, errorMessage);
			}
		}
	};
	
	OnClickListener onSetNotificationClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			Cursor c = adapter.getCursor();
	        if (c == null || c.getCount() < 1) {
	            return;
	        }
	        c.moveToPosition(getSelectedPosition());
	        try {
	        	setAudioType(adapter.getCursor().getString(
	                    adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 2);
		        Toast.makeText(activity, R.string.set_notification_done,
		                Toast.LENGTH_SHORT).show();
		        reloadList();
		        menuDialog.dismiss();
			} catch (SecurityException ex) {
				String message = getString(R.string.pls_help_ringdroid);
    	        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    	        PermissionHelper.requestWriteSettings(getActivity());
			} catch (Exception ex) {
				menuDialog.dismiss();
				Toast.makeText(activity, R.string.exception_rights_need_permission, Toast.LENGTH_SHORT).show();
				String errorMessage = "setAudioType: " + ex.getMessage();
				DebugLog.logError(activity, errorMessage);
			}
		}
	};
	
	/**
	 * Needs the contacts permission; without it returns with the menu still open. Otherwise flags
	 * the row as a ringtone without changing the system default, then opens the contact chooser
	 * for the row.
	 */
	OnClickListener onAssignContactClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			if(!PermissionHelper.checkContactPermission(getActivity())) return;
			menuDialog.dismiss();
			Cursor c = adapter.getCursor();
	        if (c == null || c.getCount() < 1) {
	            return;
	        }
	        c.moveToPosition(getSelectedPosition());
	        String musicPath = adapter.getCursor().getString(
                    adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
	        ContentValues values = new ContentValues();
			Uri uriMusic = MediaStore.Audio.Media.getContentUriForPath(musicPath);
			String[] paramMusic = new String[1];
			paramMusic[0] = musicPath;
			Cursor queryMusic = activity.getContentResolver().query(uriMusic, null, MediaStore.Audio.Media.DATA + "=?", 
        					paramMusic, null);
	        if(queryMusic.moveToFirst() && queryMusic.getCount() > 0){
			    	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);  
			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);  
			        values.put(MediaStore.Audio.Media.IS_ALARM, false);                    
			        values.put(MediaStore.Audio.Media.IS_MUSIC, false);  
					String[] paramsMusicChanged = new String[1];
		            paramsMusicChanged[0] = musicPath;
		            activity.getContentResolver().update(uriMusic, values, MediaStore.Audio.Media.DATA + "=?", paramsMusicChanged);
		            if(adapter.getCursor().isFirst())adapter.getCursor().moveToNext();
		        }
	        queryMusic.close();
	        // The chooser opens even when no media row matched the path.
	        openContactChooser(null);
		} 
	};
	
	OnClickListener onChooseTypeClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			menuDialog.dismiss();
			showDialog(21);
		}
	};
	
	OnClickListener onFileInfoClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			menuDialog.dismiss();
			showDialog(22);
		}
	};
	
	/**
	 * Closes the menu, then toggles playback for selectedPosition exactly as selectItem does for a
	 * tapped row.
	 */
	OnClickListener onTogglePlayClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			menuDialog.dismiss();
			activity.resetPlayer();
			uiHandler.removeCallbacks(refreshRunnable);
	        try {
	            Cursor c = adapter.getCursor();
	            c.moveToPosition(getSelectedPosition());
	            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
	            if (adapter.getPlayingPath().equals(path)) {
	                adapter.setPlayingPath("");
	                activity.stopPlayer();
	            } else {
	                adapter.setPlayingPath(path);
	                activity.playFile(path);
	                startProgressUpdates();
	            }
	        } catch (Exception e) {
	            String playingPath = adapter.getPlayingPath();
	            adapter.setPlayingPath("");
	            if (playingPath.toLowerCase().endsWith(".m4a")) {
	                Toast.makeText(activity,R.string.file_bad_m4a,
	                        Toast.LENGTH_SHORT).show();
	            } else
	                Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
	        }
	        listView.invalidateViews();
		}
	};
	
	OnClickListener onSetAlarmClick = new OnClickListener() {		
		@Override
		public void onClick(View view) {
			Cursor c = adapter.getCursor();
	        if (c == null || c.getCount() < 1) {
	            return;
	        }
	        c.moveToPosition(getSelectedPosition());
	        try {
	        	setAudioType(adapter.getCursor().getString(
	                    adapter.getCursor().getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 1);
		        Toast.makeText(activity, R.string.set_default_done,
		                Toast.LENGTH_SHORT).show();
		        reloadList();
		        menuDialog.dismiss();
			}catch (SecurityException ex) {
				String message = getString(R.string.pls_help_ringdroid);
    	        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    	        PermissionHelper.requestWriteSettings(getActivity());
			}catch (Exception ex) {
				menuDialog.dismiss();
				Toast.makeText(activity, R.string.exception_rights_need_permission, Toast.LENGTH_SHORT).show();
				String errorMessage = "setAudioType: " + ex.getMessage();
				DebugLog.logError(activity, errorMessage);
			}
		}
	};
	 
	/**
	 * Uses the tapped position directly and leaves selectedPosition unchanged.
	 */
	class ListItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> view, android.view.View view2, int position, long id) {
			selectItem(position);
		}		
	}
	
	/**
	 * Opens the item menu for the row that contains the clicked view.
	 */
	class MenuClickListener implements OnClickListener {		
		@Override
		public void onClick(View view) {
			showItemMenu(view);
		}		
	}
	
	/**
	 * Records the row of the clicked view and opens the editor choice; an empty cursor or invalid
	 * position does nothing.
	 */
	class SelectClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
	        Cursor c = adapter.getCursor();
	        selectedPosition = listView.getPositionForView(view);
	        if (c == null || c.getCount() < 1 || selectedPosition < 0
	                || c.getCount() < selectedPosition) {
	            return;
	        }
	        c.moveToPosition(getSelectedPosition());
	        openEditor();
		}		
	}
	
	/**
	 * The position comes from the anchor view given at construction, not from the clicked view, so
	 * a control can act for the row it was built with.
	 */
	class RowClickListener implements OnClickListener {
		View anchor;
		RowClickListener(View view){
			this.anchor = view;
		}
		@Override
		public void onClick(View view) {
			Cursor c = adapter.getCursor();
			selectedPosition = listView.getPositionForView(anchor);
			if (c == null || c.getCount() < 1) {
	            return;
	        }
			selectItem(selectedPosition);
		}		
	}
	
	/**
	 * Stops playback from a row control and clears the playing marker on every row.
	 */
	class StopClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			stopPlayback();
		}
	}
	
	/**
	 * Only one options dialog is kept; an open one is dismissed before a new one is built.
	 */
	private void showEditOptionsDialog() {
		// The primary button calls startEditing(false) and the second one startEditing(true), each
		// closing this dialog afterwards.
		if(optionsDialog != null && optionsDialog.isShowing()) optionsDialog.dismiss();		
		optionsDialog = new Dialog(activity, R.style.transparent_dialog);
		optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		optionsDialog.setContentView(R.layout.dialog_choose_storage);
		
		TextView btnPrimary = (TextView)optionsDialog.findViewById(R.id.btn_primary);        
        btnPrimary.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				activity.startEditing(false);
				optionsDialog.dismiss();
			}
		});
		
        TextView btnSD2= (TextView)optionsDialog.findViewById(R.id.btn_sd2);
		btnSD2.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				activity.startEditing(true);
				optionsDialog.dismiss();
			}
		});
		optionsDialog.show();
	}
	
	/**
	 * Below API 16 the full editor is chosen directly with no dialog; otherwise the user picks
	 * between the simple (primary) and the full (second) editor.
	 */
	@SuppressLint("InlinedApi") private void openEditor() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			activity.startEditing(true);
		else
			showEditOptionsDialog();
    }	
}
