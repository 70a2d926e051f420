package jp.norvemex.mb.dmb;

/**
 * Cancel of "no SD card" while DVSConfirmTransmissionActivity saves the recording for sending:
 * nothing is sent.
 */
final class SaveSdCancelListener extends DialogNegativeListener {
    SaveSdCancelListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
