package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Retry of "no SD card" while DVSConfirmTransmissionActivity deletes the recording: tries again to
 * delete it and open the recording screen (request codes 3 and 9).
 */
final class SdCardSaveRetryListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    SdCardSaveRetryListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.openRecordScreen();
    }
}
