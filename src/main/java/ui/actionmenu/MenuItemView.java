/*
 * A view for one menu item, exposing the item it currently shows.
 */
package ui.actionmenu;

import androidx.appcompat.view.menu.MenuItemImpl;

public interface MenuItemView
{
	MenuItemImpl getItemData();

	void initialize(MenuItemImpl itemImpl);

	boolean prefersCondensedTitle();
}
