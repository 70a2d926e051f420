/*
 * A popup menu backed by a ListView that can be shown and dismissed.
 */
package ui.actionmenu;

import android.widget.ListView;

public interface ShowableListMenu
{
	boolean isShowing();
	void show();
	void dismiss();
	ListView getListView();
}
