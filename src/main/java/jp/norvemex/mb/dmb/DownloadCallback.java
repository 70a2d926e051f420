package jp.norvemex.mb.dmb;

import android.app.Activity;

/** Completion of a download: DVSReceptionActivity plays the message (request code 4). */
final class DownloadCallback {
	final DVSReceptionActivity screen;

	DownloadCallback(DVSReceptionActivity screen) {
		this.screen = screen;
	}

	void onDownloaded() {
		screen.onActivityResult(4, Activity.RESULT_OK, null);
	}
}
