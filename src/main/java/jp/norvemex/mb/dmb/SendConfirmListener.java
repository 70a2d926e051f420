package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Send this message?" of DVSConfirmTransmissionActivity: saves and sends the recording, as
 * request code 5 does.
 */
final class SendConfirmListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    SendConfirmListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.saveTransmission();
    }
}
