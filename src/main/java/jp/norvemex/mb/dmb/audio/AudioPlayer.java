package jp.norvemex.mb.dmb.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.norvemex.mb.dmb.AudioRouter;

/**
 * Plays a voice-message file through one MediaPlayer, on the loudspeaker or, in receiver mode, on
 * the earpiece (see AudioRouter).
 */
public class AudioPlayer {
	private final AudioManager audioManager;
	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completionListener;
	private boolean receiverMode = false;
	private int receiverAudioMode = AudioManager.MODE_IN_COMMUNICATION;

	public AudioPlayer(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Prepares the file for playback; false if it can't be played. */
	public boolean load(String path) {
		stop();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			stop();
			return false;
		}
		player.setOnCompletionListener(completionListener);
		return true;
	}

	public int getDuration() {
		return (player != null) ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return (player != null) ? player.getCurrentPosition() : 0;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
		if (player != null) {
			player.setOnCompletionListener(listener);
		}
	}

	/** Starts playback at msec; false if nothing is loaded or the player refuses. */
	public boolean startAt(int msec) {
		if (player == null) {
			return false;
		}
		try {
			player.seekTo(msec);
			player.start();
		} catch (IllegalStateException e) {
			return false;
		}
		AudioRouter.start(this, audioManager);
		return true;
	}

	/** Continues a paused playback at msec. */
	public boolean resumeAt(int msec) {
		return startAt(msec);
	}

	public boolean isPlaying() {
		return (player != null) && player.isPlaying();
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
		}
		AudioRouter.stop(this);
	}

	/** Ends playback and frees the player; load again before the next start. */
	public void stop() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		AudioRouter.stop(this);
	}

	/** true: the earpiece, false: the loudspeaker. */
	public boolean isReceiverMode() {
		return receiverMode;
	}

	public void setReceiverMode(boolean receiver) {
		receiverMode = receiver;
	}

	/** Audio mode that reaches the earpiece. */
	public int getReceiverAudioMode() {
		return receiverAudioMode;
	}

	/** The screen is leaving: the normal route comes back (the screen has paused playback). */
	public void onActivityPause() {
		AudioRouter.stop(this);
	}

	/** S42HW: the earpiece is reached only in the in-call audio mode. */
	public void applyModelWorkaround() {
		receiverAudioMode = AudioManager.MODE_IN_CALL;
	}
}
