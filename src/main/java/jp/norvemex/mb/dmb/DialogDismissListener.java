/*
 * Calls DMBWeb.onDialogDismissed only when the dismissed dialog is the one DMBWeb currently holds,
 * so a replaced dialog that closes late does not trigger it. Every kind behaves the same.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
    final DMBWeb owner;
    public final int kind;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                // Compared by reference: a different dialog instance is ignored.
                if (dialog == this.owner.dialog) {
                    this.owner.onDialogDismissed();
                }
                return;
            default:
                if (dialog == this.owner.dialog) {
                    this.owner.onDialogDismissed();
                }
        }
    }

    public DialogDismissListener(DMBWeb owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
