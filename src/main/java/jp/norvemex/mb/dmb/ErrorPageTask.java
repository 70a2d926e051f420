/*
 * Runnable that, when run, shows DMBWeb's error dialog titled with the connection-error string and
 * carrying the message captured at construction.
 */
package jp.norvemex.mb.dmb;

final class ErrorPageTask implements Runnable {
    ErrorPageTask(DMBWeb dmbweb, String errMsg) {
        this.web = dmbweb;
        this.message = errMsg;
    }

    @Override
    public final void run() {
        DMBWeb.showErrorDialog(this.web, this.web.getString(R.string.dialog_title_connerror), this.message);
    }

    final DMBWeb web;
    final String message;
}
