package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Retry of "save failed" when DVSConfirmTransmissionActivity cannot rename the recording (request
 * code 5).
 */
final class RenameRetryListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    RenameRetryListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.saveTransmission();
    }
}
