package jp.norvemex.mb.dmb;

import android.text.Editable;
import android.text.TextWatcher;

// Filters the call-log / sent list as the text changes (FilterTextWatcher's twin)
final class HistorySearchWatcher implements TextWatcher
{
	final HistoryListAdapter adapter;

	HistorySearchWatcher(final DVSAddressBookActivity activity, final HistoryListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void afterTextChanged(final Editable editable)
	{
		adapter.obtainFilter().filter(editable);
	}

	@Override
	public final void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3)
	{
	}

	@Override
	public final void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3)
	{
	}
}
