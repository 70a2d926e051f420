package ui.actionmenu;

import androidx.appcompat.view.menu.l_2;

/**
 * Menu view that receives its menu once, right after getMenuView inflates it.
 */
public interface MenuBuilderHolder
{
	void initialize(l_2 menu);
}
