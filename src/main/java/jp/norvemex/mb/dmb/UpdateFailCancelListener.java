package jp.norvemex.mb.dmb;

/**
 * Cancel of "update failed" on DVSConfirmTransmissionActivity: nothing is sent.
 */
final class UpdateFailCancelListener extends DialogNegativeListener {
    UpdateFailCancelListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
