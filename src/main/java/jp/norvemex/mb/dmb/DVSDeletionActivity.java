/*
 * Lets the user pick and delete either received messages or sent items, passed in through the
 * intent's "list" extra. onCreate reads the "configration" extra to set listType (0 for received
 * DownloadMessage rows, 1 for sent TransmissionItem rows), installs the matching adapter and sets
 * a cancelled result. The options menu checks or clears every row. The delete button opens a
 * confirmation dialog. deleteCheckedItems then removes each checked item's file and then its
 * database row. It finishes with RESULT_OK on success or shows an error dialog on failure.
 * listType is shared state that every list operation reads, so the adapter type must match it.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * 「ぼくのポケット」アプリ用削除画面（Activity）クラス
 * 
 */
public class DVSDeletionActivity extends DVSCommonActivity implements View.OnClickListener {

	/** ActivityのContext システムアラートで使う
	 */
	private Activity activity;
	
	/** 確認ダイアログ
	 */
	ConfirmDialog confirmDialog;
	
	/** 削除一覧の種別 （0：受信一覧、1：送信一覧）
	*/
	int listType;


	/**
	 * コンストラクタ
	 */
	public DVSDeletionActivity() {
		// Built in the constructor, before onCreate, and reused for every press of the delete
		// button.
		confirmDialog = new ConfirmDialog(this);
	}
		

	/**
	 * onActivityResultイベント処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 finishes with RESULT_OK, and 1 and 2 also move the task to the back
		// first. Code 3 runs the deletion only when the result is RESULT_OK. Any other code is
		// ignored.
		switch (requestCode) {
			case 0:
				setResult(Activity.RESULT_OK);
				this.finish();
				break;
			case 1:
			case 2:
				this.moveTaskToBack(true);
				setResult(Activity.RESULT_OK);
				this.finish();
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					deleteCheckedItems();
				}
				break;
		}
	}
	
	/**
	 * 押下されたボタンに応じて処理をわける
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// When the base class's IsExecClick gate returns false, the click is dropped before any
		// button is handled.
		if (!IsExecClick()) {
			return;
		}
	
		switch (v.getId()) {
			case R.id.deletionView_DeleteButton:		// 削除ボタン
				// The isShowing check keeps a second tap from opening another dialog over the
				// first one. The -1 argument is passed in the title position.
				if (!confirmDialog.isShowing()) {
					confirmDialog.show(-1,R.string.dvs_dialog_confirm_delete_message,
						new DeleteConfirmListener(this,confirmDialog),
						new DialogNegativeListener(confirmDialog ));
				}
				break;
		}
	}

	/*
	 * 各アイテムの選択状態の設定
	 */
	private void setAllItemsChecked(boolean checked) {
	
		ListView delListView = findViewById(R.id.deleteListView);
		BaseAdapter items = (BaseAdapter)delListView.getAdapter();
		
		// The count comes from the ListView, and each row is cast by listType, so a list whose
		// type does not match listType fails at the cast.
		int listCount = delListView.getCount();
		if (listType == 0)
		{
		
			for (int i = 0; i < listCount; i++) {
				DownloadMessage message = (DownloadMessage)items.getItem(i);
				// Received messages with status 0 keep their current check state under both
				// select-all and release-all.
				if (message.getStatus() != 0) {
					message.setChecked(checked);
				} else {
					continue;
				}
			}
		} else {
			for (int i = 0; i < listCount; i++) {
				TransmissionItem titem = (TransmissionItem)items.getItem(i);
				titem.setChecked(checked);
			}
		}
		
		// Without this notification the rows would not redraw their new check marks.
		items.notifyDataSetChanged();
	    
	    Button deleteButton = findViewById(R.id.deletionView_DeleteButton);
	    // The button follows the menu choice: select-all enables it and release-all disables it,
	    // whether or not any row actually changed.
	    deleteButton.setEnabled(checked);
		deleteButton.invalidate();
	}
	
