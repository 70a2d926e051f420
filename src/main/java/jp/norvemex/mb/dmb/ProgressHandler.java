package jp.norvemex.mb.dmb;

import jp.norvemex.mb.dmb.audio.AudioPlayer;

/**
 * Progress tick of DVSPlayMessageActivity (every 100 ms while audio runs): the seek bar follows
 * the playback position.
 */
final class ProgressHandler extends ProgressHandlerBase {
	private final DVSPlayMessageActivity activity;

	ProgressHandler(DVSPlayMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	long tick() {
		AudioPlayer player = activity.playbackController;
		if (!player.isPlaying()) {
			return -1;
		}
		activity.seekBar.setProgress(player.getCurrentPosition());
		return 100;
	}
}
