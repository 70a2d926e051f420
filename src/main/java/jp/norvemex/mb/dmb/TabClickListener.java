package jp.norvemex.mb.dmb;

import android.view.View;

// A tapped tab becomes the only selected one and the list is redrawn for it
final class TabClickListener implements View.OnClickListener
{
	final DVSAddressBookActivity activity;

	TabClickListener(final DVSAddressBookActivity activity, final byte kind)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view)
	{
		final int id = view.getId();
		activity.tabSelected[0] = id == R.id.addressBook_TelephoneDirectoryButton;
		activity.tabSelected[1] = id == R.id.addressBook_HistoryOfCallingButton;
		activity.tabSelected[2] = id == R.id.addressBook_HistoryOfArrivalButton;
		activity.tabSelected[3] = id == R.id.addressBook_TransmissionButton;
		activity.refreshList();
	}
}
