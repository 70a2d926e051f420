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
		DVSRecordMessageActivity a = activity;
		if (!a.recording) {
			return -1;
		}
		a.progress++;
		a.progressBar.setProgress(a.progress);
		if (a.progress % (1000 / a.delayMillis) == 0) {
			a.recordSeconds--;
			((TextView)a.findViewById(R.id.dvs_record_message_time_text)).setText(String.format(a.getString(R.string.dvs_record_message_time), new Object [] { Integer.valueOf(a.recordSeconds) }));
		}
		return (a.recordSeconds > 0) ? a.delayMillis : -1;
	}
}
