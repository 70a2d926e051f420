/*
 * Runs on the given looper and, for any message, shows the contacts through
 * DMBPickContact.showContacts and then dismisses the progress dialog if one is set.
 */
package jp.norvemex.mb.dmb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class PickContactHandler extends Handler
{
	final DMBPickContact contact;

	PickContactHandler(final DMBPickContact contact, final Looper looper)
	{
		super(looper);
		this.contact = contact;
	}

	@Override
	public final void handleMessage(final Message message)
	{
		DMBPickContact.showContacts(this.contact);
		if (this.contact.progressDialog != null)
		{
			this.contact.progressDialog.dismiss();
		}
	}
}
