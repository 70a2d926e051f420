package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Retry of "no SD card" while DVSPlayMessageActivity deletes a sent message (request code 3).
 */
final class TransmissionDeleteListener extends DialogPositiveListener {
    final DVSPlayMessageActivity screen;

    TransmissionDeleteListener(DVSPlayMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.deleteMessage();
    }
}
