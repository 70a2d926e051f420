/*
 * A Handler bound to the looper passed in, with no message handling of its own.
 */
package jp.norvemex.mb.dmb;

import android.os.Handler;
import android.os.Looper;

final class MainHandler extends Handler {
    public MainHandler(Looper looper) {
        super(looper);
    }
}
