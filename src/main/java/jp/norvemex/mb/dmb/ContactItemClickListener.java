/*
 * On a tap, the row at that position is read as a ContactItem, and its value goes back to the
 * calling screen under RESULT_KEY with RESULT_OK before the address book closes.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

// A picked contact returns its number to DVSInputAddressActivity
final class ContactItemClickListener implements AdapterView.OnItemClickListener
{
	final DVSAddressBookActivity activity;

	ContactItemClickListener(final DVSAddressBookActivity owner, final DVSAddressBookActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final ContactItem item = (ContactItem) parent.getItemAtPosition(position);
		// getValue, not getNumber, so a row with no value returns null rather than "".
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra(DVSAddressBookActivity.RESULT_KEY, item.getValue()));
		activity.finish();
	}
}
