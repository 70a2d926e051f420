package jp.norvemex.mb.dmb;

/**
 * Cancel of "no SD card" while DVSPlayMessageActivity deletes a sent message: the message stays.
 */
final class TransmissionCancelListener extends DialogNegativeListener {
    TransmissionCancelListener(DVSPlayMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
