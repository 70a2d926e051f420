package jp.norvemex.mb.dmb;

import android.content.ContentValues;
import android.util.Base64;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The download (type 2) of one received message: its voice data goes into the row's local_data
 * and the row's state becomes 1 (downloaded). Success goes to the DownloadCallback; an error's
 * alert comes back with request code 7 (OK downloads again).
 */
final class DownloadTask extends AddressLookup {
	final MessageDatabaseHelper database;
	final DownloadCallback callback;

	DownloadTask(DVSReceptionActivity screen, DVSReceptionActivity activity, MessageDatabaseHelper database,
			ConfirmDialog dialog, DownloadCallback callback) {
		super(screen, activity, 2, 7);
		this.database = database;
		this.callback = callback;
	}

	/** params: id, msn, date, server date. */
	@Override
	int readReply(ArrayList params, Element list) {
		ContentValues values = new ContentValues();
		values.put("local_data", Base64.decode(text(list, "Data"), Base64.DEFAULT));
		values.put("state", 1);
		String[] args = {(String) params.get(0), (String) params.get(1), (String) params.get(2)};
		return database.update("reception_table", "id = ? and msn = ? and date = ?", args, values) ? 0 : -5;
	}

	@Override
	void onSuccess() {
		callback.onDownloaded();
	}
}
