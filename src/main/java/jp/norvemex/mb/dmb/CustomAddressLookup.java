package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.ContentValues;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The upload (type 4) of DVSConfirmTransmissionActivity: sends the voice file, or the voice data
 * of the transmission row when there is no file. After the server took it, the row is "sent"
 * (state 1) with the server's date; the screen then returns to the main screen (request code 12),
 * and an error's alert comes back with request code 13 (OK sends again).
 */
class CustomAddressLookup extends AddressLookup {
	CustomAddressLookup(DVSConfirmTransmissionActivity screen, Activity activity) {
		super(screen, activity, 4, 13);
	}

	CustomAddressLookup(DVSCommonActivity screen, Activity activity, int requestType, int errorRequestCode) {
		super(screen, activity, requestType, errorRequestCode);
	}

	/** params: path (null or empty: the row's data), msn, date, send date. */
	@Override
	byte[] readVoice(ArrayList params) throws Exception {
		String path = (String) params.get(0);
		if (path == null || path.isEmpty()) {
			return new MessageDatabaseHelper(activity).getTransmission((String) params.get(1), (String) params.get(2), (String) params.get(3)).voiceData;
		}
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	@Override
	int readReply(ArrayList params, Element list) {
		ContentValues values = new ContentValues();
		values.put("state", 1);
		values.put("server_date", text(list, "ServerDate"));
		String[] args = {(String) params.get(1), (String) params.get(2), (String) params.get(3)};
		return new MessageDatabaseHelper(activity).update("transmission_table", "msn = ? and date = ? and send_date = ?", args, values) ? 0 : -6;
	}

	@Override
	void onSuccess() {
		((DVSConfirmTransmissionActivity) screen).onActivityResult(12, Activity.RESULT_OK, null);
	}
}
