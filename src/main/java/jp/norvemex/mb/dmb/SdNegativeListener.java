package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel of "no SD card" after DVSDeletionActivity deleted: ends the screen so that the list is
 * read again (request code 0).
 */
final class SdNegativeListener extends DialogNegativeListener {
    final DVSDeletionActivity screen;

    SdNegativeListener(DVSDeletionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.setResult(Activity.RESULT_OK);
        screen.finish();
    }
}
