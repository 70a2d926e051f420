/*
 * Closes the confirmation through the base listener, then has the playback screen delete its
 * message.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Delete this message?" of DVSPlayMessageActivity: deletes it (request code 3).
 */
final class DeleteMessageListener extends DialogPositiveListener {
    final DVSPlayMessageActivity screen;

    DeleteMessageListener(DVSPlayMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Dismissing first means the confirmation is gone before the deletion begins.
        super.onClick(dialogInterface, which);
        screen.deleteMessage();
    }
}
