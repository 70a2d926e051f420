/*
 * Relays a dialog's cancel event to the AlertDialogHelper it was built with, which then cancels
 * and forgets its stored dialog.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

public class AlertCancelListener implements DialogInterface.OnCancelListener {
    final AlertDialogHelper dialogHelper;

    @Override
    public void onCancel(DialogInterface dialog) {
        AlertDialogHelper.cancelDialog(this.dialogHelper);
    }

    public AlertCancelListener(AlertDialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }
}
