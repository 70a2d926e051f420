package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The received-list update (type 1) of DVSReceptionActivity: each listed message that is neither
 * in reception_table nor deleted (deleted_reception_table) becomes a new row (state 0), and the
 * update time goes to the "updated_date" setting the lists show. Success shows the list again; an
 * error's alert comes back with request code 6 (OK updates again).
 */
class ReceptionTaskLoader extends AddressLookup {
	ReceptionTaskLoader(DVSReceptionActivity screen, DVSReceptionActivity activity) {
		super(screen, activity, 1, 6);
	}

	ReceptionTaskLoader(DVSReceptionActivity screen, int errorRequestCode) {
		super(screen, screen, 1, errorRequestCode);
	}

	@Override
	int readReply(ArrayList params, Element list) {
		int result = 0;
		SQLiteDatabase database = new MessageDatabaseHelper(activity).getDatabase();
		NodeList messages = list.getElementsByTagName("Message");
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			String[] id = {text(message, "Id")};
			if (DatabaseUtils.queryNumEntries(database, "reception_table", "id = ?", id) == 0
					&& DatabaseUtils.queryNumEntries(database, "deleted_reception_table", "id = ?", id) == 0) {
				ContentValues values = new ContentValues();
				values.put("id", id[0]);
				values.put("msn", text(message, "Msn"));
				values.put("date", text(message, "Date"));
				values.put("server_date", text(message, "ServerDate"));
				values.put("state", 0);
				if (database.insert("reception_table", null, values) == -1) {
					result = -6;
				}
			}
		}
		database.close();
		if (result == 0) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putString("updated_date", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date())).commit();
		}
		return result;
	}

	@Override
	void onSuccess() {
		((DVSReceptionActivity) screen).refreshView();
	}
}
