package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyConsumeListener implements DialogInterface.OnKeyListener {
    final Object tag;
    public final int kind;

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean b = false;
        switch (this.kind) {
            case 0:

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    b = true;
                }
                return b;
            case 1:
                b = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    b = true;
                }
                return b;
            case 2:
                b = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    b = true;
                }
                return b;
            default:
                b = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    b = true;
                }
                return b;
        }
    }

    public KeyConsumeListener(int kind, Object tag) {
        this.kind = kind;
        this.tag = tag;
    }
}
