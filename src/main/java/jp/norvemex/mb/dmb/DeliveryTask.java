package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.ContentValues;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The arrival states (type 5) of the sent messages: 0 unplayed, 1 played, 2 deleted, stored into
 * transmission_table.arrival_state by number and send date. Success shows the list again and
 * resumes the voice guide (request codes 0 and 3); an error's alert comes back with code 3.
 */
final class DeliveryTask extends AddressLookup {
	DeliveryTask(DVSTransmissionActivity screen, DVSTransmissionActivity activity) {
		super(screen, activity, 5, 3);
	}

	final void startTask() {
		start();
	}

	@Override
	int readReply(ArrayList params, Element list) {
		MessageDatabaseHelper database = new MessageDatabaseHelper(activity);
		NodeList messages = list.getElementsByTagName("Message");
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			ContentValues values = new ContentValues();
			values.put("arrival_state", Integer.parseInt(text(message, "State")));
			database.update("transmission_table", "msn = ? and send_date = ?",
					new String[] {text(message, "Msn"), text(message, "SendDate")}, values);
		}
		return 0;
	}

	/** Type 5 shows an alert only for -6; after an error that shows none, the guide resumes here. */
	@Override
	public void onRequestComplete() {
		super.onRequestComplete();
		if (!screenClosed && (httpStatus != HttpURLConnection.HTTP_OK || resultCode != 0 && resultCode != -6)) {
			((DVSTransmissionActivity) screen).onActivityResult(3, Activity.RESULT_OK, null);
		}
	}

	@Override
	void onSuccess() {
		((DVSTransmissionActivity) screen).onActivityResult(0, Activity.RESULT_OK, null);
		((DVSTransmissionActivity) screen).onActivityResult(3, Activity.RESULT_OK, null);
	}
}
