/*
 * A menu container view that is initialized with the menu it shows.
 */
package ui.actionmenu;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuBuilderHolder
{
	void initialize(MenuBuilder menu);
}
