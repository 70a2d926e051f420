/*
 * Shows the messages stored in the local reception table as a list and lets the user refresh,
 * delete, download and open them. refreshView reads the rows through loadMessages, picks the list
 * layout or the empty layout and wires the voice, delete and update buttons; it runs again after a
 * deletion, after the result for code 8 and after a downloaded message is opened. Sync,
 * notification sync and download each create a task and store its handler in the shared handler
 * field, and onDestroy sends that handler an empty Message. The message chosen for download and
 * its display name are kept in fields that are saved to and restored from the instance state
 * bundle, so startDownload and the result for request code 4 can use them after the activity is
 * recreated.
 */
package jp.norvemex.mb.dmb;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DVSReceptionActivity extends DVSCommonActivity
	implements View.OnClickListener, View.OnKeyListener
{
	/**
	 * Rebuilt by each refreshView; holds DownloadMessage objects in the order loadMessages read
	 * them and is passed as a whole to the deletion screen.
	 */
	ArrayList messageList = null;
	private boolean fromNotification = false;

	// storage for downloading target information
	DownloadMessage downloadMessage = null; 
	/**
	 * Name passed with downloadMessage to openMessage for request code 4, then cleared together
	 * with it.
	 */
	String displayName = null;

	/**
	 * Points at the handler of the task started last (sync, notification sync or download); each
	 * start overwrites it.
	 */
	MessageHandler2 handler = null;			// Handler definition

	final ConfirmDialog dialogs = new ConfirmDialog(this);

	/**
	 * One sync task for the life of the activity; the update button starts it again only when
	 * isRunning reports false.
	 */
	AddressLookup controller = new ReceptionTaskLoader(this,this);
	DVSCustomToggleButton voiceButton;
	

	/**
	 * Open new intent
	 * 
	 * @param message
	 * @param displayname
	 * @param autoPlay
	 */
	final void openMessage(DownloadMessage message, String displayname, boolean autoPlay)
	{
		MessageDatabaseHelper db = new MessageDatabaseHelper(this);

		ReceptionRecord msg = db.getReception(message.getDownloadId(), message.getMsn(), message.getDate());

		// A message counts as found when its voice data is stored in the record, or when its file
		// path lies on mounted storage and the file exists. Unmounted storage shows its own dialog
		// and returns; a null path or a missing file falls through to the not-found dialog.
		boolean found = false;

		if (msg.voiceData == null)
		{
			if (msg.filePath != null)
			{
				if (StorageUtil.isMounted(msg.filePath))
				{
					if((new File(msg.filePath)).exists())
					{
						found = true;
					}
				}
				else
				{
					ConfirmDialog dialog = new ConfirmDialog(this);
					dialog.show(
						-1 // title
						, R.string.dvs_dialog_error_not_inserted_sd  // message
						, new DialogPositiveListener(dialog)
						, new DialogNegativeListener(dialog)
					);

					return;
				}
			}
		}
		else
		{
			found = true;
		}

		if (found)
		{
			// The player screen gets the keys, state and file path of the database record, not the
			// values held by the message argument.
			Intent intent = new Intent(this, DVSPlayMessageActivity.class);

			intent.putExtra("download_id", msg.downloadId);
			intent.putExtra("msn", msg.msn);
			intent.putExtra("date", msg.date);
			intent.putExtra("reception_state", msg.state);
			intent.putExtra("file_name", msg.filePath);
			intent.putExtra("display_name", displayname);
			intent.putExtra("is_auto_play", autoPlay);
		
			startActivity(intent);
		}
		else
		{
			ConfirmDialog dialog = new ConfirmDialog(this);
			
			dialog.show(
					R.string.dvs_dialog_title_error // title
				, R.string.dvs_dialog_report_not_found_message  // message
				, new DialogPositiveListener(dialog)
				, new DialogNegativeListener(dialog)
			);
		}
	}
	
	/**
	 * Sync Reception
	 * 
	 * @return boolean
	 */
	private boolean syncReception()
	{
		// The handler is taken before startSync so onDestroy can reach this task; the result is
		// always true.
		handler = controller.getHandler();
		
		controller.startSync();
		
		return true;
	}
	
	/**
	 * Load Messages
	 * 
	 * @param messages
	 * @return boolean
	 */
	private boolean loadMessages(ArrayList messages)
	{
		MessageDatabaseHelper db = new MessageDatabaseHelper(this);
	    
	    // set column names to read
	    String[] columns = { "id", "msn", "date", "state" };

	    // set order
	    String orderBy = "server_date desc, msn asc";
	    
		SQLiteDatabase localSQLiteDatabase = db.getDatabase();
		
		ArrayList rows = null;
		
		// Rows come newest server_date first, and rows with the same date in ascending msn order.
		Cursor cursor = MessageDatabaseHelper.query(localSQLiteDatabase, "reception_table", columns, null, null, orderBy);
		
		if (cursor != null)
		{
			if (cursor.getCount() != 0)
			{
				rows = new ArrayList();
				
				int count = cursor.getCount();
				
				for (int index = 0; index < count; index++)
				{
					int columnIndex = cursor.getColumnIndex("id");
					
					String id = cursor.getString(columnIndex);
					
					columnIndex = cursor.getColumnIndex("msn");
					
					String msn = cursor.getString(columnIndex);
					
					columnIndex = cursor.getColumnIndex("date");
					
					String date = cursor.getString(columnIndex);
					
					columnIndex = cursor.getColumnIndex("state");
					
					int state = cursor.getInt(columnIndex);
					
					// Only id, msn, date and state are read; the other record fields stay null.
					ReceptionRecord message = new ReceptionRecord(db, id, msn, date, null, null, state, null);
					
					rows.add(message);
					
					cursor.moveToNext();
				}			
			}

			cursor.close();
		}
		
		// Cursor and database are closed before conversion, so the loop below works only on the
		// copied ReceptionRecord list.
		if (localSQLiteDatabase != null)
		{
			localSQLiteDatabase.close();
		}
		
		int size = 0;
		
		if (rows != null)
		{
			size = rows.size();
		}
		
		// Each row becomes one DownloadMessage appended to messages; for example three rows add
		// three entries and return true, while an empty table or a null cursor leaves messages
		// unchanged and returns false. get(i) assumes messages was empty on entry, as refreshView
		// passes a new list.
		if (size != 0)
		{
			for (int i = 0; i < size; i++)
			{
				messages.add(new DownloadMessage());
				
				((DownloadMessage)messages.get(i)).setDownloadId(((ReceptionRecord)rows.get(i)).downloadId);
				
				((DownloadMessage)messages.get(i)).setMsn(((ReceptionRecord)rows.get(i)).msn);
				
				((DownloadMessage)messages.get(i)).setState(((ReceptionRecord)rows.get(i)).state);
				
				((DownloadMessage)messages.get(i)).setDate(((ReceptionRecord)rows.get(i)).date);
			}
			
			return true;
		}

		return false;
	}
	final void refreshView()
	{
		boolean checked = false;

		// Load messages
		messageList = new ArrayList();
		
		boolean hasMessages = false;
		
		if (messageList != null)
		{
			hasMessages = loadMessages(messageList);
		}

		// Set content view
		if (hasMessages)
		{
			// Rows exist: the list layout is used, and its adapter shares the same messageList
			// that the delete button later hands on.
			setContentView(R.layout.dvs_reception_activity);
			
			// set the adapter
			ReceptionAdapter adapter = new ReceptionAdapter(this, R.layout.dvs_reception_adapter,
					messageList);
			ListView listView = findViewById(R.id.receptionListView);
			
			listView.setAdapter(adapter);
			listView.invalidate();
			
			// set listener for item click
			listView.setOnItemClickListener(new ReceptionItemClickListener(this, (byte)0));
			
			// data Updated date
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String updatedDate = pref.getString("updated_date", "");
			
			TextView updateTextView = findViewById(R.id.receptionView_UpdatedDateView);
			
			// An empty stored date leaves the label blank; otherwise the label text is followed by
			// the stored value.
			if (updatedDate.equals(""))
			{
				updateTextView.setText("");
			}
			else
			{
				updateTextView.setText(getResources().getString(R.string.dvs_reception_updated) + updatedDate);
			}
		}
		else
		{
			// No rows: delete is disabled since there is nothing to remove.
			setContentView(R.layout.dvs_reception_activity_no_message);
			
			Button deleteButton = findViewById(R.id.receptionView_DeleteButton);
			deleteButton.setEnabled(false);
			deleteButton.invalidate();
		}
		
		/**
		 * Voice button configuration
		 */
		voiceButton = findViewById(R.id.receptionView_VoiceButton);
		
		// Both layouts must contain the voice, delete and update buttons, because they are looked
		// up and wired without a null check after either branch.
		Button deleteButton = findViewById(R.id.receptionView_DeleteButton);
		Button updateButton = findViewById(R.id.receptionView_UpdateButton);
		
		// set listener
		voiceButton.setOnClickListener(this);
		voiceButton.setOnTouchListener(this);

		if (!lifecycleHelper.isSpeakerOn()) 
		{
			// The toggle shows the inverse: checked whenever the voice guide is off.
			checked = true;
		} 
		
		voiceButton.setChecked(checked);
		voiceButton.setOnKeyListener(this);
		
		/**
		 * Delete button configuration
		 */
		deleteButton.setOnClickListener(this);
		deleteButton.setOnTouchListener(this);
		deleteButton.setOnKeyListener(this);
		
		/**
		 * update button configuration
		 */
		updateButton.setOnClickListener(this);
		updateButton.setOnTouchListener(this);
		updateButton.setOnKeyListener(this);
	}

	final void startDownload()
	{
		// Requires downloadMessage to be set; the stored downloadInfo for that record goes to a
		// new DownloadTask, whose handler replaces the shared one.
		MessageDatabaseHelper db = new MessageDatabaseHelper(this);
		
		ReceptionRecord message = db.getReception(downloadMessage.getDownloadId(), downloadMessage.getMsn(),
				downloadMessage.getDate());
		
		ConfirmDialog localConfirmDialog = new ConfirmDialog(this);
		
		DownloadCallback callback = new DownloadCallback(this);
		
			AddressLookup task = new DownloadTask(this, this, db,
					localConfirmDialog, callback);
			
			handler = task.getHandler();
			
			task.startDownload(
					downloadMessage.getDownloadId(), // download Id
					downloadMessage.getMsn(), // msn
					downloadMessage.getDate(), // date
					message.downloadInfo);
	}

	// Ask the user whether to download the selected message
	final void showDownloadConfirmDialog()
	{
		ConfirmDialog dialog = new ConfirmDialog(this);

		dialog.show(
				R.string.dvs_dialog_confirm_download_title // title
			, R.string.dvs_dialog_confirm_download_message  // message
			, new DownloadConfirmListener(this, dialog)
			, new DialogNegativeListener(dialog)
		);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Dispatches by request code; codes 8 and 4 act whatever the result, the others only on
		// RESULT_OK.
		switch (requestCode)
		{
			case 8:
				refreshView();

				// suspended is set in onCreate when opened from a notification with the speaker
				// on; here the helper is resumed once and the flag cleared.
				if (this.suspended)
				{
					this.suspended = false;

					if (this.lifecycleHelper != null)
						this.lifecycleHelper.resume();
				}

				break;
	
			case 6:
				// Cancel or any other result does nothing.
				if (resultCode == RESULT_OK)
				{
					syncReception();
				}
				break;
	
			// process the result from delete button
			case 0:
				if (resultCode == RESULT_OK)
				{
					refreshView();
				}
				break;
	
			// Codes 2 and 7 both start the download for the saved downloadMessage.
			case 2:
				if (resultCode == RESULT_OK)
				{
					startDownload();
				}
				break;
	
			case 7:
				if (resultCode == RESULT_OK)
				{
					startDownload();
				}
				break;
	
			case 4:
				// Opens the downloaded message with auto play, then clears the saved target so a
				// later instance state save no longer carries it.
				openMessage(downloadMessage, displayName, true);
				downloadMessage = null;
				displayName = null;
				refreshView();
				break;
		}
	}

	public void onBackPressed()
	{
		// Coming from a notification, the main screen is started first so back leads there; super
		// then handles the back press as usual.
		if (this.fromNotification)
		{
			Intent localIntent = new Intent(this, DVSMainActivity.class);
			
			localIntent.putExtra("IsIntentFromNotification", this.fromNotification);
			
			// An existing main screen is reused and the screens above it are closed.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(localIntent);
		}

		super.onBackPressed();
	}
	
	public void onClick(View view)
	{
		super.onClick(view);
		
		boolean voiceGuideEnabled = false;
		
		// Clicks act only when IsExecClick allows them, after super.onClick has run.
		if (IsExecClick())
		{
			switch (view.getId())
			{
				case R.id.receptionView_VoiceButton:
					if (this.lifecycleHelper != null)
					{
						boolean speakerOn = this.lifecycleHelper.isSpeakerOn();
						
						// Acts only when the button and the helper agree. Guide on checks the
						// button and switches the guide off; guide off does the reverse.
						if (speakerOn != this.voiceButton.isChecked())
						{
							this.voiceButton.setChecked(speakerOn);
							
							if (!speakerOn)
							{
								voiceGuideEnabled = true;
							}
							
							this.lifecycleHelper.setSpeakerOn(voiceGuideEnabled);
						}
					}
					break;
		
				case R.id.receptionView_DeleteButton:
					// The helper is paused before the deletion screen opens; its result returns as
					// request code 0 and refreshes the list.
					if (this.lifecycleHelper != null)
						this.lifecycleHelper.pause();
	
					Intent intent = new Intent(this, DVSDeletionActivity.class);
					intent.putExtra("configration", 0);
					intent.putExtra("list", this.messageList);
					startActivityForResult(intent, 0);
	
					break;
	
				case R.id.receptionView_UpdateButton:
					// A sync still running ignores the click, so no second sync starts.
					if (!this.controller.isRunning())
					{
						if (this.lifecycleHelper != null)
							this.lifecycleHelper.pause();
						
						syncReception();
					}
					break;
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ConfirmDialog.setEnabled(true);

		MigrationHelper localMigrationHelper = new MigrationHelper(this);
		
		int migrationState = MigrationHelper.getMigrationState();
		
		// State 2 discards the migration data and clears the agreement flag, which then sends the
		// user through the agreement screen below.
		if (migrationState == 2)
		{
			MigrationHelper.deleteMigrationData();
			
			MigrationHelper.resetMigrationState();
			
			DMBIntegrateActivity.setAgreementUsedIMSI(this, false);
		}

		// Without the agreement the integration screen opens with the origin extras and this
		// activity finishes without building its view.
		if (!DMBIntegrateActivity.isAgreementUsedIMSI(this)) 
		{
			Intent intent = new Intent(this, DMBIntegrateActivity.class);
			
			if (getIntent().hasExtra("intent_from_notification"))
			{
				intent.putExtra("intent_from_notification", true);
			}
			
			intent.putExtra("intent_from_reception_activity", true);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			
			finish();
		}
		else
		{
			if (getIntent().hasExtra("intent_from_notification"))
			{
				this.fromNotification = true;

				// Speaker on marks the activity suspended; the code 8 result resumes the helper
				// later.
				if ((this.lifecycleHelper != null) && (this.lifecycleHelper.isSpeakerOn()))
				{
					this.suspended = true;
				}

				((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
				
				// Notifications are cleared and counters reset before a notification sync starts,
				// whose handler becomes the shared one.
				SmsMessageReceiver.resetCounters(this);
				
				AddressLookup task = new NotificationReceptionTask(this, this);
				
				handler = task.getHandler();
				
				task.startSync();
			}
			
			refreshView();
		}
	}

	/**
	 * Destroy Activity
	 */
	protected void onDestroy()
	{
		// The last task's handler gets an empty Message before destruction; when no task was
		// started nothing is sent.
		if (handler != null)
		{
			handler.sendMessage(new Message());
		}

		super.onDestroy();
	}

	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		// The key goes to super.onKey, and the return value comes from super.onKeyUp with the same
		// code and event.
		super.onKey(view, keyCode, event);
		
		return super.onKeyUp(keyCode, event);
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		ObjectInputStream objectInputStream = null;
		
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// Reads the bytes written by onSaveInstanceState under the same key; a missing or
			// empty array leaves downloadMessage as it was.
			byte[] stream = savedInstanceState.getByteArray("download_message_data");
			
			if ((stream != null) && (stream.length != 0))
			{
				ByteArrayInputStream byteArrayInputStream = null;

				try
				{
					byteArrayInputStream = new ByteArrayInputStream(stream);
					
					objectInputStream = new ObjectInputStream(byteArrayInputStream);
					
					downloadMessage = (DownloadMessage)objectInputStream.readObject();
				}
				catch (Exception exception)
				{
					// Any read or cast failure leaves downloadMessage unchanged; streams closed
					// here are set to null so the finally block does not close them again.
					if (objectInputStream != null)
					{
						try
						{
							objectInputStream.close();
						}
						catch(Exception ignored)
						{
						}
						
						objectInputStream = null;
					}
					
					if (byteArrayInputStream != null)
					{
						try
						{
							byteArrayInputStream.close();
						}
						catch (Exception ignored)
						{
						}
						finally
						{
							byteArrayInputStream = null;
						}
					}
				}
				finally
				{
					if (objectInputStream != null)
					{
						try
						{
							objectInputStream.close();
						}
						catch(Exception exception)
						{
						}

						objectInputStream = null;
					}
					
					if (byteArrayInputStream != null)
					{
						try
						{
							byteArrayInputStream.close();
						}
						catch (Exception exception)
						{
						}
						finally
						{
							byteArrayInputStream = null;
						}
					}
				}
			}

			// An absent key yields null, so a save without a name restores as null.
			displayName = savedInstanceState.getString("download_message_displayname");
		}
	}

	public void onResume()
	{
		super.onResume();
		
		// voiceButton is assigned only in refreshView, so this relies on onCreate having built the
		// view; checked mirrors speaker off.
		boolean checked = !this.lifecycleHelper.isSpeakerOn();
		
		this.voiceButton.setChecked(checked);
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;

		super.onSaveInstanceState(outState);
		
		// DownloadMessage is written with Java serialization, so it must be Serializable; on
		// failure the key is not written and the restored field stays null.
		if (downloadMessage != null)
		{
			try
			{
				byteArrayOutputStream = new ByteArrayOutputStream();
				objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
				objectOutputStream.writeObject(downloadMessage);
				outState.putByteArray("download_message_data", byteArrayOutputStream.toByteArray());
			}
			catch (Exception exception)
			{
				if (objectOutputStream != null)
				{
					try
					{
						objectOutputStream.close();
					}
					catch(Exception ignored)
					{
					}

					objectOutputStream = null;
				}
				
				if (byteArrayOutputStream != null)
				{
					try
					{
						byteArrayOutputStream.close();
					}
					catch (Exception ignored)
					{
					}
					finally
					{
						byteArrayOutputStream = null;
					}
				}
			}
			finally
			{
				if (objectOutputStream != null)
				{
					try
					{
						objectOutputStream.close();
					}
					catch(Exception exception)
					{
					}

					objectOutputStream = null;
				}
				
				if (byteArrayOutputStream != null)
				{
					try
					{
						byteArrayOutputStream.close();
					}
					catch (Exception exception)
					{
					}
					finally
					{
						byteArrayOutputStream = null;
					}
				}
			}
		}

		// A null name writes no key.
		if (displayName != null)
		{
			outState.putString("download_message_displayname", displayName);
		}
	}
}
