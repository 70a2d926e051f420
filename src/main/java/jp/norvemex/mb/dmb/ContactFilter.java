/*
 * Filters the adapter's contacts on a worker thread and publishes the matches back into the
 * adapter. The first run copies adapter.items into adapter.filteredItems, and later runs search
 * that copy while it stays set. This keeps the full list available even after publishResults
 * replaces adapter.items with a narrowed one. A query matches case-insensitively against three
 * text fields of each contact.
 */
package jp.norvemex.mb.dmb;

import android.widget.Filter;

import java.util.ArrayList;

// Filters the contact list by the typed text
final class ContactFilter extends Filter
{
	final ContactAdapter adapter;

	ContactFilter(final ContactAdapter contactListAdapter)
	{
		super();
		this.adapter = contactListAdapter;
	}

	@Override
	protected final FilterResults performFiltering(final CharSequence charSequence)
	{
		final FilterResults filterResults = new FilterResults();
		// Only the first run takes the snapshot, since later runs would otherwise copy the already
		// narrowed adapter.items.
		if (adapter.filteredItems == null)
		{
			synchronized (adapter.filterLock)
			{
				adapter.filteredItems = new ArrayList<>(adapter.items);
			}
		}
		// An empty or null query restores the whole snapshot as a fresh list.
		if (charSequence == null || charSequence.length() == 0)
		{
			synchronized (adapter.filterLock)
			{
				final ArrayList<ContactItem> contactArrayList = new ArrayList<ContactItem>(adapter.filteredItems);
				filterResults.values = contactArrayList;
				filterResults.count = contactArrayList.size();
			}
		}
		else
		{
			final String query = charSequence.toString().toLowerCase(PhoneLocaleUtils.getDeviceLocale());
			final ArrayList<ContactItem> arrayList = adapter.filteredItems;
			final int size = arrayList.size();
			final ArrayList<ContactItem> values = new ArrayList<>(size);
			for (int i = 0; i < size; ++i)
			{
				final ContactItem contactItem = arrayList.get(i);
				final String[] array = new String[3];
				array[0] = contactItem.getNameJa().toLowerCase(PhoneLocaleUtils.getDeviceLocale());
				array[1] = contactItem.getNumber().toLowerCase(PhoneLocaleUtils.getDeviceLocale());
				array[2] = contactItem.getNumberHiragana().toLowerCase(PhoneLocaleUtils.getDeviceLocale());
				// A contact matches once any field, or any word of it without '-' and '+', contains the query
				fields:
				for (int j = 0; j < 3; j++)
				{
					if (!array[j].contains(query))
					{
						// Example: number "+81 90-1234" and query "901234": the whole field fails,
						// but the word "90-1234" becomes "901234" and matches.
						final String[] split = array[j].split(" ");
						int length = split.length;
						int l = 0;
						while (true)
						{
							if (l >= length)
							{
								break;
							}

							split[l] = split[l].replace(" ", "");
							split[l] = split[l].replace("-", "");
							split[l] = split[l].replace("+", "");
							if (split[l].contains(query))
							{
								values.add(contactItem);
								// Each contact is added at most once, because a match ends the
								// search of all its fields.
								break fields;
							}
							++l;
							continue;
						}
					}
					else
					{
						values.add(contactItem);
						break;
					}
				}
			}
			filterResults.values = values;
			filterResults.count = values.size();
		}
		return filterResults;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final void publishResults(final CharSequence charSequence, final FilterResults filterResults)
	{
		adapter.items = (ArrayList<ContactItem>) filterResults.values;
		// When nothing matches, the adapter's data is invalidated instead of being reported as
		// changed.
		if (filterResults.count > 0)
		{
			adapter.notifyDataSetChanged();
			return;
		}
		adapter.notifyDataSetInvalidated();
	}
}
