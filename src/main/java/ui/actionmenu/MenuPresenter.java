package ui.actionmenu;

import android.content.Context;

import androidx.appcompat.view.menu.l_2;
import androidx.appcompat.view.menu.n_2;
import androidx.appcompat.view.menu.z_2;

/**
 * Presenter contract. AbstractMenuPresenter leaves flagActionItems to its subclasses, so each
 * concrete presenter must implement it.
 */
public interface MenuPresenter
{
	boolean collapseItemActionView(n_2 itemImpl);

	void updateMenuView(boolean cleared);

    boolean expandItemActionView(n_2 itemImpl);

    void initForMenu(Context context, l_2 menuBuilder);

    void onCloseMenu(l_2 menuBuilder, boolean allMenusAreClosing);

    void setCallback(PresenterCallback cb);

    boolean onSubMenuSelected(z_2 subMenu);

    boolean flagActionItems();
}
