package jp.norvemex.mb.dmb;

import android.view.View;
import android.widget.AdapterView;

/**
 * A downloaded message (state other than 0) opens for playback; a message still on the server
 * becomes the download target and the download is confirmed first.
 */
final class ReceptionItemClickListener implements AdapterView.OnItemClickListener
{
	final DVSReceptionActivity activity;

	ReceptionItemClickListener(final DVSReceptionActivity activity, final byte kind)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final DownloadMessage message = (DownloadMessage) parent.getItemAtPosition(position);
		final String name = new AddressResolver(activity).lookupName(message.getMsn());
		if (message.getStatus() == 0)
		{
			activity.downloadMessage = message;
			activity.displayName = name;
			activity.showDownloadConfirmDialog();
		}
		else
		{
			activity.openMessage(message, name, false);
		}
	}
}
