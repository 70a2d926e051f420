package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Retry of "update failed" on DVSConfirmTransmissionActivity: saves and sends the recording again
 * (request code 5).
 */
final class UpdateFailRetryListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    UpdateFailRetryListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.saveTransmission();
    }
}
