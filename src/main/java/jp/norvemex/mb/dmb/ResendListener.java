/*
 * Ties the dialog's OK button to the play screen: the base listener's click handling runs first,
 * then updateSentRecord starts the resend.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Send this message again?" of DVSPlayMessageActivity: resends it (request code 1).
 */
final class ResendListener extends DialogPositiveListener {
    final DVSPlayMessageActivity screen;

    ResendListener(DVSPlayMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.updateSentRecord();
    }
}
