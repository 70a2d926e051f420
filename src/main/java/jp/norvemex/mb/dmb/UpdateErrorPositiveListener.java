package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * OK of "update failed" after DVSRecordMessageActivity saved a take: ready for a new take
 * (resetUi, as request codes 0, 1 and 5 do).
 */
final class UpdateErrorPositiveListener extends DialogPositiveListener {
    final DVSRecordMessageActivity screen;

    UpdateErrorPositiveListener(DVSRecordMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.resetUi();
    }
}
