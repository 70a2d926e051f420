package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * OK button of a ConfirmDialog that only closes it. The listeners of the single dialogs extend it
 * and act after the dialog is closed.
 */
public class DialogPositiveListener implements DialogInterface.OnClickListener {
    final ConfirmDialog dialog;

    public DialogPositiveListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.dismiss();
    }
}
