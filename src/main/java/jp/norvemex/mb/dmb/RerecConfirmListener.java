package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Record again?" of DVSConfirmTransmissionActivity: deletes the recording and opens the recording
 * screen (request code 3).
 */
final class RerecConfirmListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    RerecConfirmListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.openRecordScreen();
    }
}
