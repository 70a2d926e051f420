package jp.norvemex.mb.dmb;

/**
 * Cancel of "no SD card" while DVSConfirmTransmissionActivity deletes the recording: the recording
 * stays.
 */
final class SdCardSaveCancelListener extends DialogNegativeListener {
    SdCardSaveCancelListener(DVSConfirmTransmissionActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
