package jp.norvemex.mb.dmb;

/**
 * Cancel of "save failed" when DVSConfirmTransmissionActivity cannot rename the recording: nothing
 * is sent.
 */
final class RenameCancelListener extends DialogNegativeListener {
    RenameCancelListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
