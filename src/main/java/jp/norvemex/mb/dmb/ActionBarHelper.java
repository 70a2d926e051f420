package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Action-bar helper of the voice-service screens (platform action bar): the twin of
 * OptionsMenuDelegate, called at the same four spots. The platform action bar needs no help, so
 * onCreate and onPostCreate do nothing and the inflater is the activity's own.
 */
public final class ActionBarHelper extends ActivityDelegate {
	private Menu menu;

	private ActionBarHelper(Activity activity) {
		super(activity);
	}

	public static ActionBarHelper createInstance(Activity activity) {
		return new ActionBarHelper(activity);
	}

	public MenuInflater getMenuInflater(MenuInflater inflater) {
		return inflater;
	}

	public void onCreate() {
	}

	/**
	 * Keeps a reference to the menu; the result is always true.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		return true;
	}

	public void onPostCreate() {
	}
}
