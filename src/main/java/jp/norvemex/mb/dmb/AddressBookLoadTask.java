package jp.norvemex.mb.dmb;

import java.util.ArrayList;

/**
 * Loads the contacts off the UI thread, then runs itself again on the UI thread to hand them to
 * the screen: the progress dialog goes away and the contact list is shown, unless a history tab
 * is showing (a reload by the contacts observer).
 */
final class AddressBookLoadTask implements Runnable
{
	final DVSAddressBookActivity activity;
	private ArrayList loaded = null;

	AddressBookLoadTask(final DVSAddressBookActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (loaded == null)
		{
			final ArrayList list = new ArrayList();
			DVSAddressBookActivity.loadContacts(activity, list);
			loaded = list;
			activity.runOnUiThread(this);
			return;
		}
		activity.entries = loaded;
		loaded = null;
		activity.progressDialog.dismiss();
		if (!activity.tabSelected[1] && !activity.tabSelected[2] && !activity.tabSelected[3])
		{
			activity.showSearchResults();
		}
	}
}
