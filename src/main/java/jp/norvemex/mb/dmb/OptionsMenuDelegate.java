package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.view.Menu;

public final class OptionsMenuDelegate
	extends ActivityDelegate
{
	private Menu menu;

	protected OptionsMenuDelegate( Activity a ) {
		super( a );
	}

	/**
	 * Keeps a reference to the menu; the result is always true.
	 */
	public final boolean storeMenu( Menu m ) {
		menu = m;
		return true;
	}

}
