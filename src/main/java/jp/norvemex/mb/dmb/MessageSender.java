package jp.norvemex.mb.dmb;

import android.app.Activity;

/**
 * The resend (type 6) of DVSPlayMessageActivity: the upload without a number check. Success
 * returns to the main screen (request code 8); an error's alert comes back with request code 11
 * (OK sends again).
 */
final class MessageSender extends CustomAddressLookup {
	MessageSender(DVSPlayMessageActivity screen, Activity activity) {
		super(screen, activity, 6, 11);
	}

	/** path null or empty: the voice data of the row (msn, sentDateTime, fileTimestamp). */
	final void send(String path, String msn, String sentDateTime, String fileTimestamp) {
		start(path, msn, sentDateTime, fileTimestamp);
	}

	@Override
	void onSuccess() {
		((DVSPlayMessageActivity) screen).onActivityResult(8, Activity.RESULT_OK, null);
	}
}
