/*
 * Dialog key listener that swallows the search key and lets every other key through. All kinds
 * behave the same way, and tag is only stored.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyConsumeListener implements DialogInterface.OnKeyListener {
    final Object tag;
    public final int kind;

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so the dialog takes no further action on it.
        // Returning false leaves the key to the dialog's default handling; for example, back still
        // cancels a cancelable dialog.
        boolean consumed = false;
        switch (this.kind) {
            case 0:

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    consumed = true;
                }
                return consumed;
            case 1:
                consumed = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    consumed = true;
                }
                return consumed;
            case 2:
                consumed = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    consumed = true;
                }
                return consumed;
            default:
                consumed = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    consumed = true;
                }
                return consumed;
        }
    }

    /**
     * Any int kind is accepted, since each branch gives the same result.
     */
    public KeyConsumeListener(int kind, Object tag) {
        this.kind = kind;
        this.tag = tag;
    }
}
