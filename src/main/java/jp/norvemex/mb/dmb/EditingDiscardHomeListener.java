package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Discard the recording?" after Home on DVSConfirmTransmissionActivity: deletes it and returns to
 * the main screen, as request code 4 does.
 */
final class EditingDiscardHomeListener extends DialogPositiveListener {
    final DVSConfirmTransmissionActivity screen;

    EditingDiscardHomeListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        if (screen.deleteVoiceFile()) {
            screen.goToMain();
        }
    }
}
