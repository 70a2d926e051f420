/*
 * Closes the confirmation through the base listener, then starts the download on the reception
 * screen that owns it.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Download this message?" of DVSReceptionActivity: downloads it (request codes 2 and 7).
 */
final class DownloadConfirmListener extends DialogPositiveListener {
    final DVSReceptionActivity screen;

    DownloadConfirmListener(DVSReceptionActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The dialog is dismissed before startDownload runs, so it is no longer showing during the
        // download.
        super.onClick(dialogInterface, which);
        screen.startDownload();
    }
}
