package jp.norvemex.mb.dmb;

import android.view.View;

/**
 * Focus reaching the first tab (the contacts) selects it. A tab already selected is left alone,
 * since the redraw moves the focus to the new layout's first tab again.
 */
final class TabFocusChangeListener implements View.OnFocusChangeListener
{
	final DVSAddressBookActivity activity;

	TabFocusChangeListener(final DVSAddressBookActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(final View view, final boolean hasFocus)
	{
		if (hasFocus && !activity.tabSelected[0])
		{
			for (int i = 0; i < 4; i++)
			{
				activity.tabSelected[i] = i == 0;
			}
			activity.refreshList();
		}
	}
}
