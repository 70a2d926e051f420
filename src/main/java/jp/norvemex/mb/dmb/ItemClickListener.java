/*
 * Flips the checked flag of the tapped row and redraws the list. With listType 0 the rows are
 * DownloadMessage objects; with any other value they are TransmissionItem objects.
 */
package jp.norvemex.mb.dmb;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

// A tapped row of the deletion list toggles its checked state
final class ItemClickListener implements AdapterView.OnItemClickListener
{
	final DVSDeletionActivity activity;

	ItemClickListener(final DVSDeletionActivity activity, final byte kind)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// listType must match the adapter's item type, or the cast below throws
		// ClassCastException.
		if (activity.listType == 0)
		{
			// The adapter's own object is changed, so the notifyDataSetChanged that follows
			// redraws its new state.
			final DownloadMessage message = (DownloadMessage) parent.getItemAtPosition(position);
			message.setChecked(!message.isChecked());
		}
		else
		{
			final TransmissionItem item = (TransmissionItem) parent.getItemAtPosition(position);
			item.setChecked(!item.isChecked());
		}
		((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
	}
}
