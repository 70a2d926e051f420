/*
 * Shows a four-tab list screen: tab 0 lists phone contacts, tabs 1 and 2 list outgoing and
 * incoming-or-missed calls from the call log, and tab 3 lists numbers from sent messages read
 * through MessageDatabaseHelper. The boolean array tabSelected records the active tab, and
 * refreshList maps it to that tab's loader; each loader replaces the layout, rebinds the tab
 * buttons and attaches a filterable adapter. onCreate shows a progress dialog that back cannot
 * close, runs AddressBookLoadTask on a separate thread and registers a contacts observer that
 * onDestroy removes. D-pad left and right move the selection between tabs.
 */
package jp.norvemex.mb.dmb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class DVSAddressBookActivity extends DVSCommonActivity
{
	public static String RESULT_KEY = "ADDRESS_BOOK_RESULT";
	private TabClickListener clickListener;
	ProgressDialog progressDialog;

	/**
	 * List shown on tab 0 by showSearchResults.
	 */
	ArrayList entries;
	/**
	 * Index 0 is contacts, 1 outgoing calls, 2 incoming and missed calls, and 3 sent messages; the
	 * key handlers set every entry to false except the newly chosen one.
	 */
	boolean[] tabSelected = new boolean[4];
	private Runnable loadTask = new AddressBookLoadTask( this );
	

	final ContactsObserver contactsObserver = new AddressBookContactsObserver( this );

	/**
	 * Replacing the content view discards the old views, so the tabs are bound again afterwards;
	 * an empty list switches to the no-hit layout instead of showing an empty ListView.
	 */
	final void showSearchResults()
	{
		final EditText searchView;

		if( entries.isEmpty() )
		{
			hideKeyboard();
			setContentView( R.layout.dvs_address_book_no_hit );
			bindTabs();
		}
		else
		{
			hideKeyboard();
			setContentView( R.layout.dvs_address_book_activity );
			bindTabs();

			ListView listView = findViewById( R.id.addressBookListView );
			ContactAdapter adapter = new ContactAdapter( this, entries );
			listView.setAdapter( adapter );
			listView.setOnItemClickListener( new ContactItemClickListener( this, this ) );

			searchView = findViewById( R.id.addressBook_SearchView );
			searchView.addTextChangedListener( new FilterTextWatcher(adapter) );
		}
	}
	
	/**
	 * Index 0 loads incoming and missed calls, 1 outgoing calls and 2 sent messages, and any other
	 * index leaves the list empty and shows the no-hit layout; refreshList passes an index that
	 * differs from the tab number, so tab 2 calls loadTab(0).
	 */
	private void loadTab(int index){
		ArrayList data = null;

		data = new ArrayList();
		switch( index )
		{
			case 0:
				loadCallLog(data);
				break;

			case 1:
				loadOutgoingCallLog(data);
				break;

			case 2:
				loadTransmissionLog(data);
				break;
		}

		if( data.isEmpty() )
		{
			hideKeyboard();
			setContentView( R.layout.dvs_address_book_no_hit );
			bindTabs();
		}
		else
		{
			hideKeyboard();
			setContentView( R.layout.dvs_address_book_activity );

			bindTabs();
			
			ListView listView = findViewById( R.id.addressBookListView );

			ContactAdapter adapter = new ContactAdapter( this, data );
			listView.setAdapter( adapter );
			// Call and message rows use HistoryItemClickListener, while contact rows in
			// showSearchResults use ContactItemClickListener.
			listView.setOnItemClickListener( new HistoryItemClickListener( this, this ) );

			EditText searchView;
			searchView = findViewById( R.id.addressBook_SearchView );
			searchView.addTextChangedListener( new FilterTextWatcher(adapter) );
		}
	}

	// Loads incoming and missed calls
	private void loadCallLog(ArrayList data)
	{
		String name;
		final String[] PROJECTION =
		{
				Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE
		};
		AddressBookEntry addressBookEntry;
		SimpleDateFormat format;
		Cursor cur;

		ArrayList callNumberList;

		final String INCOMING_CALLTYPE = String.valueOf( Calls.INCOMING_TYPE );
		final String MISSED_CALLTYPE = String.valueOf( Calls.MISSED_TYPE );

		// The two placeholders, bound from selectionArgs, select rows whose type is incoming or
		// missed.
		final String selectionStr = Calls.TYPE + "=? OR " + Calls.TYPE + "=?";
		final String[] selectionArgs =
		{
				INCOMING_CALLTYPE, MISSED_CALLTYPE
		};
		// Newest first, so the first row seen for a number carries its most recent call.
		final String orderBy = Calls.DATE + " DESC";

		cur = getContentResolver().query(Calls.CONTENT_URI, PROJECTION, selectionStr, selectionArgs, orderBy);

		callNumberList = new ArrayList();
		if( cur.getCount() > 0 )
		{
			while( cur.moveToNext() )
			{
				// Each number is kept once: calls from one number at 10:00 and at 09:00 give a
				// single entry dated 10:00.
				if( !callNumberList.contains(
						cur.getString( cur.getColumnIndex( Calls.NUMBER ) ) ))
				{
					AddressResolver resolver = new AddressResolver( this );
					name = cur.getString( cur.getColumnIndex( Calls.NUMBER ) );

					// Rows whose number string is "-2" are skipped and are not added to the list
					// of numbers already seen.
					if( name.equalsIgnoreCase("-2") == false )
					{
						// The displayed name comes from AddressResolver.lookupName on the number;
						// the cached name in the projection is not read.
						name = resolver.lookupName( name );
						Date date = new Date( cur.getLong( cur.getColumnIndex( Calls.DATE ) ) );
						// The pattern gives a four-digit year, month and day separated by slashes,
						// then the 24-hour hour and minute joined by a colon, formatted in the US
						// locale.
						format = new SimpleDateFormat( "yyyy'/'MM'/'dd HH':'mm", Locale.US );
						addressBookEntry = new AddressBookEntry(
								name,
								format.format( date ),
								"",
								cur.getString( cur.getColumnIndex( Calls.NUMBER ) ) );
						data.add( addressBookEntry );
						callNumberList.add( cur.getString( cur.getColumnIndex( Calls.NUMBER ) ) );
					}

				}
			}
		}
		cur.close();
	}

	private void bindTabs()
	{
		// A new listener is attached after every setContentView, because the earlier buttons went
		// away with the old layout.
		clickListener = new TabClickListener(this, (byte)0);
		ToggleButton tbAdd = findViewById( R.id.addressBook_TelephoneDirectoryButton );
		tbAdd.setOnClickListener( clickListener );
		tbAdd.setChecked( tabSelected[0] );
		tbAdd.setFocusable( true );
		tbAdd.setOnFocusChangeListener( new TabFocusChangeListener(this) );
		ToggleButton tbCalling = findViewById( R.id.addressBook_HistoryOfCallingButton );
				tbCalling.setOnClickListener( clickListener );
				tbCalling.setChecked( tabSelected[1] );
				
				ToggleButton tbArrival = findViewById( R.id.addressBook_HistoryOfArrivalButton );
				tbArrival.setOnClickListener( clickListener );
				tbArrival.setChecked( tabSelected[2] );
				
				ToggleButton tbSend = findViewById( R.id.addressBook_TransmissionButton );
				tbSend.setOnClickListener( clickListener );
				tbSend.setChecked( tabSelected[3] );
	}

	// Loads outgoing calls
	private void loadOutgoingCallLog( ArrayList data ){
		String name;

		final String[] PROJECTION = new String[] {
			Calls.NUMBER,
			Calls.CACHED_NAME,
			Calls.TYPE,
			Calls.DATE };

		AddressBookEntry addressBookEntry;
		SimpleDateFormat format;

		Cursor cur;

		ArrayList callNumberList;

		final String CALLTYPE = String.valueOf( Calls.OUTGOING_TYPE );

		// Selects outgoing calls only; ordering, deduplication and name lookup then work as in
		// loadCallLog, but without the "-2" check.
		final String selectionStr     = Calls.TYPE + "=" + CALLTYPE;
		final String orderBy          = Calls.DATE + " DESC";

		cur = getContentResolver().query(Calls.CONTENT_URI, PROJECTION, selectionStr, null, orderBy);

		callNumberList = new ArrayList();
		if( cur.getCount() > 0 )
		{
			while( cur.moveToNext() )
			{
				if( !callNumberList.contains( cur.getString( cur.getColumnIndex(Calls.NUMBER) ) ) )
				{
					AddressResolver resolver = new AddressResolver(this);
					name = cur.getString( cur.getColumnIndex(Calls.NUMBER) );
					name = resolver.lookupName(name);
					Date date = new Date( cur.getLong(cur.getColumnIndex(Calls.DATE)) );
					format = new SimpleDateFormat("yyyy'/'MM'/'dd HH':'mm", Locale.US);
					addressBookEntry =
							new AddressBookEntry(
							name,
							format.format(date),
							"",
							cur.getString( cur.getColumnIndex(Calls.NUMBER) ) );
					data.add( addressBookEntry );
					callNumberList.add( cur.getString( cur.getColumnIndex(Calls.NUMBER) ) );
				}
			}
		}
		cur.close();
	}

	/**
	 * Reads every phone data row ordered by display name and appends one ContactItem per row,
	 * holding name, type label and number; the activity supplies the content resolver and
	 * resources.
	 */
	static void loadContacts( DVSAddressBookActivity activity, ArrayList list )
	{
		Cursor cur = activity.getContentResolver().query( Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME );

		if( cur.getCount() > 0 )
		{
			while( cur.moveToNext() )
			{
				String name = cur.getString( cur.getColumnIndex( Phone.DISPLAY_NAME ) );
				String number = cur.getString( cur.getColumnIndex( Phone.NUMBER ) );
				String type = cur.getString( cur.getColumnIndex( Phone.TYPE ) );

				// Numbers without a type are labelled "other"
				String typeLabel = type == null ? "\u305d\u306e\u4ed6"
						: Phone.getTypeLabel( activity.getResources(), Integer.parseInt( type ),
								activity.getResources().getString( R.string.contact_other ) ).toString();
				// For a numeric type, Phone.getTypeLabel gives the platform's label, and the
				// contact_other string is the label used for a custom type.
				list.add( new ContactItem( name, typeLabel, number ) );
			}
		}
		cur.close();
	}

	private void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );

		EditText searchView = findViewById( R.id.addressBook_SearchView );

		// Skipped when the current layout has no search field.
		if( searchView != null )
		{
			inputMethodManager.hideSoftInputFromWindow( searchView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS );
		}
	}

	private void loadTransmissionLog( ArrayList data )
	{
		try
		{
			MessageDatabaseHelper helper = new MessageDatabaseHelper( this );

			// Records are kept in the order getSentMessages returns them, and the first record for
			// each msn is the one shown.
			ArrayList list = helper.getSentMessages();
			ArrayList sendLogNumList = new ArrayList();

			if( !list.isEmpty() )
			{
				AddressBookEntry entry;
				String name;

				Iterator it = list.iterator();

				while( it.hasNext() )
				{
					MessageRecord record = ( (MessageRecord) it.next() );

					if( !sendLogNumList.contains( record.msn ) )
					{
						AddressResolver resolver = new AddressResolver( this );
						name = record.msn;
						name = resolver.lookupName( name );
						// A stored timestamp with a T between date and time is shown with a space
						// there instead.
						String date = record.date.replace( 'T', ' ' );

						entry = new AddressBookEntry(
								name,
								date,
								"",
								record.msn );
						data.add( entry );
						sendLogNumList.add( record.msn );
					}
				}
			}
		}
		catch( NullPointerException e )
		{
			// A NullPointerException ends loading; entries already added stay in data and are
			// still shown.
			e.printStackTrace();
		}
	}
	
	final void refreshList()
	{
		// Checked in order, so the lowest selected index wins; with none selected, nothing is
		// reloaded.
		if( tabSelected[0] )
		{
			showSearchResults();
		}
		else if( tabSelected[1] )
		{
			loadTab(1);
		}
		else if( tabSelected[2] )
		{
			// Tab 2 (incoming) maps to loadTab(0), and tab 3 (sent messages) maps to loadTab(2).
			loadTab(0);
		}
		else if( tabSelected[3] )
		{
			loadTab(2);
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Request code 0 coming back with OK returns the user to DVSMainActivity and clears the
		// activities above it.
		if( requestCode == 0 && resultCode == RESULT_OK )
		{
			Intent intent = new Intent( this, DVSMainActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.dvs_address_book_activity );

		// The keyboard starts hidden, and the window resizes when the keyboard appears, so the
		// list stays above it.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		



		progressDialog = new ProgressDialog( this );
		progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		progressDialog.setTitle( R.string.dvs_dialog_title_search_addressbook );
		progressDialog.setMessage( getResources().getString(
				R.string.dvs_dialog_report_search_addressbook ) );
		// Back cannot dismiss the dialog. Key presses go to KeyConsumeListener.
		progressDialog.setCancelable( false );
		progressDialog.setOnKeyListener( new KeyConsumeListener( 2, this ) );

		progressDialog.show();

		// Loading runs off the UI thread while the spinner is shown.
		Thread thread = new Thread( this.loadTask );
		thread.start();
		// Passing true also reports changes under descendant URIs; onDestroy unregisters the
		// observer so it no longer refers to this activity.
		getContentResolver().registerContentObserver( ContactsContract.Contacts.CONTENT_URI, true, contactsObserver );
	}

	@Override
	protected void onDestroy()
	{
		getContentResolver().unregisterContentObserver( contactsObserver );
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		boolean result = true;

		switch(keyCode){
			// Right is consumed on key down, so only onKeyUp acts on it.
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;

			default:
				result = super.onKeyDown( keyCode, event );
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		int i, j;

		switch( keyCode )
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
			
				// Finds the first selected tab: with {false,true,false,false}, i becomes 1 and
				// then 0, and contacts becomes the only selected tab; at tab 0 the index stays 0.
				for( i = 0; i < 4; i++ ){
					if( tabSelected[ i ] == true ){
						break;
					}
				}
				if( i != 0 ){
					i -= 1;
				}
				
				for( j = 0; j < 4; j++ ){
					if( j == i ){
						tabSelected[ j ] = true;
					}
					else{
						tabSelected[ j ] = false;
					}
				}
				
				refreshList();
		
				break; 
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				
				for( i = 0; i < 4; i++ ){
					if( tabSelected[ i ] == true ){
						break;
					}
				}
				// At the last tab the index stays 3, so repeated presses do not wrap around.
				if( i != 3){
					i += 1;
				}
				
				for( j = 0; j < 4; j++ ){
					if( j == i ){
						tabSelected[ j ] = true;
					}
					else{
						tabSelected[ j ] = false;
					}
				}
				
				refreshList();
				
				break;
				
			default:
				break;
		}

		// The base key-up handler runs even after a tab change.
		return super.onKeyUp( keyCode, event );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case android.R.id.home:
				// The extra defaults to true, so confirmation is asked only when the intent
				// explicitly sets it to false.
				if( getIntent().getBooleanExtra("MSN_IMPUT_EMPTY", true) == false)
				{
					ConfirmDialog dlg = new ConfirmDialog(this);
					dlg.show(
							-1,
							R.string.dvs_dialog_confirm_editing_data,
							new SaveAndFinishListener( dlg, this ),
							new DialogNegativeListener( dlg ) );
					return true;
				}
				// Otherwise the base handler runs, and the event is reported as consumed whatever
				// it returns.
				super.onOptionsItemSelected( item );
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}
}
