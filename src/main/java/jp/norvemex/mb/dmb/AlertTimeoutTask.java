package jp.norvemex.mb.dmb;

import android.os.Looper;

import java.util.TimerTask;

/**
 * Closes AlertActivity when its timeout has passed. The Timer runs it on its own thread, so it
 * posts itself to the main thread first.
 */
final class AlertTimeoutTask extends TimerTask {
    final AlertActivity activity;

    AlertTimeoutTask(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(this);
            return;
        }
        activity.finish();
    }
}
