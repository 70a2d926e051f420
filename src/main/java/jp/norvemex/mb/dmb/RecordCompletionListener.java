/*
 * Runs once the completion sound ends. It frees that sound's player and drops pending what-1
 * messages. Then it either starts the confirmation screen with the take's dates and the activity's
 * msn, session and domain ids and finishes, or shows the error that saveResult selects and
 * replaces the recorder.
 */
package jp.norvemex.mb.dmb;

import android.content.Intent;
import android.media.MediaPlayer;

import jp.norvemex.mb.dmb.audio.VoiceRecorder;

/**
 * After the "recording complete" sound of a take that reached the time limit, acts on the result
 * of its automatic save as DVSRecordMessageActivity does after a manual stop: success opens the
 * confirmation screen, a failure shows its error and readies a new recorder.
 */
final class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
	private final DVSRecordMessageActivity activity;
	private final int saveResult;
	private final String sendDate;
	private final String date;

	RecordCompletionListener(DVSRecordMessageActivity activity, int saveResult, String sendDate, String date) {
		this.activity = activity;
		this.saveResult = saveResult;
		this.sendDate = sendDate;
		this.date = date;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		activity.handler.removeMessages(1);
		// A saveResult of 0 means saved; -1 shows the capacity error, -3 the update error, and any
		// other value the save error.
		if (saveResult == 0) {
			Intent intent = new Intent(activity, DVSConfirmTransmissionActivity.class);
			intent.putExtra("extra_send_date", sendDate);
			intent.putExtra("extra_msn", activity.msn);
			intent.putExtra("extra_session_id", activity.sessionId);
			intent.putExtra("extra_domain_id", activity.domainId);
			intent.putExtra("extra_date", date);
			activity.startActivity(intent);
		} else {
			ConfirmDialog dialog = new ConfirmDialog(activity);
			if (saveResult == -1) {
				dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_capacity_error, new CapacityErrorPositiveListener(activity, dialog), new CapacityErrorNegativeListener(activity, dialog));
			} else if (saveResult == -3) {
				dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_failure_update, new UpdateErrorPositiveListener(activity, dialog), new UpdateErrorNegativeListener(activity, dialog));
			} else {
				dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_failure_save, new SaveErrorPositiveListener(activity, dialog), new SaveErrorNegativeListener(activity, dialog));
			}
			// The old recorder is released before a new one takes its place, and the activity is
			// set again as listener for the new one's info and error events.
			if (activity.recorder != null) {
				activity.recorder.release();
			}
			activity.recorder = new VoiceRecorder(activity);
			activity.recorder.setOnInfoListener(activity);
			activity.recorder.setOnErrorListener(activity);
		}
		activity.recording = false;
		// The screen finishes only after a successful save, so the confirmation screen replaces
		// it; after an error it stays under its dialog.
		if (saveResult == 0) {
			activity.finish();
		}
	}
}