	/*
	 * 選択されているアイテムの削除
	 */
	final void deleteCheckedItems() {
		// Result codes are 0 for success, -1 for storage not mounted, -2 for a file that could not
		// be deleted and -3 for a failed database delete; they are mapped to messages below.
		int result = 0;
		MessageDatabaseHelper helper;
		if (listType == 0) {
			ListView delListView = findViewById(R.id.deleteListView);
			helper = new MessageDatabaseHelper(this);
	
			int listCount = delListView.getCount();
			BaseAdapter items = (BaseAdapter)delListView.getAdapter();
			DownloadMessage ml;
		
			for (int i = 0; i < listCount; i++) {
				ml = (DownloadMessage)items.getItem(i);
				if (ml.isChecked() == true) {
					ReceptionRecord rr = 
						helper.getReception(ml.getDownloadId(), ml.getMsn(), ml.getDate());
					if (rr != null) {
						if (rr.filePath != null) {
							// Storage is checked before the file is touched. Unmounted storage
							// stops the whole loop, and items handled earlier stay deleted.
							if (!StorageUtil.isMounted(rr.filePath)) {
								result = -1;
								break;
							}
							else {
								File file = new File(rr.filePath);
								if (file.exists()) {
									if (!file.delete()) {
										result = -2;
									}
								}
							}
						}
						// The row is removed only when the file step succeeded or the record had
						// no file path. After a -2 the row is kept and the loop stops.
						if (0==result) {
							boolean ret = helper.deleteReception(rr.downloadId, rr.msn, rr.date);
							if (ret != true) {
								result = -3;
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		
		} else {
			// The sent list is handled separately but returns the same result codes.
			result = deleteTransmissionItems();
		}
		int alertId = 0;
		// On success RESULT_OK replaces the RESULT_CANCELED set in onCreate before the screen
		// closes.
		if (result==0) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			
			switch (result) {
				case -1:
					alertId = R.string.dvs_dialog_error_not_inserted_sd;
					break;
				case -2:
					alertId = R.string.dvs_dialog_error_not_deleted;
					break;
				case -3:
					alertId = R.string.dvs_dialog_error_failure_update;
					break;
				default:
					setResult(Activity.RESULT_OK);
					finish();
					break;
			}
			
			// Uses the activity field that onCreate assigns.
			ConfirmDialog confirm = new ConfirmDialog(activity);
		
			DialogPositiveListener opl = null;
			DialogNegativeListener onl = null;
			// Code -1 gets the storage-specific listeners, and every other failure gets the
			// generic error listeners.
			if (result == -1) {
				opl = new SdPositiveListener(this,confirm);
				onl = new SdNegativeListener(this,confirm);
			} else {
				opl = new ErrorPositiveListener(this,confirm);
				onl = new ErrorNegativeListener(this,confirm);
			}		
			
			confirm.show (R.string.dvs_dialog_title_error, alertId, opl, onl);			

		}
	}
	
	/**
	 * Deletes the checked sent items in list order. Each record is looked up by msn, date and send
	 * date, then its file is deleted and then its row. It returns the first failure code, and
	 * items processed before the failure stay deleted. For example, with three checked items whose
	 * second file cannot be deleted, the first item's file and row are gone, -2 is returned and
	 * the third is untouched.
	 */
	private int deleteTransmissionItems() {
		int result = 0;
		
		ListView delListView	= findViewById(R.id.deleteListView);
		MessageDatabaseHelper helper = new MessageDatabaseHelper(this);

		int listCount = delListView.getCount();
		BaseAdapter items = (BaseAdapter)delListView.getAdapter();
		TransmissionItem tl;
		
		for (int i = 0; i < listCount; i++) {
			tl = (TransmissionItem)items.getItem(i);
			if (tl.isChecked() == false) {
				continue;
			} else {
				
				MessageRecord dr = 
					helper.getTransmission(tl.getMsn(), tl.getDate(), tl.getSendDate());
				if (dr != null) {
					if (dr.filePath != null) {
						if (!StorageUtil.isMounted(dr.filePath)) {
							result = -1;
							break;
						}
						else {
							File file = new File(dr.filePath);
							if (file.exists()) {
								if (!file.delete()) {
									result = -2;
									break;
								}
							}
						}
					}
					// The row is deleted even when the record has no file path.
					boolean ret = helper.deleteTransmission(dr.msn, dr.date, dr.sendDate);
					if (ret != true) {
						result = -3;
						break;
					}
				} else {
					continue;
				}
			}
		}
		
		return result;
	}
		

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvs_deletion_activity);

		activity = this;	// システムアラートに使う
		
		// Intentから値を取得する
		Intent intent = getIntent();
		// A missing extra or 0 selects the received list, and any other value selects the sent
		// list.
		if (intent.getIntExtra("configration", 0) == 0) {
			listType = 0;
			setTitle(R.string.dvs_screen_title_reception_deletion);
		} else {
			listType = 1;
			setTitle(R.string.dvs_screen_title_transmission_deletion);
		}
		// Starts as cancelled, so leaving without deleting reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);

		// 削除ボタンの設定
		Button deleteButton = findViewById(R.id.deletionView_DeleteButton);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnTouchListener(this);
		// The button starts disabled.
		deleteButton.setEnabled(false);

		if (listType == 0) {
			@SuppressWarnings("unchecked")
			ArrayList<DownloadMessage> deleteList
			= (ArrayList<DownloadMessage>)intent.getSerializableExtra("list");
			
			// A missing "list" extra closes the screen at once.
			if (deleteList != null) {
				ReceptionAdapter listAdapter 
				= new ReceptionAdapter(this, R.layout.dvs_delete_reception_adapter, deleteList);
				ListView deleteListView	= findViewById(R.id.deleteListView);
				deleteListView.setAdapter(listAdapter);
				deleteListView.invalidate();
				deleteListView.setOnItemClickListener( new ItemClickListener(this, (byte) 0) );
			
				SharedPreferences pref = 
					PreferenceManager.getDefaultSharedPreferences(this);
				// An empty "updated_date" preference leaves the label blank. Otherwise the label
				// shows the prefix resource followed by the stored date.
				String updatedDate = pref.getString("updated_date", "");
				TextView updateTextView 
				= findViewById(R.id.deletionView_UpdatedDateView);
				updateTextView.setVisibility(View.VISIBLE);
				View delDivideView 
				= findViewById(R.id.deletionView_Divider);
				delDivideView.setVisibility(View.VISIBLE);
				if (updatedDate.equals("")) {
					updateTextView.setText(""); 
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(getResources().getString(R.string.dvs_reception_updated));
					sb.append(updatedDate);
					updateTextView.setText(sb.toString()); 
				}
			} else {
				this.finish();
			}
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<TransmissionItem> deleteList
			= (ArrayList<TransmissionItem>)intent.getSerializableExtra("list");
			
			if (deleteList != null) {
				TransmissionListAdapter listAdapter
				= new TransmissionListAdapter(this, R.layout.dvs_delete_transmission_adapter, deleteList);
				ListView deleteListView	= findViewById(R.id.deleteListView);
				deleteListView.setAdapter(listAdapter);
				deleteListView.invalidate();
				deleteListView.setOnItemClickListener( new ItemClickListener(this, (byte) 0) );
			} else {
				this.finish();
			}
		}
	}

	/**
	 * onCreateOptionsMenu
	 * オプションメニューイベント 
	 * 削除一覧のオプションメニュを表示します。
	 * 
	 * @param menu オプションメニュー
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		MenuInflater menuInflater = getMenuInflater();
		// isSeniorLayoutNeeded chooses between two menu resources.
		if (isSeniorLayoutNeeded()) {
			menuInflater.inflate(R.menu.deletion_menu_sinior, menu);
		} else {
			menuInflater.inflate(R.menu.deletion_menu, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}	
		
	/**
	 * onOptionsItemSelected
	 * 　オプションメニュー押下イベント
	 * @param item 選択されたメニュー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		// Only the two selection items are handled here, and every item is still passed to the
		// superclass afterwards.
		switch (item.getItemId()){
			case R.id.menu_dvs_all_select: // 全選択
				setAllItemsChecked(true);
				break; 
			case R.id.menu_dvs_all_release: // 全解除
				setAllItemsChecked(false);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
