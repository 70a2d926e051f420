package jp.norvemex.mb.dmb.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays a short sound from res/raw, such as the "recording complete" sound. The caller sets its
 * completion listener on mediaPlayer.
 */
public class VoicePlayer {
	public final MediaPlayer mediaPlayer = new MediaPlayer();
	private final Context context;

	public VoicePlayer(Context context) {
		this.context = context;
	}

	public void load(int rawRes) {
		try {
			mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawRes));
			mediaPlayer.prepare();
		} catch (Exception e) {
		}
	}

	/** Plays from msec. */
	public void play(int msec) {
		try {
			mediaPlayer.seekTo(msec);
			mediaPlayer.start();
		} catch (RuntimeException e) {
		}
	}
}
