package ui.actionmenu;

import androidx.appcompat.view.menu.n_2;

/**
 * View for one menu item. getItemData lets the presenter tell whether a reused view shows another
 * item.
 */
public interface MenuItemView
{
	n_2 getItemData();

	void initialize(n_2 itemImpl);

	boolean prefersCondensedTitle();
}
