package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * Cancel button of a ConfirmDialog that only closes it. The listeners of the single dialogs extend
 * it and act after the dialog is closed.
 */
public class DialogNegativeListener implements DialogInterface.OnClickListener {
    final ConfirmDialog dialog;

    public DialogNegativeListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.dismiss();
    }
}
