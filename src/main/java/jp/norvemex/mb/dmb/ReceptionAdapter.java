/*
 * Feeds received messages to a list view; getView fills each row, reusing a passed-back view, with
 * the sender's name, the date and a state label, and ticks the check box only in a layout that has
 * one.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Received-message rows in the given row layout (dvs_reception_adapter, or
 * dvs_delete_reception_adapter with its check box): sender, date and state (0: still on the
 * server, not played).
 */
final class ReceptionAdapter extends BaseAdapter {
	private final ArrayList<DownloadMessage> items;
	private final int layout;
	private final LayoutInflater inflater;
	private final AddressResolver resolver;

	ReceptionAdapter(Context context, int layout, ArrayList<DownloadMessage> items) {
		this.items = items;
		this.layout = layout;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resolver = new AddressResolver(context);
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are just the list positions.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its old text and check, so every field below is set again for each
		// row.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		// The stored date has a T between date and time, e.g. 2026/12/16T10:30, shown as
		// 2026/12/16 10:30.
		DownloadMessage message = items.get(position);

		((TextView) convertView.findViewById(R.id.dvs_reception_adapter_name)).setText(resolver.lookupName(message.getMsn()));
		((TextView) convertView.findViewById(R.id.dvs_reception_adapter_date)).setText(message.getDate().replace('T', ' '));
		((TextView) convertView.findViewById(R.id.dvs_reception_adapter_state)).setText(message.getStatus() == 0
				? R.string.dvs_play_message_unplayed : R.string.dvs_play_message_played);
		// Only the delete layout has this check box; in the plain layout findViewById returns null
		// and the step is skipped.
		CheckBox check = convertView.findViewById(R.id.dvs_delete_reception_adapter_check);
		if (check != null) {
			check.setChecked(message.isChecked());
		}
		return convertView;
	}
}
