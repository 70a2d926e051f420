package jp.norvemex.mb.dmb;

/**
 * Runnable that shows an error dialog on DMBWeb, choosing by kind. Kind 0 uses the redirect title
 * through showErrorDialogNoCancel. Kind 1 uses the HTTP error title, and any other kind the
 * warning title, both through showErrorDialog.
 */
final class ErrorDialogRunnable implements Runnable {
    public final int kind;
    final DMBWeb web;
    final String message;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DMBWeb.showErrorDialogNoCancel(web, web.getString(R.string.dialog_title_redirect), this.message);
                break;
            }
            case 1: {
                DMBWeb.showErrorDialog(web, web.getString(R.string.dialog_title_httperror), this.message);
                break;
            }
            default: {
                DMBWeb.showErrorDialog(web, web.getString(R.string.dialog_title_warning), this.message);
            }
        }
    }

    /**
     * The message is shown as given, and kind is fixed when the runnable is created.
     */
    public ErrorDialogRunnable(DMBWeb web, String message, int kind) {
        this.kind = kind;
        this.web = web;
        this.message = message;
    }
}
