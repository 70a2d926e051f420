package jp.norvemex.mb.dmb;

// Reloads the address book's contacts when they change
final class AddressBookContactsObserver extends ContactsObserver
{
	final DVSAddressBookActivity activity;

	AddressBookContactsObserver(final DVSAddressBookActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void onChange(final boolean selfChange)
	{
		new Thread(new AddressBookLoadTask(activity)).start();
	}
}
