/*
 * Runnable that shows DMBWeb's progress dialog when built with true and hides it when built with
 * false.
 */
package jp.norvemex.mb.dmb;

final class LoadingStateTask implements Runnable {
    LoadingStateTask(DMBWeb dmbweb, boolean isLoading) {
        this.web = dmbweb;
        this.loading = isLoading;
    }

    @Override
    public final void run() {
        if (this.loading) {
            DMBWeb.showProgressDialog(this.web);
        } else {
            DMBWeb.hideProgressDialog(this.web);
        }
    }

    final DMBWeb web;
    final boolean loading;
}
