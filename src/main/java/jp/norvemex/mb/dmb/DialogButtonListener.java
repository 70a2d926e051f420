/*
 * Handles a dialog button press in a way chosen by kind. Kinds 0 and 1 treat the activity as
 * DMBWeb and, unless it is redirected, detach the current dialog's dismiss listener and show the
 * exit dialog. Kind 0 then also restarts at DMBIntegrateActivity when isImsiAgreed returns false.
 * Kind 2 finishes the activity, and any other kind only dismisses the dialog that was clicked.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.content.Intent;

final class DialogButtonListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 require the activity to be a DMBWeb, or this cast throws.
                DMBWeb web = (DMBWeb) this.activity;

                if (!web.redirected) {
                    // Removing the dismiss listener first means closing the old dialog fires no
                    // dismiss callback once the exit dialog replaces it.
                    if (web.dialog != null) {
                        web.dialog.setOnDismissListener(null);
                    }
                    DMBWeb.showExitDialog(web);
                }
                if (!ImsiAgreementActivity.isImsiAgreed(web.getApplicationContext())) {
                    Intent intent = new Intent(web.getApplicationContext(), DMBIntegrateActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the task, so DMBIntegrateActivity
                    // starts alone; finish() then ends this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    web.startActivity(intent);
                    web.finish();
                }
                return;
            case 1:
                DMBWeb webActivity = (DMBWeb) this.activity;

                if (!webActivity.redirected) {
                    if (webActivity.dialog != null) {
                        webActivity.dialog.setOnDismissListener(null);
                    }
                    DMBWeb.showExitDialog(webActivity);
                }
                return;
            case 2:
                this.activity.finish();
                return;
            default:
                dialog.dismiss();
        }
    }

    public DialogButtonListener(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
