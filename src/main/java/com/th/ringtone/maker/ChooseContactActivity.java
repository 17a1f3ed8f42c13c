/*
 * Lets the user pick a contact and sets the ringtone URI from the launching intent's data as that
 * contact's custom ringtone. onCreate queries the contacts provider and wraps the result in
 * FilteredCursor, which drops rows with no display name. ContactListAdapter binds those rows to
 * the list. Typing in the search box requeries with a LIKE filter and swaps the adapter's cursor.
 * A list click moves the shared adapter cursor to the clicked row, then calls assignRingtone,
 * which reads that row, so the two steps must stay in that order. When ads are enabled, a banner
 * loads alongside and can try up to three ad units.
 */
package com.th.ringtone.maker;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import unnamed.AdEventListener;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.BaseCursorAdapter;
import unnamed.PermissionHelper;

public class ChooseContactActivity extends ListActivity
		implements TextWatcher, OnClickListener {

	/**
	 * Content URI of the ringtone to assign, read from the intent data; while it is null,
	 * assignRingtone does nothing.
	 */
	private Uri ringtoneUri;
	/**
	 * Stays null when the first query throws, until a permission grant rebuilds it;
	 * afterTextChanged and assignRingtone check for that.
	 */
	private ContactListAdapter contactAdapter;

	private TextView infoText;
	private TextView searchText;
	private ImageView backButton, clearButton, searchToggleButton;
	private EditText searchBox;
	private LinearLayout searchPanel;
	private AdView adView;
	/**
	 * Counts consecutive banner load failures; it picks the next ad unit to try and is reset on
	 * success or after the last unit fails.
	 */
	private int adFailureCount = 0;

	public Context getContext() {
		return this;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Retrieve ringtone
		final Intent intent = getIntent();
		ringtoneUri = intent.getData();

		setContentView(R.layout.choose_contact);
		this.backButton = (ImageView) this.findViewById(R.id.back);
		backButton.setOnClickListener(this);

		this.clearButton = (ImageView) this.findViewById(R.id.clear);
		clearButton.setOnClickListener(this);

		this.searchPanel = (LinearLayout) this.findViewById(R.id.search_panel);
		this.searchToggleButton = (ImageView) this
				.findViewById(R.id.search_toggle_button);
		searchToggleButton.setOnClickListener(this);
		searchBox = (EditText) findViewById(R.id.search_text);
		if (searchBox != null) {
			searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}

		this.infoText = (TextView) this.findViewById(R.id.info_text);
		infoText.setText(R.string.choose_contact);

		//Set the contact adapter 
		try {
			// A SecurityException means the contacts permission is missing, so a request is made
			// and onRequestPermissionsResult builds the list later. A NullPointerException comes
			// from FilteredCursor when the query yields a null cursor; either way contactAdapter
			// stays null.
			contactAdapter = new ContactListAdapter(ChooseContactActivity.this,
					R.layout.choose_contact_item,
					new FilteredCursor(queryContacts(""), true), new String[]{
					ContactsContract.Data.CUSTOM_RINGTONE,
					ContactsContract.Data.STARRED,
					ContactsContract.Data.DISPLAY_NAME}, new int[]{
					R.id.contactRingtoneIndicatorCol, R.id.starCol,
					R.id.contactDisplayNameCol}, 0);
			setListAdapter(contactAdapter);
			getListView().setOnItemClickListener(new ContactClickListener());
		} catch (SecurityException e) {
			//Retrieve permissions when permission denied
			PermissionHelper.checkContactPermission(this);
		} catch (NullPointerException exception) {
		}

		// Finds the same view as searchBox; the watcher registered here drives both requerying and
		// the clear button.
		searchText = (TextView) this.findViewById(R.id.search_text);
		if (searchText != null) {
			searchText.addTextChangedListener(this);
		}

		if (AdsConfig.adsEnabled) {
			// Ad errors are swallowed so the contact list works without a banner.
			try {
				requestAd();
			} catch (Exception e) {
			}
		}
	}

	private void requestAd() {
		loadAd(getString(R.string.BANNER_AD_UNIT_ID_PROD));
	}

	private void loadAd(final String adUnitId) {
		if (AdsConfig.adsEnabled) {
			adView = AdUtils
					.createBannerAd(getContext(), adUnitId, new AdEventListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							if (adView != null) {
								adView.setVisibility(View.GONE);
							}
							// Falls back to the next ad unit, up to two retries
							if (adFailureCount < 2) {
								if (adView != null) {
									// The failed banner is detached from its parent before the
									// retry replaces adView with a new one.
									if (adView.getParent() != null) {
										((ViewGroup) adView.getParent()).removeView(adView);
									}
								}
								adFailureCount++;
								if (adFailureCount == 1) {
									loadAd(getString(R.string.BANNER_AD_UNIT_ID_PROD2));
								} else if (adFailureCount == 2) {
									loadAd(getString(R.string.BANNER_AD_UNIT_ID_PROD3));
								}
							} else {
								adFailureCount = 0;
							}
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							// Success clears the failure count; the banner is attached to the
							// layout only once it has loaded.
							adFailureCount = 0;
							if (adView != null) {
								adView.setVisibility(View.VISIBLE);
							}
							attachAdView();
						}
					});
		}
	}

	private void attachAdView() {
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.adView);
		AdUtils.attachBanner(bottomLayout, adView);
	}

	// Helper methods to enable compatibility with pre-Eclair devices
	private boolean isEclairOrLater() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return true;
		}
		return false;
	}

	/**
	 * The URI chosen here by SDK level is the table queryContacts reads and the base that
	 * assignRingtone appends a contact id to.
	 */
	private Uri getContactsUri() {
		Uri contacts;

		if (isEclairOrLater()) {
			contacts = Uri.parse("content://com.android.contacts/contacts");
		} else {
			contacts = ContactsContract.Contacts.CONTENT_URI;
		}

		return contacts;
	}

	/**
	 * Assigns the ringtone URI to the selected contact.
	 */
	private void assignRingtone() {
		// Uses the adapter cursor's current row, which the click listener moves to the clicked
		// position.
		if (contactAdapter != null && ringtoneUri != null) {
			final Cursor c = contactAdapter.getCursor();

			// The _ID appended to the contacts URI addresses one contact; for id 42 the result
			// ends in contacts/42.
			final String id = c.getString(c
					.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			final String displayName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
			final Uri contactUri = Uri
					.withAppendedPath(getContactsUri(), id);

			//Assign ringtone to user contact
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.CUSTOM_RINGTONE,
					ringtoneUri.toString());
			// Writes only CUSTOM_RINGTONE; no selection is passed because the URI already names a
			// single contact.
			getContentResolver().update(contactUri, values, null, null);

			Toast.makeText(this,
					getResources().getText(R.string.toast_ringtone_set)
							+ " " + displayName, Toast.LENGTH_SHORT).show();

			// Finishing happens only inside the null check, so with no adapter or no ringtone URI
			// a click leaves the picker open.
			finish();
		}
	}

	/**
	 * Queries the Contacts Provider. Returns a Cursor containing the results
	 * sorted by starred, times contacted, last time contacted and name.
	 * 
	 * @param queryText Search string used as a wildcard when
	 *            querying the Contacts Provider.
	 * @return The cursor
	 */
	private Cursor queryContacts(final String queryText) {
		String selection = null;
		String[] selectionArgs = null;
		if (queryText != null && queryText.length() > 0) {
			// The search text is bound as an argument, not inlined into the SQL.
			selection = "(" + ContactsContract.Data.DISPLAY_NAME
					+ " LIKE ?)";
			// For input ann the argument becomes %ann%, matching any display name that contains
			// it; SQLite LIKE ignores ASCII case, and a typed % or _ acts as a wildcard.
			selectionArgs = new String[]{"%" + queryText + "%"};
		} else {
			// Null where clause will return all contacts.
			selection = null;
		}

		// _ID, DISPLAY_NAME and CUSTOM_RINGTONE are looked up with getColumnIndexOrThrow by
		// assignRingtone, FilteredCursor and bindView, so removing them makes those calls throw.
		String[] projection = new String[]{BaseColumns._ID,
				ContactsContract.Data.CUSTOM_RINGTONE,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.LAST_TIME_CONTACTED,
				ContactsContract.Data.STARRED,
				ContactsContract.Data.TIMES_CONTACTED};

		// Starred contacts come first, then the most and most recently contacted, then names in
		// ascending order.
		String sort = ContactsContract.Data.STARRED
				+ " DESC, " + ContactsContract.Data.TIMES_CONTACTED
				+ " DESC, " + ContactsContract.Data.LAST_TIME_CONTACTED
				+ " DESC, " + ContactsContract.Data.DISPLAY_NAME
				+ " ASC";

		// A null result here surfaces as the NullPointerException thrown by FilteredCursor.
		return getContentResolver().query(
				getContactsUri(), projection, selection, selectionArgs, sort);
	}

	/**
	 * Handles the back, clear and search toggle buttons.
	 */
	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		switch (id) {
			default:
				break;
			case R.id.back:
				finish();
				break;
			case R.id.clear:
				// Clearing fires the text watcher: afterTextChanged requeries all contacts and
				// onTextChanged hides the clear button.
				searchText.setText("");
				break;
			case R.id.search_toggle_button:
				if (searchPanel.isShown()) {
					searchPanel.setVisibility(View.GONE);
					// hide the keyboard
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchBox.getWindowToken(),
							0);
				} else {
					searchPanel.setVisibility(View.VISIBLE);
					searchBox.requestFocus();
					InputMethodManager mgr = (InputMethodManager) searchBox
							.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
		}
	}

	/**
	 * Closes the contact cursor and destroys the banner ad.
	 */
	@Override
	protected void onDestroy() {
		if (contactAdapter != null) {
			// This is whichever FilteredCursor the adapter holds last, so after searching it is
			// the latest search result.
			Cursor c = contactAdapter.getCursor();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Handles adapting Cursor to the ListAdapter.
	 */
	class ContactListAdapter extends BaseCursorAdapter {

		private LayoutInflater inflater;

		public ContactListAdapter(final Context context, final int layout,
				final Cursor c, final String[] from, final int[] to,
				final int flags) {
			super(context, layout, c, from, to, flags);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup parent) {
			// Rows are inflated without attaching to the parent; the list view adds them itself.
			return inflater.inflate(R.layout.choose_contact_item,
					parent, false);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			// The base class binds first; the lines below then set the ringtone icon and the name
			// themselves.
			super.bindView(view, context, cursor);
			final TextView nameView = (TextView) view
					.findViewById(R.id.contactDisplayNameCol);
			final ImageView ringtoneIcon = (ImageView) view
					.findViewById(R.id.contactRingtoneIndicatorCol);

			final String name = cursor.getString(cursor
					.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			final String contactRingtone = cursor.getString(cursor
					.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE));

			if (contactRingtone == null || contactRingtone.isEmpty()) {
				// INVISIBLE, unlike GONE, keeps the icon's space, so names line up across rows
				// with and without a ringtone.
				ringtoneIcon.setVisibility(View.INVISIBLE);
			} else {
				ringtoneIcon.setImageResource(R.drawable.ic_music);
				ringtoneIcon.setVisibility(View.VISIBLE);
			}

			nameView.setText(name);
		}
	}

	/**
	 * Handles when the user clicks on an item in the ListView.
	 */
	class ContactClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			// position counts only filtered rows; FilteredCursor maps it to the underlying row,
			// which assignRingtone then reads.
			contactAdapter.getCursor().moveToPosition(position);
			assignRingtone();
		}
	}

	/**
	 * Pauses the banner ad.
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Rebuilds the contact list when all requested permissions were granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 6667:
				// Any entry that is not granted shows the denial notice and leaves the list
				// unbuilt; if all are granted, the adapter is built as in onCreate.
				final int permissionsLength = permissions.length;
				for (int i = 0; i < permissionsLength; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						PermissionHelper.showPermissionDenied(this);
						return;
					}
				}
				try {
					// Exceptions here are swallowed, so contactAdapter keeps its previous value,
					// which may be null.
					contactAdapter = new ContactListAdapter(
							ChooseContactActivity.this,
							R.layout.choose_contact_item, new FilteredCursor(
							queryContacts(""), true), new String[]{
							ContactsContract.Data.CUSTOM_RINGTONE,
							ContactsContract.Data.STARRED,
							ContactsContract.Data.DISPLAY_NAME}, new int[]{
							R.id.contactRingtoneIndicatorCol, R.id.starCol,
							R.id.contactDisplayNameCol}, 0);
					setListAdapter(contactAdapter);
					getListView().setOnItemClickListener(
							new ContactClickListener());
				} catch (SecurityException e) {
				} catch (NullPointerException exception) {
				}
				break;
			default:
				break;
		}
	}

	/**
	 * FilteredCursor removes all entries not having a display name, empty entries.
	 */
	class FilteredCursor extends CursorWrapper {

		/**
		 * Number of visible rows; every move is bounded by it.
		 */
		private int filteredCount = 0;
		/**
		 * Current filtered position; relative moves are computed from it, not from the wrapped
		 * cursor's position.
		 */
		private int filteredPosition = 0;
		/**
		 * positionMap[i] is the underlying row for filtered position i; the array has the full row
		 * count, so entries at or past filteredCount are unused.
		 */
		private int[] positionMap;

		public FilteredCursor(Cursor cursor, boolean removeBlankDisplayNames) {
			super(cursor);
			// The null check runs after super, so a null query result ends here as the
			// NullPointerException the activity catches.
			if (cursor == null) {
				throw new NullPointerException();
			}

			if (removeBlankDisplayNames) {

				int displayNameColumnIndex = cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);

				filteredCount = cursor.getCount();
				positionMap = new int[filteredCount];

				// For the names Ann, null, empty and Bob, rows 0 and 3 are kept, so positionMap
				// begins 0, 3 and filteredCount becomes 2.
				for (int i = 0; i < filteredCount; i++) {
					cursor.moveToPosition(i);
					String name = cursor.getString(displayNameColumnIndex);
					if (!isBlank(name)) {
						positionMap[filteredPosition++] = i;
					}
				}
				// filteredPosition served as the write index in the loop; it now gives the kept
				// count and is then reset to 0.
				filteredCount = filteredPosition;
				filteredPosition = 0;
				cursor.moveToFirst();

			} else {

				filteredCount = cursor.getCount();
				positionMap = new int[filteredCount];
				// Without filtering, the map is the identity, so positions pass straight through.
				for (int i = 0; i < filteredCount; i++) {
					positionMap[i] = i;
				}
			}
		}

		public boolean isBlank(String str) {
			// Only null or empty counts as blank; a name made of spaces is kept.
			return str == null || str.isEmpty();
		}

		@Override
		public boolean move(int offset) {
			// Relative moves work from filteredPosition.
			return moveToPosition(filteredPosition + offset);
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(filteredPosition + 1);
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(filteredPosition - 1);
		}

		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast() {
			return moveToPosition(filteredCount - 1);
		}

		@Override
		public boolean moveToPosition(int position) {
			// Out-of-range requests return false before any state changes, so moving past either
			// end leaves the current position as it was.
			if (position >= filteredCount || position < 0) {
				return false;
			}
			filteredPosition = position;
			// filteredPosition is updated first, then the wrapped cursor moves to the mapped row.
			return super.moveToPosition(positionMap[position]);
		}

		@Override
		public int getCount() {
			// Reports filtered values so the adapter and ListView see only the kept rows.
			return filteredCount;
		}

		@Override
		public int getPosition() {
			return filteredPosition;
		}
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Skipped while no adapter exists, for example before the contacts permission is granted.
		if (contactAdapter != null) {
			// Requeries with the raw search text, wrapped in FilteredCursor as the first load is.
			contactAdapter.changeCursor(new FilteredCursor(queryContacts(searchText.getText().toString()), true));
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// Do nothing
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		if (s.length() > 0) {
			// user has started editing text, show the clearButton button
			clearButton.setVisibility(View.VISIBLE);
		} else {
			// user has cleard out all the text, hide the clearButton button
			clearButton.setVisibility(View.GONE);
		}
	}

}
