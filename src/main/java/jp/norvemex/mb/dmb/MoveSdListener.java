package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Close listener of the "saved to the SD card" notice of DVSPlayMessageActivity: opens the screen
 * again for the moved file (request code 6).
 */
final class MoveSdListener implements DialogInterface.OnDismissListener {
    final DVSPlayMessageActivity screen;

    MoveSdListener(DVSPlayMessageActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        screen.relaunchSelf();
    }
}
