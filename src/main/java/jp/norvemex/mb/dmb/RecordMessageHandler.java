package jp.norvemex.mb.dmb;

import android.widget.TextView;

/**
 * Recording tick of DVSRecordMessageActivity (every delayMillis while recording): moves the
 * progress bar and counts the remaining seconds down to 0.
 */
final class RecordMessageHandler extends MessageHandler {
	private final DVSRecordMessageActivity activity;

	RecordMessageHandler(DVSRecordMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	long tick() {
		if (!activity.recording) {
			return -1;
		}
		activity.progress++;
		activity.progressBar.setProgress(activity.progress);
		if (activity.progress % (1000 / activity.delayMillis) == 0) {
			activity.recordSeconds--;
			((TextView)activity.findViewById(R.id.dvs_record_message_time_text)).setText(String.format(activity.getString(R.string.dvs_record_message_time), activity.recordSeconds));
		}
		return (activity.recordSeconds > 0) ? activity.delayMillis : -1;
	}
}
