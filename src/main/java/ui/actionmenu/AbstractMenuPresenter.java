/*
 * Builds an action menu view from a layout and keeps its child views in step with the menu's
 * visible items. initForMenu stores the menu, and getMenuView inflates the container once and
 * fills it. updateMenuView then reuses, binds, adds and removes child views. Subclasses decide
 * which items appear, how an item view is bound and how extra children are removed. Close and
 * submenu events go on to the callback set by setCallback.
 */
package ui.actionmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

import java.util.ArrayList;

import jp.norvemex.mb.dmb.R;

public abstract class AbstractMenuPresenter implements MenuPresenter
{
	public MenuBuilder menu;
	public MenuBuilderHolder menuView;

	protected LayoutInflater inflater;
	protected Context context;
	protected Context menuContext;

	private PresenterCallback callback;
	private int menuLayoutRes;
	private int itemLayoutRes;

	public AbstractMenuPresenter(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		menuLayoutRes = R.layout.abc_action_menu_layout;
		itemLayoutRes = R.layout.abc_action_menu_item_layout;
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing)
	{
		if (callback != null)
		{
			callback.onCloseMenu(menu, allMenusAreClosing);
		}
	}

	@Override
	public final boolean expandItemActionView(MenuItemImpl item)
	{
		// This presenter never expands or collapses action views.
		return false;
	}

	@Override
	public void initForMenu(Context context, MenuBuilder menu)
	{
		this.menuContext = context;
		LayoutInflater.from(context);
		this.menu = menu;
	}

	@Override
	public final void setCallback(PresenterCallback callback)
	{
		this.callback = callback;
	}
	public final PresenterCallback getCallback()
	{
		return this.callback;
	}

	@Override
	public boolean onSubMenuSelected(SubMenuBuilder subMenu)
	{
		if (callback != null)
		{
			// A null submenu reports the root menu instead; with no callback the selection is not
			// handled.
			return callback.onOpenSubMenu(subMenu == null ? menu : subMenu);
		}
		return false;
	}

	@Override
	public final boolean collapseItemActionView(MenuItemImpl item)
	{
		return false;
	}

	public void updateMenuView(boolean cleared)
	{
		ViewGroup parent = (ViewGroup)this.menuView;
		if (parent == null)
		{
			return;
		}
		int childIndex = 0;
		if (this.menu != null)
		{
			this.menu.flagActionItems();
			ArrayList<MenuItemImpl> visibleItems = this.menu.getVisibleItems();
			int itemCount = visibleItems.size();
			childIndex = 0;
			for (int i = 0; i < itemCount; i++)
			{
				MenuItemImpl item = visibleItems.get(i);
				if (shouldShowItem(item))
				{
					// childIndex counts only shown items, so the existing child at that position
					// is reused when it is a MenuItemView.
					View childAt = parent.getChildAt(childIndex);
					MenuItemImpl oldItem = null;
					if (childAt instanceof MenuItemView)
					{
						MenuItemView itemView = (MenuItemView)childAt;
						oldItem = itemView.getItemData();
					}
					View itemChild = getItemView(item, childAt, parent);
					// A view that now shows a different item drops any pressed state left from the
					// old one.
					if (item != oldItem)
					{
						itemChild.setPressed(false);
						itemChild.jumpDrawablesToCurrentState();
					}
					if (itemChild != childAt)
					{
						// A view can have only one parent, so it is detached before being
						// inserted.
						ViewGroup oldParent = (ViewGroup) itemChild.getParent();
						if (oldParent != null)
						{
							oldParent.removeView(itemChild);
						}
						parent.addView(itemChild, childIndex);
					}
					childIndex++;
				}
			}
		}
		// Children past the shown items are removed; when removeItemViewAt returns false, that
		// child is kept and skipped so the loop ends. Example: three shown items and five children
		// remove positions 3 and 4.
		while (childIndex < parent.getChildCount())
		{
			if (!removeItemViewAt(parent, childIndex))
			{
				childIndex++;
			}
		}
	}

	protected abstract boolean removeItemViewAt(ViewGroup menuView, int index);

	public abstract void bindItemView(MenuItemImpl item, MenuItemView itemView);

	public abstract boolean shouldShowItem(MenuItemImpl item);

	public MenuBuilderHolder getMenuView(ViewGroup root)
	{
		// The container is inflated only once and initialized with the menu field, so initForMenu
		// should run first.
		if (menuView == null)
		{
			menuView = (MenuBuilderHolder) inflater.inflate(menuLayoutRes, root, false);
			menuView.initialize(menu);
			updateMenuView(true);
		}
		return menuView;
	}

	public View getItemView(MenuItemImpl item, View convertView, ViewGroup parent)
	{
		MenuItemView itemView;
		if (convertView instanceof MenuItemView)
		{
			itemView = (MenuItemView) convertView;
		}
		else
		{
			itemView = (MenuItemView) inflater.inflate(itemLayoutRes, parent, false);
		}
		bindItemView(item, itemView);
		return (View) itemView;
	}
}
