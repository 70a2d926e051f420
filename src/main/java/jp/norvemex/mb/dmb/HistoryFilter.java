package jp.norvemex.mb.dmb;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

// Filters the call-log / sent list by the typed text, as ContactFilter does the contacts
final class HistoryFilter extends Filter
{
	final HistoryListAdapter adapter;

	HistoryFilter(final HistoryListAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}

	/**
	 * The first pass keeps the full list in filteredItems, the source of every later query. A row
	 * matches when its name or number, or the number without '-', '+' and ' ', contains the query.
	 */
	@Override
	protected final FilterResults performFiltering(final CharSequence charSequence)
	{
		final FilterResults filterResults = new FilterResults();
		final ArrayList<AddressBookEntry> values;
		synchronized (adapter.filterLock)
		{
			if (adapter.filteredItems == null)
			{
				adapter.filteredItems = new ArrayList<>(adapter.items);
			}
			values = new ArrayList<AddressBookEntry>(adapter.filteredItems);
		}
		if (charSequence != null && charSequence.length() != 0)
		{
			final Locale locale = PhoneLocaleUtils.getDeviceLocale();
			final String query = charSequence.toString().toLowerCase(locale);
			for (int i = values.size() - 1; i >= 0; i--)
			{
				final AddressBookEntry entry = values.get(i);
				final String name = entry.getName() == null ? "" : entry.getName().toLowerCase(locale);
				final String number = entry.getNumber() == null ? "" : entry.getNumber().toLowerCase(locale);
				if (!name.contains(query) && !number.contains(query)
						&& !number.replace("-", "").replace("+", "").replace(" ", "").contains(query))
				{
					values.remove(i);
				}
			}
		}
		filterResults.values = values;
		filterResults.count = values.size();
		return filterResults;
	}

	@Override
	protected final void publishResults(final CharSequence charSequence, final FilterResults filterResults)
	{
		adapter.items = (ArrayList) filterResults.values;
		if (filterResults.count > 0)
		{
			adapter.notifyDataSetChanged();
			return;
		}
		adapter.notifyDataSetInvalidated();
	}
}
