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
		DVSRecordMessageActivity a = activity;
		mp.release();
		a.handler.removeMessages(1);
		if (saveResult == 0) {
			Intent intent = new Intent(a, DVSConfirmTransmissionActivity.class);
			intent.putExtra("extra_send_date", sendDate);
			intent.putExtra("extra_msn", a.msn);
			intent.putExtra("extra_session_id", a.sessionId);
			intent.putExtra("extra_domain_id", a.domainId);
			intent.putExtra("extra_date", date);
			a.startActivity(intent);
		} else {
			ConfirmDialog dialog = new ConfirmDialog(a);
			if (saveResult == -1) {
				dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_capacity_error, new CapacityErrorPositiveListener(a, dialog), new CapacityErrorNegativeListener(a, dialog));
			} else if (saveResult == -3) {
				dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_failure_update, new UpdateErrorPositiveListener(a, dialog), new UpdateErrorNegativeListener(a, dialog));
			} else {
				dialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_failure_save, new SaveErrorPositiveListener(a, dialog), new SaveErrorNegativeListener(a, dialog));
			}
			if (a.recorder != null) {
				a.recorder.release();
			}
			a.recorder = new VoiceRecorder(a);
			a.recorder.setOnInfoListener(a);
			a.recorder.setOnErrorListener(a);
		}
		a.recording = false;
		if (saveResult == 0) {
			a.finish();
		}
	}
}
