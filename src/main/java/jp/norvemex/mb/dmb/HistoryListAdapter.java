package jp.norvemex.mb.dmb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Call-log and sent-message rows (AddressBookEntry) of the address book, shown in the contact
 * row layout: name, date and number. Filtered like ContactAdapter.
 */
final class HistoryListAdapter extends BaseAdapter {
	ArrayList items;  // AddressBookEntry の ArrayList
	private LayoutInflater inflater;
	ArrayList filteredItems;
	private Filter filter = null;
	final Object filterLock = new Object();

	HistoryListAdapter(Context context, ArrayList items) {
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final Filter obtainFilter() {
		if (filter == null) {
			filter = new HistoryFilter(this);
		}
		return filter;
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
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_item, parent, false);
		}

		AddressBookEntry entry = (AddressBookEntry) getItem(position);

		((TextView) convertView.findViewById(R.id.contact_item_txt_name)).setText(entry.getName());
		((TextView) convertView.findViewById(R.id.contact_item_txt_type)).setText(entry.getDate());
		((TextView) convertView.findViewById(R.id.contact_item_txt_value)).setText(entry.getNumber());

		return convertView;
	}
}
