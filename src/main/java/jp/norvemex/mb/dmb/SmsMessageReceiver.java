/*
 * Handles incoming SMS broadcasts by joining the PDUs into one body. A message counts as a service
 * message only when its sender equals the configured reception-from number and its body starts
 * with 災害用音声お届け. Service messages may halt further delivery of the broadcast. They are then
 * classified by keyword as reception (100), send confirmation (102) or send deletion (103),
 * parsed, written through MessageDatabaseHelper and announced by a notification. Per-type counters
 * live in the PREF_SMS_COUNTER preferences file: showNotification increments them and
 * resetCounters zeroes them. The context field is set at the start of onReceive, and the helpers
 * rely on it.
 */
package jp.norvemex.mb.dmb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsMessage;

public class SmsMessageReceiver extends BroadcastReceiver {
	/**
	 * Set for each broadcast in onReceive; showNotification and the counter helpers read it.
	 */
	private Context context = null;
	/* 送信元 */
	private String senderNumber = null;

	/**
	 * 通知条件に応じて、通知メッセージ等処理する
	 * 
	 * @param id
	 * @param message
	 * @param stringId
	 * @param transitionActivityClass
	 */
	private void showNotification(int id, SmsMessageBase message, int stringId,
			Class<?> transitionActivityClass) {
		// 通知タイトル用の表示名を取得する
		AddressResolver addressResolver = new AddressResolver(context);
		// The first resolved name becomes the notification title.
		String[] addresses = addressResolver
				.resolveNames(message.getPhoneNumber());

		// 通知、ステータスバーの処理
		Intent intent = new Intent(context, transitionActivityClass);

		int contentCount = 0;
		// The counter is chosen by exact class match, not instanceof; any other class leaves
		// contentCount at 0.
		if (message.getClass().equals(ReceptionMessage.class)) {// 受信メッセージの場合
			incrementCounter("RECEPTION_COUNTER");
			contentCount = getCounter("RECEPTION_COUNTER");
		} else if (message.getClass().equals(SendMessage.class)) {// 送信メッセージの場合
			incrementCounter("SEND_COUNTER");
			contentCount = getCounter("SEND_COUNTER");
		}
		//通知領域から起動することを明確にする
		intent.putExtra("IsIntentFromNotification", true);		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		try {
	    	//通知領域から起動したことを明確にする
			intent.putExtra("intent_from_notification", true);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = null;

			// API 15 and below set the Notification fields directly and use setLatestEventInfo;
			// newer versions use Notification.Builder with the same icon, ticker, sound, vibration
			// and texts.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				notification = new Notification();
				notification.icon = R.drawable.adr_nt_01;//アイコン
				notification.tickerText = context.getResources().getString(R.string.dvs_sms_send_tickerText);//初期表示文字列
				notification.when = System.currentTimeMillis();
				notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;//通知音
				// The pattern starts with a wait, then alternates on and off durations in
				// milliseconds.
				notification.vibrate = new long[] { 500, 500, 500, 500 };//バイブレーション
				notification.setLatestEventInfo(context, addresses[0],
						String.format(context.getResources().getString(stringId), contentCount),
						contentIntent);
			} else {
				Notification.Builder builder = new Notification.Builder(context);
				builder.setSmallIcon(R.drawable.adr_nt_01);//アイコン
				builder.setTicker(context.getResources().getString(R.string.dvs_sms_send_tickerText));//初期表示文字列
				builder.setWhen(System.currentTimeMillis());
				builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);//通知音
				builder.setVibrate(new long[] { 500, 500, 500, 500 });//バイブレーション
				builder.setContentTitle(addresses[0]);
				// The string resource is a format filled with the counter; for example, the third
				// uncleared reception gives contentCount 3.
				builder.setContentText(String.format(context.getResources().getString(stringId), contentCount));
				builder.setContentIntent(contentIntent);
				notification = builder.build();
			}

