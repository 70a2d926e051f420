package jp.norvemex.mb.dmb.audio;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.norvemex.mb.dmb.MessageDatabaseHelper;
import jp.norvemex.mb.dmb.R;

/**
 * Records one take into the temporary voice file (files directory, string
 * dvs_temporary_voice_file_name), at most MAX_DURATION_MS long (the end is reported through
 * onInfo as MEDIA_RECORDER_INFO_MAX_DURATION_REACHED). save keeps the take as
 * files/dvs/send/s&lt;msn&gt;&lt;sendDate&gt;.3gp and adds its transmission row, not sent.
 */
public class VoiceRecorder {
	private static final int MAX_DURATION_MS = 30000;

	private final Context context;
	private final MediaRecorder recorder = new MediaRecorder();
	private String date;
	private String sendDate;

	public VoiceRecorder(Context context) {
		this.context = context;
	}

	private File takeFile() {
		return new File(context.getFilesDir(), context.getString(R.string.dvs_temporary_voice_file_name));
	}

	public void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
		recorder.setOnInfoListener(listener);
	}

	public void setOnErrorListener(MediaRecorder.OnErrorListener listener) {
		recorder.setOnErrorListener(listener);
	}

	/** Starts a take; false if the recorder can't start. */
	public boolean start() {
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(takeFile().getPath());
			recorder.setMaxDuration(MAX_DURATION_MS);
			recorder.prepare();
			recorder.start();
			return true;
		} catch (Exception e) {
			recorder.reset();
			return false;
		}
	}

	public void stop() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
		}
	}

	public void reset() {
		recorder.reset();
	}

	public void release() {
		recorder.release();
	}

	/**
	 * Keeps the take and adds its transmission row (state 0, arrival 0: not sent).
	 * @return 0 saved, -1 not enough room, -2 the take could not be kept, -3 the row could not be
	 *         written
	 */
	public int save(String msn) {
		Date now = new Date();
		sendDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
		date = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now) + "T" + new SimpleDateFormat("HH:mm", Locale.US).format(now);

		File take = takeFile();
		File dir = new File(context.getFilesDir(), "dvs/send");
		dir.mkdirs();
		if (!take.exists()) {
			return -2;
		}
		if (dir.getUsableSpace() < take.length()) {
			return -1;
		}
		File kept = new File(dir, "s" + msn + sendDate + ".3gp");
		if (!take.renameTo(kept)) {
			return -2;
		}
		MessageDatabaseHelper database = new MessageDatabaseHelper(context);
		if (!database.addTransmission(msn, date, sendDate, 0, 0)
				|| !database.updateTransmissionFilePath(msn, date, sendDate, kept.getPath())) {
			return -3;
		}
		return 0;
	}

	/** Date key of the saved row, "yyyy/MM/ddTHH:mm". */
	public String getDate() {
		return date;
	}

	/** Send-date key of the saved row, "yyyyMMddHHmmss". */
	public String getSendDate() {
		return sendDate;
	}
}
