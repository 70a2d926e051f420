package ui.actionmenu;

import androidx.appcompat.view.menu.l_2;

/**
 * Receives menu events from a presenter. The result of onOpenSubMenu is returned from
 * onSubMenuSelected.
 */
public interface PresenterCallback
{
	void onCloseMenu(l_2 menu, boolean allMenusAreClosing);
	boolean onOpenSubMenu(l_2 subMenu);
}
