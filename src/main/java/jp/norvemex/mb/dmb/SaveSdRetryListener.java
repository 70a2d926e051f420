package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Retry of "no SD card" while DVSConfirmTransmissionActivity saves the recording for sending
 * (request code 5).
 */
final class SaveSdRetryListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    SaveSdRetryListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.saveTransmission();
    }
}
