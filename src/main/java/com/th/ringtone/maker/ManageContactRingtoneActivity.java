/*
 * Lists the device's contacts with each contact's custom ringtone and lets the user change it
 * through the system ringtone picker. A background task queries the contacts provider, wraps the
 * result in FilteredContactCursor to hide rows with blank names, and installs
 * ContactCursorAdapter. Until that task finishes, contactAdapter is null, and search, resume and
 * destroy all skip it. Typing in the search box or returning to the screen re-queries with the
 * current text and swaps the adapter's cursor. A row click records selectedPosition and opens the
 * picker with request code 1; onActivityResult then writes the picked URI back to that row of the
 * current cursor. A banner ad loads alongside and retries up to two alternate unit ids.
 */
package com.th.ringtone.maker;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import unnamed.AdEventListener;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.BaseCursorAdapter;
import unnamed.InterstitialAd;

/**
 * Acts as its own TextWatcher for the search field and as the click listener for the close, search
 * and clear buttons, which onClick tells apart by view id.
 */
public class ManageContactRingtoneActivity extends ListActivity implements
		TextWatcher, View.OnClickListener {
 

	private Context activityContext;
	private BaseCursorAdapter contactAdapter;
	private ImageView backButton;
	private AdView adView;// ad admob
	/**
	 * Counts consecutive banner load failures. It stays between 0 and 2 and decides which fallback
	 * unit id loadAd tries next.
	 */
	private int adFailureCount = 0;
	private TextView emptyText;

    private ImageView searchToggleButton;
    private ImageView clearSearchButton;
    private LinearLayout searchBar;
    private EditText searchInput;
    /**
     * Holds the position in the filtered cursor, not the provider's row order.
     * pickRingtoneForSelected and saveRingtoneForContact both move the adapter's current cursor to
     * this position before reading from it.
     */
    private int selectedPosition = 0; // Position of the clicked contact in the adapter

    @Override
    @SuppressLint("CutPasteId")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // requestWindowFeature has to run before setContentView adds content, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activityContext = this;
        setContentView(R.layout.settings_contact_layout);
                
        backButton=(ImageView)findViewById(R.id.close_button);
        backButton.setOnClickListener(this);
               
        
        searchToggleButton = (ImageView) findViewById(R.id.magnifier_button);
        searchToggleButton.setOnClickListener(this);  
        clearSearchButton = (ImageView)findViewById(R.id.wipe_button);
        clearSearchButton.setOnClickListener(this);
        searchBar = (LinearLayout)findViewById(R.id.searchbar);
        searchInput = (EditText)findViewById(R.id.search_field);

        if (searchInput != null) {        	
        	// The null check allows for a layout without the search field. The TextWatcher
        	// callbacks below drive both the clear button and the re-query.
        	searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            searchInput.addTextChangedListener(this);
        }
        emptyText = (TextView)findViewById(R.id.empty_text);
        emptyText.setText(R.string.no_matches);
        
        // Load Contact
        new LoadContactsTask().execute();
        
        // Show ad
        if (AdsConfig.adsEnabled) {

            // Ad setup errors are swallowed, so the contact list still works without a banner.
            try {
                loadAdIfEnabled();
            } catch (Exception ignore) {
            }
        }
                
    }//end create
	@Override
	protected void onPause() {
		// The ad pauses before super.onPause and resumes after super.onResume.
		if (adView != null) {adView.pause();	}
		super.onPause();
	}

    @Override
	protected void onResume() {
        super.onResume();
		
		if (adView != null) {adView.resume();}
				
		// Re-queries so that a ringtone just saved, or changed elsewhere, shows on return. Before
		// the load task has set contactAdapter, this call does nothing.
		refreshContacts();
		
		// invalidateViews forces the visible rows to rebind, so their ringtone titles are read
		// again.
		getListView().invalidateViews();
		
		
	} // end resume
	
	@Override
    protected void onDestroy() {
        // Destroy adView
		
		if (adView != null) {
			adView.destroy();
		}
		// changeCursor closes the cursor it replaces.
		if (contactAdapter != null) {
			contactAdapter.changeCursor(null);
		}
		        
        super.onDestroy();        
    } // end destroy


	
	
	/**
	 * Checks if is supports contact uri.
	 *
	 * @return true, if is supports contact uri
	 */
	private boolean supportsContactUri() {
		// True on API level 5 (ECLAIR) and above.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR);
	} //end check contact uri

	/**
	 * Gives the base URI for both the query and the update. saveRingtoneForContact appends a
	 * contact's _ID to it to address a single row.
	 */
	private Uri contactsUri() {
		if (supportsContactUri()) {
			return Uri
			.parse("content://com.android.contacts/contacts");
		} else {
			return ContactsContract.Contacts.CONTENT_URI;
		}
	} //and contact uri	

    /**
     * Writes CUSTOM_RINGTONE for the row at selectedPosition in the adapter's current cursor. Any
     * failure, including a null ringtoneUri, is printed and shown to the user; the contact stays
     * unchanged and false is returned.
     */
    private boolean saveRingtoneForContact(Uri ringtoneUri) {
        try {
            Cursor c = contactAdapter.getCursor();
            c.moveToPosition(selectedPosition);
            Uri contactUri = Uri.withAppendedPath(contactsUri(), c.getString(c
                    .getColumnIndexOrThrow(Contacts._ID)));
            ContentValues values = new ContentValues();
            values.put(Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
            getContentResolver().update(contactUri, values, null, null);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            Toast.makeText(this, R.string.error_cant_set_as_ringtone, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private Cursor queryContacts(String filter) {
        String selection = null;
        String[] selectionArgs = null;
        // A null or empty filter leaves the selection null, which selects every contact. For the
        // filter "an", the argument becomes "%an%", which matches names such as "Dan" or "Joanna".
        // The text is bound as an argument, not spliced into the SQL.
        if (filter != null && filter.length() > 0) {
            selection = "(DISPLAY_NAME LIKE ?)";
            selectionArgs = new String[] { "%" + filter + "%" };
        }

        // Sorts starred contacts first, then the most often and most recently contacted, with the
        // display name as the last tie-breaker. The adapter, the wrapper and the save path all
        // read _ID, CUSTOM_RINGTONE and DISPLAY_NAME from this projection.
        return getContentResolver().query(contactsUri(), new String[] {
                Contacts._ID, Contacts.CUSTOM_RINGTONE,
                Contacts.DISPLAY_NAME, Contacts.LAST_TIME_CONTACTED, Contacts.STARRED, Contacts.TIMES_CONTACTED },
                selection, selectionArgs,
                "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

        // Shows the clear button only while the field has text, so emptying the field by any means
        // also hides the button.
        if(s.length()>0)
        {
            clearSearchButton.setVisibility(View.VISIBLE);
        }
        else
        {
            clearSearchButton.setVisibility(View.GONE);
        }

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {}

    @Override
	public void afterTextChanged(final Editable s) {
		if (contactAdapter != null) {
			// The new cursor is wrapped as the first load's is. Before the background load sets
			// contactAdapter, typing does nothing.
			contactAdapter.changeCursor(new FilteredContactCursor(queryContacts(searchInput.getText().toString()), true));
		}
	}

    
    private void launchRingtonePicker(Uri ringtoneUri) {
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The picker offers a Default entry but no Silent entry. EXISTING_URI preselects the
        // contact's current choice.
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        
        // onActivityResult matches request code 1 in its case 1.
        startActivityForResult(i, 1);
    }
    
    private void pickRingtoneForSelected() {
        try
        {
            Cursor c = contactAdapter.getCursor();
            c.moveToPosition(selectedPosition);
            String rt = c
                    .getString(c
                            .getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE));
            // Falls back to the system default ringtone URI when the contact has no
            // CUSTOM_RINGTONE, so the picker still opens with a preselection.
            Uri ringtone = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (rt != null) {
                ringtone = Uri.parse(rt);
            }

            launchRingtonePicker(ringtone);
        }
        catch (Throwable t)
        {
            // Any failure, such as a cursor error or no activity handling the picker intent, ends
            // in the same toast, and no picker opens.
            Toast.makeText(this, R.string.error_cant_set_as_ringtone, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a result other than RESULT_OK and leaves the contact
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

            case 1:
                Uri ringtoneUri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                
                // The broadcast is sent only when the update went through.
                if (saveRingtoneForContact(ringtoneUri)) {
                    sendBroadcast(new Intent("com.android.phone.UPDATE_CALLER_INFO_CACHE"));
                }
                break;

            }
        }
    }
    
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.magnifier_button: {
                // isShown is true only while the field and all its ancestors are visible, so it
                // follows the search bar's visibility.
                if (searchInput.isShown()) {
                    searchBar.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                              Context.INPUT_METHOD_SERVICE);

                    // Hides the keyboard using the field's window token when the bar closes.
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    
                } else {
                    searchBar.setVisibility(View.VISIBLE);
                    // Focus is requested first so the keyboard toggled next attaches to the search
                    // field.
                    searchInput.requestFocus();
                    InputMethodManager inputMethodManager=(InputMethodManager)
                      searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            }
            case R.id.close_button: {
                finish();
                break;
            }
            case R.id.wipe_button: {
                // Clearing the text fires afterTextChanged, which reloads the full list, and
                // onTextChanged, which hides this button.
                searchInput.setText("");
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Reload contacts from provider
     */
    private void refreshContacts() {
       	// Does the same re-query as afterTextChanged. Because it reuses the current search text, a
       	// resume keeps the active filter.
       	if (contactAdapter != null) {
    		contactAdapter.changeCursor(new FilteredContactCursor(queryContacts(searchInput.getText().toString()), true));
    	}
    }

    /**
     * Row adapter that shows each contact's name and the title of its custom ringtone. newView
     * always inflates ringcontact_item.
     */
    class ContactCursorAdapter extends BaseCursorAdapter {
        private LayoutInflater inflater;
        // Constructor
        public ContactCursorAdapter(Context context, int layout, Cursor cursor, String [] from, int [] to, int flags) {
            super(context, layout, cursor, from, to, flags);
            inflater = LayoutInflater.from(context);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.ringcontact_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // super.bindView runs first, so the texts set below have the final say over these two
            // views.
            super.bindView(view, context, cursor);
            TextView name = view.findViewById(R.id.recipient);
            TextView rt = view.findViewById(R.id.sub_name);
            
            String contact = cursor.getString(cursor
                    .getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
            
            
            String uriString = cursor.getString(cursor
                    .getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE));

            // A null or empty column, or a URI that RingtoneManager cannot turn into a Ringtone,
            // shows the unknown-ringtone label.
            if (uriString == null || uriString.isEmpty()) {
                rt.setText(getString(R.string.unknown_ringtone));
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(ManageContactRingtoneActivity.this,
                        Uri.parse(uriString));
                if (ringtone == null) {
                    rt.setText(getString(R.string.unknown_ringtone));
                } else {
                    rt.setText(ringtone.getTitle(ManageContactRingtoneActivity.this));
                }
            }
            name.setText(contact);
        }
    }

    /**
     * Cursor wrapper that can hide rows whose display name is blank.
     *
     */
    class FilteredContactCursor extends CursorWrapper {
        
        /** The visible count. */
        private int visibleCount = 0;
        
        /** The visible rows. */
        private int[] visibleRows;

        /** The current pos. */
        private int currentPos = 0;

        /**
         * Instantiates a new filtered contact cursor.
         *
         * @param cursor the cursor
         * @param skipBlankNames the skip blank names
         */
        public FilteredContactCursor(Cursor cursor, boolean skipBlankNames) {
            super(cursor);

            // With a null cursor, visibleCount stays 0 and visibleRows stays null. getCount is
            // then 0 and every moveToPosition returns false.
            if (cursor == null) return;

            // Scans each underlying row once and packs the index of every row with a non-empty
            // DISPLAY_NAME at the front of visibleRows. Example: names "Ann", null, "", "Bob" give
            // visibleRows {0, 3, 0, 0} and visibleCount 2, so visible position 1 reads underlying
            // row 3.
            if (skipBlankNames) {
                visibleCount = super.getCount();
                visibleRows = new int[visibleCount];

                for (int i = 0; i < visibleCount; i++) {
                    // Calls super.moveToPosition because this class's override would map every
                    // position through the still-unfilled visibleRows.
                    super.moveToPosition(i);

                    if (!isBlankName(getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)))) {
                        visibleRows[currentPos++] = i;
                    }
                }
                // currentPos served as the write index during the scan. Its final value is the
                // number of kept rows, and it is then reset to mean visible position 0.
                visibleCount = currentPos;
                currentPos = 0;
                // Rewinds the wrapped cursor. Positions exposed by this wrapper start again at 0.
                super.moveToFirst();
            } else {
                // Without skipping, the mapping is the identity, so every row stays visible.
                visibleCount = super.getCount();
                visibleRows = new int[visibleCount];
                
                for (int i = 0; i < visibleCount; i++) {
                    visibleRows[i] = i;
                }
            }
        } //end filtered contact cursor

        /**
         * Checks if is blank name.
         *
         * @param name the name
         * @return true, if is blank name
         */
        public boolean isBlankName(String name) {
            if (name == null) return true;            
            return name.isEmpty();
        } //end 

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#move(int)
         */
        @Override
        public boolean move(final int offset) {
            // move, moveToNext and moveToPrevious count in visible positions from currentPos and
            // all go through moveToPosition, so they step over hidden rows.
            return this.moveToPosition(this.currentPos + offset);
        } //end move

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#moveToNext()
         */
        @Override
        public boolean moveToNext() {
            return this.moveToPosition(this.currentPos + 1);
        } // end next

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#moveToPrevious()
         */
        @Override
        public boolean moveToPrevious() {
            return this.moveToPosition(this.currentPos - 1);
        } //end previous

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#moveToFirst()
         */
        @Override
        public boolean moveToFirst() {
            return this.moveToPosition(0);
        } //end moveto first

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#moveToLast()
         */
        @Override
        public boolean moveToLast() {
            // On an empty result, visibleCount - 1 is -1 and the move returns false.
            return this.moveToPosition(visibleCount - 1);
        } //end
        
        /* (non-Javadoc)
         * @see android.database.CursorWrapper#moveToPosition(int)
         */
        @Override
        public boolean moveToPosition(final int position) {
            // Out-of-range positions, including -1 and visibleCount, return false without changing
            // currentPos.
            if (position < visibleCount && position >= 0) {
                currentPos = position;
                return super.moveToPosition(visibleRows[position]);
            } else {
                return false;
            }
        } //end move to position

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#getCount()
         */
        @Override
        public int getCount() {
            return visibleCount;
        } // end count

        /* (non-Javadoc)
         * @see android.database.CursorWrapper#getPosition()
         */
        @Override
        public int getPosition() {
            // Reports the visible position rather than the underlying row, consistent with
            // getCount and moveToPosition.
            return currentPos;
        }
        
    } //end 
    
    class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs the provider query and builds the adapter off the main thread. Any failure
                // is swallowed and leaves contactAdapter null, in which case showAdapter installs
                // nothing.
                contactAdapter = new ContactCursorAdapter(
                        ManageContactRingtoneActivity.this,
                        R.layout.ringcontact_item,
                        new FilteredContactCursor(queryContacts(""), true),
                        new String[] { Contacts._ID, Contacts.DISPLAY_NAME,
                                Contacts.CUSTOM_RINGTONE },
                        new int[] { R.id.time, R.id.recipient, R.id.sub_name }, 0);

            } catch (Throwable e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
        	showAdapter(result);
        }

        protected void showAdapter(Void result) {
            // showAdapter runs on the main thread from onPostExecute, where changing the list's
            // adapter is allowed.
            super.onPostExecute(result);

            if (contactAdapter == null) return;
            try
            {
                setListAdapter(contactAdapter);
                // The click listener is attached only after an adapter exists, so every click has
                // a cursor to read.
                getListView().setOnItemClickListener(new ContactClickListener());
                contactAdapter.notifyDataSetChanged();
                

            }
            catch (Throwable t)
            {
            }
        }        
    }
    
    class ContactClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            // Stored first because pickRingtoneForSelected reads it. When an interstitial is
            // shown, the picker does not open for this click.
            selectedPosition = pos;
            if (!showInterstitialIfLoaded())
            {
                pickRingtoneForSelected();
            }
        }
    }

	//-----load google ads
	private void loadAdIfEnabled() {
         loadAd(getString(R.string.main_activity_banner));
    }

    /**
     * On failure, the banner is hidden and detached, and the next unit id is tried: the first
     * failure loads banner2, the second loads banner3, and a third resets the counter and stops. A
     * successful load resets the counter, shows the banner and attaches it through showAd. Each
     * attempt replaces adView, so the callbacks act on the newest view.
     */
    private void loadAd(String mainBannerAdUnitId) {
        if (AdsConfig.adsEnabled) {

        	adView = AdUtils.createBannerAdAppContext(getActivityContext(),
                    mainBannerAdUnitId, new AdEventListener() {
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

                            showAd();
                        }
                    });
        }
    }

    /** Modifies ad layout to show ad */
    private void showAd() {
        // Puts the current adView into the ad_parent layout.
        AdUtils.attachBanner((LinearLayout) findViewById(R.id.ad_parent), adView);
    }
    public InterstitialAd interstitialAd;
    
    private boolean showInterstitialIfLoaded() {
        // Shows only an interstitial that has finished loading. The return value tells the caller
        // whether to skip its own action.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }

        return false;
    }

	/**
	 * Returns this activity, which serves as the context passed to AdUtils for the banner.
	 */
	public Context getActivityContext() {
        return this;
    }
}//end main
