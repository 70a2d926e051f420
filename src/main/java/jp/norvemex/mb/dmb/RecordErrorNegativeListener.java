package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Cancel of "cannot record" after a recorder error on DVSRecordMessageActivity: ready for a new
 * take (resetUi, as request codes 0, 1 and 5 do).
 */
final class RecordErrorNegativeListener extends DialogNegativeListener {
    final DVSRecordMessageActivity screen;

    RecordErrorNegativeListener(DVSRecordMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.resetUi();
    }
}
