/*
 * Marks search key presses on a dialog as handled in every mode so they go no further; all other
 * keys return false and keep their normal handling.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.view.KeyEvent;

// Consumes search key presses
final class SearchKeyListener implements DialogInterface.OnKeyListener
{
	public final int mode;

	public SearchKeyListener(int mode)
	{
		this.mode = mode;
	}

	@Override
	public final boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event)
	{
		switch (mode)
		{
			case 0:
				if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
			default:
				if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
		}
		return false;
	}
}
