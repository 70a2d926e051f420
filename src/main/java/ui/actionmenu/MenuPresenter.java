/*
 * Contract for an object that builds and refreshes a menu's views and reports close and submenu
 * events. It also flags action items and expands or collapses action views.
 */
package ui.actionmenu;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

public interface MenuPresenter
{
	boolean collapseItemActionView(MenuItemImpl itemImpl);

	void updateMenuView(boolean cleared);

    boolean expandItemActionView(MenuItemImpl itemImpl);

    void initForMenu(Context context, MenuBuilder menuBuilder);

    void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing);

    void setCallback(PresenterCallback cb);

    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    boolean flagActionItems();
}
