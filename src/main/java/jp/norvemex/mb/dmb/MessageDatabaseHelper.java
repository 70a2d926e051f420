package jp.norvemex.mb.dmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The voice messages in dmb_database.db (schema in DmbDatabaseHelper): received ones in
 * reception_table, keyed by id, msn and date, and sent ones in transmission_table, keyed by msn,
 * date and send_date. Each method opens the database and closes it again; getDatabase leaves that
 * to its caller.
 */
public final class MessageDatabaseHelper {
	private static final String RECEPTION_KEY = "id = ? and msn = ? and date = ?";
	private static final String TRANSMISSION_KEY = "msn = ? and date = ? and send_date = ?";
	/** A list leaves out the voice data */
	private static final String[] TRANSMISSION_LIST_COLUMNS =
			{"msn", "date", "server_date", "send_date", "path", "state", "arrival_state"};

	private Context context;

	public MessageDatabaseHelper(Context context) {
		this.context = context;
	}

	public final SQLiteDatabase getDatabase() {
		SQLiteDatabase result = null;
		try {
			result = new DmbDatabaseHelper(context).getWritableDatabase();
		} catch (Exception exception) {
			exception.getStackTrace();
		}
		return result;
	}

	/** The cursor stands on its first row; null without a database or when the query fails. */
	public static Cursor query(SQLiteDatabase database, String table, String[] columns, String selection,
			String[] selectionArgs, String orderBy) {
		Cursor cursor = null;
		if (database != null) {
			try {
				cursor = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
				if (cursor != null) {
					cursor.moveToFirst();
				}
			} catch (Exception exception) {
				exception.getStackTrace();
				cursor = null;
			}
		}
		return cursor;
	}

	/** Every transmission row, newest first, without its voice data. */
	public final ArrayList<MessageRecord> getSentMessages() {
		ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();
		SQLiteDatabase database = getDatabase();
		Cursor cursor = query(database, "transmission_table", TRANSMISSION_LIST_COLUMNS, null, null,
				"send_date desc");
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {
				list.add(readTransmission(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		return list;
	}

	/** The matching transmission row, or null. */
	public final MessageRecord getTransmission(String msn, String date, String sendDate) {
		MessageRecord record = null;
		SQLiteDatabase database = getDatabase();
		Cursor cursor = query(database, "transmission_table", null, TRANSMISSION_KEY,
				new String[] {msn, date, sendDate}, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				record = readTransmission(cursor);
			}
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		return record;
	}

	/** The matching reception row, or null. */
	public final ReceptionRecord getReception(String id, String msn, String date) {
		ReceptionRecord record = null;
		SQLiteDatabase database = getDatabase();
		Cursor cursor = query(database, "reception_table", null, RECEPTION_KEY, new String[] {id, msn, date},
				null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				record = new ReceptionRecord(this,
						cursor.getString(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("msn")),
						cursor.getString(cursor.getColumnIndex("date")),
						cursor.getString(cursor.getColumnIndex("server_date")),
						cursor.getString(cursor.getColumnIndex("path")),
						cursor.getInt(cursor.getColumnIndex("state")),
						cursor.getBlob(cursor.getColumnIndex("local_data")));
			}
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		return record;
	}

	/**
	 * Deletes the reception row and notes its id, msn and date in deleted_reception_table, so that
	 * the message is known to have been deleted here.
	 */
	public final boolean deleteReception(String id, String msn, String date) {
		return write(database -> {
			if (database.delete("reception_table", RECEPTION_KEY, new String[] {id, msn, date}) == 0) {
				return false;
			}
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("id", id);
			contentvalues.put("msn", msn);
			contentvalues.put("date", date);
			return database.insert("deleted_reception_table", null, contentvalues) != -1;
		});
	}

	public final boolean deleteTransmission(String msn, String date, String sendDate) {
		return write(database -> database.delete("transmission_table", TRANSMISSION_KEY,
				new String[] {msn, date, sendDate}) > 0);
	}

	/** Gives the transmission row new date and send_date (its key). */
	public final boolean updateTransmissionDate(String msn, String oldDate, String oldSendDate, String newDate,
			String newSendDate) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("date", newDate);
		contentvalues.put("send_date", newSendDate);
		return update("transmission_table", TRANSMISSION_KEY, new String[] {msn, oldDate, oldSendDate},
				contentvalues);
	}

	public final boolean updateTransmissionFilePath(String msn, String date, String sendDate, String path) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("path", path);
		return update("transmission_table", TRANSMISSION_KEY, new String[] {msn, date, sendDate}, contentvalues);
	}

	public final boolean updateReceptionFilePath(String id, String msn, String date, String path) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("path", path);
		return update("reception_table", RECEPTION_KEY, new String[] {id, msn, date}, contentvalues);
	}

