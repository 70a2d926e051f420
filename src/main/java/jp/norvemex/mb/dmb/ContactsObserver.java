package jp.norvemex.mb.dmb;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

// Observer of the contacts, told on the main thread
class ContactsObserver extends ContentObserver
{
	ContactsObserver()
	{
		super(new Handler(Looper.getMainLooper()));
	}
}
