package jp.norvemex.mb.dmb;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Typed text keeps only what the number rules of DVSInputAddressActivity read: digits, the '-'
 * they drop and the "<" ">" around the number. Text the screen sets itself (a picked
 * "name<number>", the name alone, a restored entry: suppressSearch is set first) passes whole.
 */
final class AddressInputFilter implements InputFilter
{
	final DVSInputAddressActivity activity;

	AddressInputFilter(final DVSInputAddressActivity activity, final byte kind)
	{
		this.activity = activity;
	}

	@Override
	public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend)
	{
		if (activity.suppressSearch)
		{
			return null;
		}
		final StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++)
		{
			final char c = source.charAt(i);
			if ((c >= '0' && c <= '9') || c == '-' || c == '<' || c == '>')
			{
				kept.append(c);
			}
		}
		// null keeps the source as it is
		return kept.length() == end - start ? null : kept;
	}
}
