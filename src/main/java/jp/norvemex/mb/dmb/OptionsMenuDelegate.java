/*
 * Delegate that keeps the Menu given to storeMenu and always returns true from that call.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.view.Menu;

public final class OptionsMenuDelegate
	extends ActivityDelegate
{
	private Menu menu;

	protected OptionsMenuDelegate( Activity activity ) {
		super( activity );
	}

	public final boolean storeMenu( Menu menu ) {
		this.menu = menu;
		return true;
	}

}
