/*
 * Lists sent voice messages read from MessageDatabaseHelper and lets the user open one for
 * playback, delete entries through DVSDeletionActivity, or toggle speaker output. onCreate first
 * checks an IMSI usage agreement; if it is not accepted, it redirects to DMBIntegrateActivity and
 * finishes. Otherwise setupViews fills items from the database and shows either the list layout or
 * an empty layout. A launch from a notification clears notifications and counters, starts a
 * DeliveryTask and records whether audio should resume on return. The voice button's checked state
 * is kept as the inverse of lifecycleHelper's speaker state.
 */
package jp.norvemex.mb.dmb;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class DVSTransmissionActivity extends DVSCommonActivity implements View.OnClickListener, View.OnKeyListener {
	/**
	 * Rebuilt on every setupViews call and handed whole to the deletion screen as an extra.
	 */
	ArrayList items = null;
	DVSCustomToggleButton voiceButton;

	private void setupViews() {
		items = new ArrayList();
		
		// fillList returns false when there are no sent messages; the empty layout is then shown
		// with its delete button disabled, since there is nothing to delete.
		if( items == null || !fillList(items) ) {
			this.setContentView(R.layout.dvs_transmission_activity_no_message);
			Button deleteButton = findViewById(R.id.transmissionView_DeleteButton);
	 		deleteButton.setEnabled(false);
	 		deleteButton.invalidate();
		} else {
			this.setContentView(R.layout.dvs_transmission_activity);
			//-------------- adapter
			TransmissionListAdapter adapter = new TransmissionListAdapter(this,
														R.layout.dvs_transmission_adapter, items);
			ListView listView = findViewById(R.id.transmissionListView);
			listView.setAdapter(adapter);
			
			
			listView.invalidate();
			listView.setOnItemClickListener(new TransmissionItemClickListener(this));
		}
		
		// Both layouts need a voice and a delete button with these ids, because the listeners are
		// attached after either branch.
		voiceButton = findViewById(R.id.transmissionView_VoiceButton);
		Button deleteButton = findViewById(R.id.transmissionView_DeleteButton);
		
		voiceButton.setOnClickListener(this);
		voiceButton.setOnTouchListener(this);
		voiceButton.setOnKeyListener(this);
		// Checked means speaker off: with the speaker on, the button starts unchecked.
		voiceButton.setChecked(!lifecycleHelper.isSpeakerOn());
		deleteButton.setOnClickListener(this);
		deleteButton.setOnTouchListener(this);
		deleteButton.setOnKeyListener(this);
	}

	// 選択された送信メッセージを再生画面で表示する
	static void showMessage(DVSTransmissionActivity activity, TransmissionItem item, String displayName) {
		boolean found = false;
		// Finds the full record by the list item's msn, date and send date.
		MessageRecord record = new MessageDatabaseHelper(activity).getTransmission(item.getMsn(),
				item.getDate(), item.getSendDate());
		// Voice data held in the record counts as playable at once; otherwise the message is
		// playable only if its file exists. A path on unmounted storage shows the SD-card error
		// and returns without the not-found dialog.
		if (record.voiceData == null) {
			if (record.filePath != null) {
				if (!StorageUtil.isMounted(record.filePath)) {
					// SDカードが利用できない
					ConfirmDialog dialog = new ConfirmDialog(activity);
					dialog.show(-1, R.string.dvs_dialog_error_not_inserted_sd, new DialogPositiveListener(dialog),
							new DialogNegativeListener(dialog));
					return;
				}
				if (new File(record.filePath).exists()) {
					found = true;
				}
			}
		} else {
			found = true;
		}
		if (found) {
			// filePath is passed even when null, which happens when the audio sits in voiceData.
			Intent intent = new Intent(activity, DVSPlayMessageActivity.class);
			intent.putExtra("msn", record.msn);
			intent.putExtra("date", record.date);
			intent.putExtra("send_date", record.sendDate);
			intent.putExtra("transmission_state", record.transmissionState);
			intent.putExtra("arrival_state", record.arrivalState);
			intent.putExtra("file_name", record.filePath);
			intent.putExtra("display_name", displayName);
			activity.startActivity(intent);
		} else {
			ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_report_not_found_message,
					new DialogPositiveListener(dialog), new DialogNegativeListener(dialog));
		}
	}

	/**
	 * Returns true only when at least one sent message was copied. A null result from
	 * getSentMessages counts as zero messages.
	 */
	private boolean fillList(ArrayList data) {
		boolean ret = false;
		
        MessageDatabaseHelper messageDB = new MessageDatabaseHelper( this );
        
        ArrayList arrayList = messageDB.getSentMessages();
		int count = (arrayList != null) ? arrayList.size() : 0;
		
		if( count != 0 ) {
			for( int i = 0 ; i < count ; i++ ) {
				// Each item is added and then filled through data.get(i), so index i matches the
				// new item only if data starts empty, as it does from setupViews.
				data.add(new TransmissionItem());
				((TransmissionItem)data.get(i)).setMsn(((MessageRecord)arrayList.get(i)).msn);
				((TransmissionItem)data.get(i)).setTransmissionState(((MessageRecord)arrayList.get(i)).transmissionState);
				((TransmissionItem)data.get(i)).setArrivalState(((MessageRecord)arrayList.get(i)).arrivalState);
				((TransmissionItem)data.get(i)).setDate(((MessageRecord)arrayList.get(i)).date);
				((TransmissionItem)data.get(i)).setSendDate(((MessageRecord)arrayList.get(i)).sendDate);
			}
			ret = true;
		}
			
		return ret;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Code 0 is the deletion screen opened in onClick; RESULT_OK rebuilds the list because
			// entries may have been removed.
			case 0:
				// 削除画面からの戻り
		        if( resultCode == RESULT_OK ) {
		            // リストデータを再描画する
		            setupViews();
		        }
				break;
			// If onCreate marked audio as suspended, this return resumes it and clears the flag,
			// so it resumes only once.
			case 3:
				if (suspended) {
					// 中断していた音声を再開する
					suspended = false;
					if (lifecycleHelper != null) {
						lifecycleHelper.resume();
					}
				}
				break;
			default:
				break;
		}
	}

	private boolean fromNotification = false;
	@Override
	public void onBackPressed() {
		// After a notification launch, back first opens DVSMainActivity with CLEAR_TOP, then the
		// default handling finishes this screen.
		if(fromNotification == true) {
			//通知バーから起動時は、メイン画面へ戻る
			Intent intent = new Intent(this, DVSMainActivity.class);
			intent.putExtra("IsIntentFromNotification", fromNotification);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		super.onBackPressed();
	}

	
	//ボタンクリック
	@Override
	public void onClick(View v) {
		super.onClick(v);
		boolean audio;
		
		// IsExecClick gates the whole switch; when it returns false, no button action runs.
		if(IsExecClick())
		switch (v.getId()) {
			case R.id.transmissionView_DeleteButton: { //削除ボタン
				// Audio is paused before opening the deletion screen; the result returns through
				// onActivityResult code 0.
				if (lifecycleHelper != null) {
					// 音声出力を停止
					lifecycleHelper.pause();
				}
				// メッセージ一覧から直接、削除画面へ
				Intent intent = new Intent(this, DVSDeletionActivity.class);
				intent.putExtra("configration", 1);
				intent.putExtra("list", items);
	            startActivityForResult(intent, 0);
				break;
			}
			case R.id.transmissionView_VoiceButton: { //音声ボタン
				if (lifecycleHelper != null) {
					// Example: speaker on gives audio true while the button was set unchecked; the
					// test passes, the button becomes checked and the speaker is turned off,
					// keeping checked equal to not speakerOn.
					audio = lifecycleHelper.isSpeakerOn();
					// 音声出力を切り替える
					if(audio != voiceButton.isChecked()) {
						voiceButton.setChecked(audio);
						lifecycleHelper.setSpeakerOn(!audio);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent lIntent;
		ConfirmDialog.setEnabled(true);
		MigrationHelper migrationHelper = new MigrationHelper(this);
		int migrationType = MigrationHelper.getMigrationState();
		// Migration state 2 clears migration data and resets the IMSI agreement, so the check
		// below then sends the user to the agreement screen.
		if(migrationType == 2){
			MigrationHelper.resetMigrationState();
			MigrationHelper.deleteMigrationData();
			DMBIntegrateActivity.setAgreementUsedIMSI(this, false);
		}
		
		//利用規約同意を確認(IMSI)
		if (!DMBIntegrateActivity.isAgreementUsedIMSI(this)) {
			
			lIntent = new Intent(this, DMBIntegrateActivity.class);
			// The notification flag is passed on so the agreement screen knows how this launch
			// began.
			if(getIntent().hasExtra("intent_from_notification")){
				lIntent.putExtra("intent_from_notification", true);			
			}
			lIntent.putExtra("intent_from_transmission_activity", true);
			lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
			finish();
		} else {
			if(getIntent().hasExtra("intent_from_notification")){
				 fromNotification = true;
				// 通知領域から起動したときのみチェックする
				if (lifecycleHelper != null && lifecycleHelper.isSpeakerOn() == true) {
					// 現在音声出力中
					// 戻ったときに音声を再開させるフラグを立てる
					suspended = true;
				}
				
				// 通知（通知領域）のキャンセル
				NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// cancelAll removes all of this app's notifications, both the reception and
				// transmission ones, and resetCounters zeroes the counts they display.
				manager.cancelAll();
				// カウンタのクリア
				SmsMessageReceiver.resetCounters(this);
				DeliveryTask task = new DeliveryTask(this, this);
				task.startTask();
			}
			setupViews();
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		super.onKey(v, keyCode, event);
		// The base class handles the key first; the base onKeyUp result is then returned as
		// whether the event was consumed.
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Resyncs the voice button every time the screen returns, since the speaker state may change
	 * while it is hidden.
	 */
	@Override
	public void onResume() {
		// ベースクラスから
		super.onResume();
		// 音声の状態を取得して、ボタンの押下状態を設定する
		voiceButton.setChecked(!lifecycleHelper.isSpeakerOn());
	}
}
