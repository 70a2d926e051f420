/*
 * List adapter that shows ContactItem entries, one inflated contact_item row per position, filling
 * in name, type and value. The count and items come straight from the list given to the
 * constructor. A ContactFilter is built on first request and then reused. The adapter's own
 * methods never read filteredItems or filterLock.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

final class ContactAdapter extends BaseAdapter {
	ArrayList items;  // ContactItem の ArrayList
	private LayoutInflater inflater;
	ArrayList filteredItems;
	private Filter filter = null;  // Filter オブジェクト
	final Object filterLock = new Object();

	/**
	 * コンストラクタ
	 * 
	 * @param context {@link Context} オブジェクト
	 * @param items ContactItem の ArrayList
	 */
	public ContactAdapter(Context context, ArrayList items) {
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Filter オブジェクトを返す
	 * 
	 * @return Filter オブジェクト
	 */
	public final Filter obtainFilter() {
		// Created once on the first call; later calls return the same filter instance.
		if (filter == null) {
			filter = new ContactFilter(this);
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
		// Row ids are plain positions, so an id follows the position, not the contact, if the list
		// changes.
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is passed in; a recycled row is reused and all three
		// texts are overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_item, parent, false);
		}

		// The cast assumes every element of items is a ContactItem; any other element throws
		// ClassCastException.
		ContactItem item = (ContactItem) getItem(position);

		((TextView) convertView.findViewById(R.id.contact_item_txt_name))
				.setText(item.getName());
		((TextView) convertView.findViewById(R.id.contact_item_txt_type))
				.setText(item.getType());
		((TextView) convertView.findViewById(R.id.contact_item_txt_value))
				.setText(item.getValue());

		return convertView;
	}
}