			// Reception uses id 100 and transmissions id 101, so each kind keeps one entry, and
			// each new message replaces the previous one.
			notificationMgr.cancel(id);
			notificationMgr.notify(id, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 通知カウンタをクリア
	 * 
	 * @param context
	 */
	public static void resetCounters(Context context) {
		SharedPreferences preference = context.getSharedPreferences("PREF_SMS_COUNTER", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("SEND_COUNTER", 0);
		editor.putInt("RECEPTION_COUNTER", 0);
		// commit writes synchronously, so the counters are already zero when the caller continues.
		editor.commit();
	}

	/**
	 * 受信時は通知カウンタ１カウントアップ
	 * 
	 * @param key
	 */
	private void incrementCounter(String key) {
		SharedPreferences preference = context.getSharedPreferences("PREF_SMS_COUNTER", Context.MODE_PRIVATE);
		// A missing key reads as 0, so the first increment stores 1.
		int counter = preference.getInt(key, 0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(key, counter + 1);
		editor.commit();
	}

	/**
	 * 通知カウンタ表示用
	 * 
	 * @param key
	 * @return カウンタ値
	 */
	private int getCounter(String key) {
		int count = 0; 
		SharedPreferences preference = context.getSharedPreferences("PREF_SMS_COUNTER", Context.MODE_PRIVATE);
		count = preference.getInt(key, 0);
		
		return count;
	}

	/**
	 * SMS受信処理
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// インテントからメッセージを取り出す
		Bundle data = intent.getExtras();
		// Broadcasts without extras, or without a pdus entry, are ignored.
		if (data == null) {
			return ;
		}

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		// The default 950001 applies until the test settings screen stores another number under
		// this key.
		senderNumber = preference.getString("dvs_reception_from_number_key", "950001");
		// SMSメッセージの受信
		Object[] pdus = (Object[]) data.get("pdus");
		
		if(pdus == null){
			return; // null の場合は処理しない
		}
		
		SmsMessage smsMessage[] = new SmsMessage[pdus.length];
		String body = "";
		String address = "";
		// メッセージボディを連結
		for (int n = 0; n < smsMessage.length; n++) {
			smsMessage[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
			address = smsMessage[n].getOriginatingAddress(); //電話番号
			body += smsMessage[n].getMessageBody(); //内容
		}
		// Carriage returns are stripped before the prefix and keyword checks.
		body = body.replaceAll("\r", "");//「\r」を除去
		
		boolean serviceMessage = false;
		
		//送信元番号、テキスト比較
		if (address.equals(senderNumber) && body.startsWith("災害用音声お届け")) serviceMessage = true;
		
		if (serviceMessage) {
			//SMS配信伝文であるため、取り扱い処理へ移行
			//IMSI同意済み、またはシニア向け機種の場合はブロードキャストを中断する
			if(DMBIntegrateActivity.isAgreementUsedIMSI(this.context) || DVSCommonActivity.isSeniorModels()) {
				// abortBroadcast stops lower-priority receivers of the ordered SMS broadcast from
				// getting it; when neither condition holds, other receivers still see it.
				abortBroadcast();
			}
			
			// Keywords are tested in this order, so a body holding both 受信 and 確認 counts as
			// reception (100); a body with none keeps -1 and falls to the default case.
			int type = -1;
			if (body.indexOf("受信") != -1) {
				// 受信
				type = 100;
			} else if (body.indexOf("確認") != -1) {
				// 送信確認
				type = 102;
			} else if (body.indexOf("削除") != -1) {
				// 送信削除
				type = 103;
			}
			MessageDatabaseHelper database = new MessageDatabaseHelper(context);
			switch (type) {
			case 100: {
				ReceptionMessage receptionMessage = new ReceptionMessage(this, body);
				
				// A message that fails validation is neither stored nor announced.
				if(receptionMessage.isValid()) {
					database.insertReceptionMessage(receptionMessage.getReceptionDate(), receptionMessage.getPhoneNumber(), receptionMessage.getSendDate(), receptionMessage.getMessageId());// DB保存
					showNotification(100, receptionMessage, R.string.dvs_sms_receive_contentText, DVSReceptionActivity.class);
				}
				break;
			}
			case 102:
			case 103: {
				SendMessage message = new SendMessage(this, body);
				if(message.isValid()) {
					// Confirmation (102) stores transmission state 1 and deletion (103) stores
					// state 2; both use notification id 101 and open the transmission list.
					database.updateTransmissionState(message.getPhoneNumber(), message.getMessageId(), type == 102 ? 1 : 2);
					showNotification(101, message, type == 102 ? R.string.dvs_sms_send_confirm_contentText : R.string.dvs_sms_send_delete_contentText, DVSTransmissionActivity.class);
				}
				break;
			}
			default: // 未定義
			}
		}
	}
}
