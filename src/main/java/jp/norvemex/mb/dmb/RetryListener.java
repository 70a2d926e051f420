package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Retry of an error on DVSPlayMessageActivity: opens the message again from the database, so the
 * failed step can be repeated (request code 6).
 */
final class RetryListener extends DialogPositiveListener {
    final DVSPlayMessageActivity screen;

    RetryListener(DVSPlayMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.relaunchSelf();
    }
}
