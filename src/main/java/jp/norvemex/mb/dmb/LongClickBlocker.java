/*
 * Returns true for every long click, marking it handled so the view's default long-press action
 * does not run.
 */
package jp.norvemex.mb.dmb;

import android.view.View;

final class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}
