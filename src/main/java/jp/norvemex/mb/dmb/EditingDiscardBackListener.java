package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Discard the recording?" after Back on DVSConfirmTransmissionActivity: deletes it and goes back
 * to the recording screen (request code 9).
 */
final class EditingDiscardBackListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    EditingDiscardBackListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.openRecordScreen();
    }
}