	/** The row keeps no voice any more: neither a file path nor voice data. */
	public final boolean clearVoiceFile(String msn, String date, String sendDate) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.putNull("path");
		contentvalues.putNull("local_data");
		return update("transmission_table", TRANSMISSION_KEY, new String[] {msn, date, sendDate}, contentvalues);
	}

	public final boolean addTransmission(String msn, String date, String sendDate, int state, int arrivalState) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("msn", msn);
		contentvalues.put("date", date);
		contentvalues.put("send_date", sendDate);
		contentvalues.put("state", state);
		contentvalues.put("arrival_state", arrivalState);
		return write(database -> database.insert("transmission_table", null, contentvalues) != -1);
	}

	public final boolean updateTransmissionData(String msn, String date, String sendDate, byte[] data) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("local_data", data);
		return update("transmission_table", TRANSMISSION_KEY, new String[] {msn, date, sendDate}, contentvalues);
	}

	/** True when at least one row was changed. */
	public final boolean update(String table, String where, String[] whereArgs, ContentValues values) {
		return write(database -> database.update(table, values, where, whereArgs) > 0);
	}

	/** Runs the change in one transaction, kept only when it reports success; false without a database. */
	private boolean write(java.util.function.Predicate<SQLiteDatabase> change) {
		boolean result = false;
		SQLiteDatabase database = getDatabase();
		if (database != null) {
			try {
				database.beginTransaction();
				try {
					if (change.test(database)) {
						database.setTransactionSuccessful();
						result = true;
					}
				} finally {
					database.endTransaction();
				}
			} catch (Exception exception) {
				exception.getStackTrace();
			}
			database.close();
		}
		return result;
	}

	/**
	 * Stores a message announced by SMS as an unplayed (state 0) reception row, unless a row with
	 * its id and msn is already there. sendDate is the message's server_date.
	 */
	public final void insertReceptionMessage(String receptionDate, String msn, String sendDate, String id) {
		SQLiteDatabase database = getDatabase();
		if (database != null) {
			Cursor cursor = query(database, "reception_table", new String[] {"id"}, "id = ? and msn = ?",
					new String[] {id, msn}, null);
			boolean found = false;
			if (cursor != null) {
				found = cursor.getCount() != 0;
				cursor.close();
			}
			if (!found) {
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("id", id);
				contentvalues.put("msn", msn);
				contentvalues.put("date", receptionDate);
				contentvalues.put("server_date", sendDate);
				contentvalues.put("state", 0);
				try {
					database.insert("reception_table", null, contentvalues);
				} catch (Exception exception) {
					exception.getStackTrace();
				}
			}
			database.close();
		}
	}

	/**
	 * Sets the arrival state (1 played, 2 deleted) of the message sent to msn that an SMS reports
	 * on; the SMS names the message by the send_date it was sent with.
	 */
	public final void updateTransmissionState(String msn, String messageId, int arrivalState) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("arrival_state", arrivalState);
		update("transmission_table", "msn = ? and send_date = ?", new String[] {msn, messageId}, contentvalues);
	}

	private static MessageRecord readTransmission(Cursor cursor) {
		MessageRecord record = new MessageRecord();
		record.msn = cursor.getString(cursor.getColumnIndex("msn"));
		record.date = cursor.getString(cursor.getColumnIndex("date"));
		record.serverDate = cursor.getString(cursor.getColumnIndex("server_date"));
		record.sendDate = cursor.getString(cursor.getColumnIndex("send_date"));
		record.filePath = cursor.getString(cursor.getColumnIndex("path"));
		record.transmissionState = cursor.getInt(cursor.getColumnIndex("state"));
		record.arrivalState = cursor.getInt(cursor.getColumnIndex("arrival_state"));
		int dataIndex = cursor.getColumnIndex("local_data");
		if (dataIndex != -1) {
			record.voiceData = cursor.getBlob(dataIndex);
		}
		return record;
	}
}
