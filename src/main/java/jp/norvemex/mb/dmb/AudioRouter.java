package jp.norvemex.mb.dmb;

import android.media.AudioManager;

import jp.norvemex.mb.dmb.audio.AudioPlayer;

/**
 * Routes voice-message playback to the loudspeaker or, in receiver mode, to the earpiece through
 * AudioManager. The route is applied while a player plays and put back to normal when it stops.
 */
public final class AudioRouter {
	private static AudioPlayer playing;
	private static AudioManager audioManager;

	private AudioRouter() {
	}

	/** A player started: its route is applied. */
	public static void start(AudioPlayer player, AudioManager manager) {
		playing = player;
		audioManager = manager;
		update();
	}

	/** A player paused or stopped: the normal route comes back. */
	public static void stop(AudioPlayer player) {
		if (playing == player && audioManager != null) {
			playing = null;
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	/** Applies the mode of the playing player, after it was switched. */
	public static void update() {
		if (playing == null || audioManager == null) {
			return;
		}
		boolean receiver = playing.isReceiverMode();
		audioManager.setMode(receiver ? playing.getReceiverAudioMode() : AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(!receiver);
	}
}
