/*
 * Back-press handler, enabled at construction by super(true), that closes the owning activity;
 * type only selects which branch runs, and both branches finish the activity the same way.
 */
package jp.norvemex.mb.dmb;

import androidx.activity.OnBackPressedCallback;

final class BackPressedCallback extends OnBackPressedCallback {
    public BackPressedCallback(BaseActivity baseactivity, int type) {
        super(true);
        this.type = type;
        this.activity = baseactivity;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.type) {
            case 0:
                // DMBInfoActivity
                this.activity.finish();
                return;
            default:
                // ImsiAgreementActivity
                activity.finish();
                break;
        }
    }

    final BaseActivity activity;
    public final int type;
}
