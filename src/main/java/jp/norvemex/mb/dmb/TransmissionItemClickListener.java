/*
 * Turns a tap on a sent-message row into playback: the row's TransmissionItem is fetched by
 * position and passed to DVSTransmissionActivity.showMessage with the addressee name that
 * AddressResolver finds for its msn.
 */
package jp.norvemex.mb.dmb;

import android.view.View;
import android.widget.AdapterView;

// A tapped sent message opens for playback
final class TransmissionItemClickListener implements AdapterView.OnItemClickListener
{
	final DVSTransmissionActivity activity;

	TransmissionItemClickListener(final DVSTransmissionActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final TransmissionItem item = (TransmissionItem) parent.getItemAtPosition(position);
		DVSTransmissionActivity.showMessage(activity, item, new AddressResolver(activity).lookupName(item.getMsn()));
	}
}
