package jp.norvemex.mb.dmb;

/**
 * Close of an error on DVSPlayMessageActivity: the screen stays as it is.
 */
final class CloseListener extends DialogNegativeListener {
    CloseListener(DVSPlayMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
    }
}
