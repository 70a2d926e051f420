/*
 * Refilters the contact adapter after every text edit by passing the whole current text to the
 * filter from adapter.obtainFilter; the before and during callbacks do nothing.
 */
package jp.norvemex.mb.dmb;

import android.text.Editable;
import android.text.TextWatcher;

// Filters the contact list as the text changes
final class FilterTextWatcher implements TextWatcher
{
	final ContactAdapter adapter;

	FilterTextWatcher(final ContactAdapter contactListAdapter)
	{
		this.adapter = contactListAdapter;
	}

	@Override
	public final void afterTextChanged(final Editable editable)
	{
		adapter.obtainFilter().filter(editable);
	}

	@Override
	public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
	{
	}

	@Override
	public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
	{
	}
}
