/*
 * Builds and shows three kinds of Material light alert dialog (error, message and timeout) from
 * the Context passed in, and keeps the one most recently shown in a field. The static
 * dismissDialog and cancelDialog helpers close that stored dialog; AlertCancelListener and
 * SendHistoryClickListener call them from dialog callbacks. Each show method hands its positive
 * button to the SendHistoryClickListener given by the caller and adds a key listener that swallows
 * the search key. A show method replaces the stored reference without closing a dialog already
 * held there.
 */
package jp.norvemex.mb.dmb;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

public final class AlertDialogHelper {
    protected Context context;

    /** Alertダイアログ */
    private AlertDialog dialog = null;

    /**
     * Closes the stored dialog without running its OnCancelListener and clears the reference. Does
     * nothing when no dialog is held, so a second call is harmless.
     */
    static void dismissDialog(AlertDialogHelper helper) {
        if (helper.dialog != null) {
            helper.dialog.dismiss();
            helper.dialog = null;
        }
    }

    /**
     * Unlike dismissDialog, cancel() also runs the dialog's OnCancelListener before the dialog
     * closes. Clearing the reference afterwards makes any later call a no-op.
     */
    static void cancelDialog(AlertDialogHelper helper) {
        if (helper.dialog != null) {
            helper.dialog.cancel();
            helper.dialog = null;
        }
    }

    public AlertDialogHelper(Context context) {
        this.context = context;
        new MainHandler(Looper.getMainLooper());
    }

    /**
     * Left cancelable (the builder default), so back or an outside touch cancels it and reaches
     * onCancelListener.
     */
    public final void showErrorDialog(String message, SendHistoryClickListener onClickListener, AlertCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(this.context.getString(R.string.dmb_dialog_title_error));
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setMessage(message);
        builder.setPositiveButton(this.context.getString(R.string.dmb_common_dialog_button_pos), onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.setOnKeyListener(new SearchKeyBlocker(1));
        this.dialog = builder.create();
        this.dialog.show();
    }

    public final void showMessageDialog(int title, String message, SendHistoryClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Material_Light_Dialog));
        String errorTitle = "";
        // -1 selects the default error title. Any other value is used as a string resource id.
        if (title == -1) {
            errorTitle = this.context.getString(R.string.dmb_dialog_title_error);
        } else {
            errorTitle = this.context.getString(title);
        }
        builder.setTitle(errorTitle);
        // Not cancelable and given no cancel listener, so the positive button is the only way to
        // close it.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setMessage(message);
        builder.setPositiveButton(this.context.getString(R.string.dmb_common_dialog_button_pos), onClickListener);
        builder.setOnCancelListener(null);
        builder.setOnKeyListener(new KeyConsumeListener(0, this));
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Fixed title and message with no icon. Like the message dialog, it can only be closed with
     * its button.
     */
    public final void showTimeoutDialog(SendHistoryClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(this.context.getString(R.string.dmb_dialog_title_failed));
        builder.setCancelable(false);
        builder.setMessage(this.context.getString(R.string.dmb_dialog_error_timeout));
        builder.setPositiveButton(this.context.getString(R.string.dmb_common_dialog_button_pos), onClickListener);
        builder.setOnCancelListener(null);
        builder.setOnKeyListener(new SearchKeyBlocker(0));
        this.dialog = builder.create();
        this.dialog.show();
    }
}
