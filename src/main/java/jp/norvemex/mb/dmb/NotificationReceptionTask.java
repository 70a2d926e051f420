package jp.norvemex.mb.dmb;

import android.app.Activity;

/**
 * The received-list update started from the service's notification. When it is done, with or
 * without an error alert, DVSReceptionActivity gets request code 8 (list shown again, voice guide
 * resumed).
 */
final class NotificationReceptionTask extends ReceptionTaskLoader {
	NotificationReceptionTask(DVSReceptionActivity screen, DVSReceptionActivity activity) {
		super(screen, 8);
	}

	@Override
	void onSuccess() {
		((DVSReceptionActivity) screen).onActivityResult(8, Activity.RESULT_OK, null);
	}
}
