/*
 * Dialog key listener that consumes only the search key and passes every other key, such as back,
 * on to the dialog. Both branches give the same result, so kind does not change behaviour.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyBlocker implements DialogInterface.OnKeyListener {
    public final int kind;

    public SearchKeyBlocker(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // True ends handling of the search key here. False lets the dialog treat the key as usual.
        boolean consumed = false;
        switch (this.kind) {
            case 0:
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    consumed = true;
                }
                return consumed;
            default:
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    consumed = true;
                }
                return consumed;
        }
    }
}
