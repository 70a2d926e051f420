/*
 * Reacts to a dialog being canceled, by kind. Kind 0 shows DMBWeb's exit dialog unless the page is
 * redirected. Kind 1 finishes the activity. Any other kind closes and clears the activity's
 * warningDialog and then calls backToTop.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final BaseActivity activity;
    public final int kind;

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                DMBWeb web = (DMBWeb) this.activity;

                // As in DialogButtonListener, the current dialog's dismiss listener is detached
                // before the exit dialog is shown.
                if (!web.redirected) {
                    if (web.dialog != null) {
                        web.dialog.setOnDismissListener(null);
                    }
                    DMBWeb.showExitDialog(web);
                }
                return;
            case 1:
                this.activity.finish();
                return;
            default:
                // Requires warningDialog to be set, and nulls it so later code sees that no
                // warning is showing.
                this.activity.warningDialog.dismiss();
                this.activity.warningDialog = null;
                this.activity.backToTop();
        }
    }

    public DialogCancelListener(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
