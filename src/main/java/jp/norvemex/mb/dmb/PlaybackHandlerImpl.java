package jp.norvemex.mb.dmb;

/**
 * Playback tick of DVSConfirmTransmissionActivity (every 500 ms while playing): a playback that
 * ended without reporting completion is ended as onCompletion does.
 */
final class PlaybackHandlerImpl extends PlaybackHandler {
	private final DVSConfirmTransmissionActivity activity;

	PlaybackHandlerImpl(DVSConfirmTransmissionActivity activity) {
		this.activity = activity;
	}

	@Override
	long tick() {
		if (activity.audioPlayer.isPlaying()) {
			return 500;
		}
		activity.onCompletion(null);
		return -1;
	}
}
