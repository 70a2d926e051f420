package jp.norvemex.mb.dmb;

/**
 * Cancel of a failed delete: of the recording on DVSConfirmTransmissionActivity, or of the message
 * on DVSPlayMessageActivity (no SD card). Nothing is deleted.
 */
final class DeleteCancelListener extends DialogNegativeListener {
    DeleteCancelListener(DVSCommonActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
