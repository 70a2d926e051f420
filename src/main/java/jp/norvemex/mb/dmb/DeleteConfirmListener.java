package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Delete?" of DVSDeletionActivity, which deletes the checked items, and retry of "no SD card"
 * while DVSPlayMessageActivity deletes its message; both as request code 3 does.
 */
final class DeleteConfirmListener extends DialogPositiveListener {
    final DVSCommonActivity screen;

    DeleteConfirmListener(DVSCommonActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        if (screen instanceof DVSDeletionActivity) {
            ((DVSDeletionActivity) screen).deleteCheckedItems();
        } else {
            ((DVSPlayMessageActivity) screen).deleteMessage();
        }
    }
}
