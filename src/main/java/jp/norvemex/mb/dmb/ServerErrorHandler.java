package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.os.Build;

/**
 * Error 304 from the voice server: the stored keys are reset as DmbServerRequest.reportError does
 * for the same code.
 */
final class ServerErrorHandler {
	static void handle(Activity activity) {
		new SessionHelper(activity);
		if (Build.VERSION.SDK_INT >= 29) {
			SessionHelper.clearPreferences(activity);
		} else {
			int simStatus = SessionHelper.getSimStatus();
			if (simStatus == 2) {
				SessionHelper.clearPreferences(activity);
			} else if (simStatus == 0) {
				String phoneNumber = PhoneLocaleUtils.getPhoneNumber2(activity);
				if (!"".equals(phoneNumber) && !"+".equals(phoneNumber)) {
					SessionHelper.saveEncryptedKey(phoneNumber);
				}
			}
		}
	}
}
