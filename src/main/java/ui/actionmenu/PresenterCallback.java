/*
 * Receives menu close events and submenu opening requests from a presenter.
 */
package ui.actionmenu;

import androidx.appcompat.view.menu.MenuBuilder;

public interface PresenterCallback
{
	void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);
	boolean onOpenSubMenu(MenuBuilder subMenu);
}
