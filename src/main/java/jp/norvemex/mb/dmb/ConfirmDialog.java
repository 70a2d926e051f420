package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;

/**
 * Modal dialog of the voice screens (also called DialogHelper): a title, a message and an OK and a
 * Cancel button, built like AlertDialogHelper's. The listeners given to it close it with dismiss().
 */
public class ConfirmDialog {
    /** Dialogs on screen now, for dismissAll; DismissListener takes each out when it closes. */
    private static final ArrayList<DialogInterface> shownDialogs = new ArrayList<DialogInterface>();

    /** While false, show and showNotice show nothing. */
    private static boolean enabled = true;

    private final Activity activity;

    private AlertDialog dialog = null;

    /** Of a notice: run when the user closes it. */
    private DialogInterface.OnDismissListener closeListener = null;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    /** The list screens set it to true in onCreate. */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /** Closes every dialog on screen, without running a notice's close listener. */
    public static void dismissAll() {
        for (DialogInterface shown : new ArrayList<DialogInterface>(shownDialogs)) {
            shown.dismiss();
        }
        shownDialogs.clear();
    }

    /**
     * @param titleRes string id of the title, or -1 for the default title
     * @param messageRes string id of the message
     */
    public void show(int titleRes, int messageRes, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        showNotice(titleRes, messageRes, positive, negative, null, new DismissListener(this));
    }

    /**
     * Like show; closeListener runs once the user has closed the dialog with a button, and
     * dismissListener whenever it closes.
     */
    public void showNotice(int titleRes, int messageRes, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener closeListener,
            DialogInterface.OnDismissListener dismissListener) {
        if (!enabled) {
            return;
        }
        this.closeListener = closeListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.activity, android.R.style.Theme_Material_Light_Dialog));
        if (titleRes == -1) {
            builder.setTitle(R.string.dvs_dialog_title_confirm);
        } else {
            builder.setTitle(titleRes);
        }
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.label_ok, positive);
        builder.setNegativeButton(R.string.label_cancel, negative);
        builder.setOnDismissListener(dismissListener);
        builder.setOnKeyListener(new SearchKeyBlocker(0));
        this.dialog = builder.create();
        this.dialog.show();
        shownDialogs.add(this.dialog);
    }

    public boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    /** Closes the dialog at the user's request; a notice then runs its close listener. */
    public void dismiss() {
        if (isShowing()) {
            this.dialog.dismiss();
            if (this.closeListener != null) {
                this.closeListener.onDismiss(this.dialog);
            }
        }
    }

    /** Called by DismissListener when a dialog of this helper has closed. */
    final void dismissed(DialogInterface closed) {
        shownDialogs.remove(closed);
    }
}
