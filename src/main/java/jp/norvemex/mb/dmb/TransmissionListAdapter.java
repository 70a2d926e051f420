/*
 * Binds each TransmissionItem to a reused or newly inflated row. The addressee name comes from
 * AddressResolver, the date is shown with 'T' replaced by a space ("2026/12/01T10:20" becomes
 * "2026/12/01 10:20"), and a state label is chosen from the two states. One adapter serves both
 * row layouts.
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
 * Sent-message rows in the given row layout (dvs_transmission_adapter, or
 * dvs_delete_transmission_adapter with its check box): addressee, date and state (not sent, or
 * the arrival state as the playback screen shows it).
 */
final class TransmissionListAdapter extends BaseAdapter {
	private final ArrayList<TransmissionItem> items;
	private final int layout;
	private final LayoutInflater inflater;
	private final AddressResolver resolver;

	TransmissionListAdapter(Context context, int layout, ArrayList<TransmissionItem> items) {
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
		// The row position doubles as the id, as TransmissionItem holds no id of its own.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		TransmissionItem item = items.get(position);

		// "Sent" remains only when the transmission state is nonzero and the arrival state is
		// outside 0 to 2. Transmission state 0 wins over any arrival state: (0, 1) shows failed,
		// (1, 1) shows played.
		int state = R.string.dvs_talk_state_plate_sent;
		if (item.getTransmissionState() == 0) {
			state = R.string.dvs_talk_state_plate_failed;
		} else if (item.getArrivalState() == 0) {
			state = R.string.dvs_play_message_unplayed;
		} else if (item.getArrivalState() == 1) {
			state = R.string.dvs_play_message_played;
		} else if (item.getArrivalState() == 2) {
			state = R.string.dvs_play_message_delete;
		}
		((TextView) convertView.findViewById(R.id.dvs_transmission_adapter_name)).setText(resolver.lookupName(item.getMsn()));
		((TextView) convertView.findViewById(R.id.dvs_transmission_adapter_date)).setText(item.getDate().replace('T', ' '));
		((TextView) convertView.findViewById(R.id.dvs_transmission_adapter_state)).setText(state);
		CheckBox check = convertView.findViewById(R.id.dvs_delete_transmission_adapter_check);
		// Null when the row layout has no check box, so the checked state is applied only there.
		if (check != null) {
			check.setChecked(item.isChecked());
		}
		return convertView;
	}
}
