/*
 * Persists sent-message rows in transmission_table, identifying a row by the msn, date and
 * send_date triple. saveTransmission looks the triple up and inserts a row only when none exists,
 * and updateServerDate later fills in server_date for that row. Each operation opens its own
 * writable database through openDatabase and closes it when done; a null database makes the
 * operation do nothing.
 */
package jp.norvemex.mb.dmb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class TransmissionDao {
    /**
     * Example: two calls with the same msn, date and sendDate insert one row; the second call
     * finds it and writes nothing. state and arrivalState play no part in the match, so differing
     * values on the second call are not saved.
     */
    public final void saveTransmission(String msn, String date, String sendDate, int state, int arrivalState) {
        SQLiteDatabase database;
        MessageRecord transmissionrecord = null;
        String[] columns = {"msn", "date", "server_date", "send_date", "path", "state", "arrival_state", "local_data"};
        String[] selectionArgs = {msn, date, sendDate};
        Cursor cursor = null;
        // Check whether a matching record already exists in 'transmission_table'
        SQLiteDatabase sqlitedatabase = openDatabase();
        if (sqlitedatabase != null) {
            try {
                // If the query throws, cursor is set to null and the method continues as if no row
                // matched, so an insert is still attempted.
                cursor = sqlitedatabase.query(false,
                        "transmission_table", // a. table
                        columns, // b. column names
                        "msn = ? and date = ? and send_date = ?", // c. selections (where)
                        selectionArgs, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit
                if (cursor != null) {
                    cursor.moveToFirst();
                }
            } catch (Exception exception) {
                exception.getStackTrace();
                cursor = null;
            }
        }
        if (cursor != null) {
            // A non-zero count marks the triple as present by giving transmissionrecord a value,
            // which skips the insert below.
            if (cursor.getCount() != 0) {
                transmissionrecord = new MessageRecord();
                cursor.getString(cursor.getColumnIndex("msn"));
                cursor.getString(cursor.getColumnIndex("date"));
                cursor.getString(cursor.getColumnIndex("server_date"));
                cursor.getString(cursor.getColumnIndex("send_date"));
                cursor.getString(cursor.getColumnIndex("path"));
                cursor.getInt(cursor.getColumnIndex("state"));
                cursor.getInt(cursor.getColumnIndex("arrival_state"));
                cursor.getBlob(cursor.getColumnIndex("local_data"));
            }
            cursor.close();
        }
        if (sqlitedatabase != null) {
            sqlitedatabase.close();
        }
        // If a matching record is not found, insert it into the database
        if (transmissionrecord == null) {
            // Create ContentValues with the data from the arguments
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("msn", msn);
            contentvalues.put("date", date);
            contentvalues.put("send_date", sendDate);
            contentvalues.put("state", state);
            contentvalues.put("arrival_state", arrivalState);
            // Save
            database = openDatabase();
            if (database != null) {
                try {
                    database.beginTransaction();
                    // Insert into 'transmission_table'
                    long rowId = database.insert(
                            "transmission_table", // table
                            null, // nullColumnHack
                            contentvalues); // ContentValues
                    // insert returns -1 on failure, for example a NOT NULL violation when msn is
                    // null; the transaction then ends without being marked successful and rolls
                    // back.
                    if (rowId != -1) {
                        database.setTransactionSuccessful();
                    }
                    database.endTransaction();
                    database.close();
                } catch (Exception exception) {
                    exception.getStackTrace();
                }
            }
        }
    }

    private Context context; // コンテキスト

    /**
     * The context is kept for openDatabase, which creates a new DmbDatabaseHelper on each call.
     */
    public TransmissionDao (Context context) {
        this.context = context;
    }

    public final void updateServerDate(String msn, String date, String sendDate, String serverDate) {
        String[] selectionArgs = {msn, date, sendDate};
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("server_date", serverDate);
        SQLiteDatabase sqlitedatabase = openDatabase();
        if (sqlitedatabase != null) {
            try {
                sqlitedatabase.beginTransaction();
                int updated = sqlitedatabase.update(
                        "transmission_table", // table
                        contentvalues, // ContentValues
                        "msn = ? and date = ? and send_date = ?", // where
                        selectionArgs); // where args
                // Commits only when exactly one row changed; no match, or two rows sharing the
                // triple, leaves the transaction rolled back.
                if (updated == 1) {
                    sqlitedatabase.setTransactionSuccessful();
                }
                sqlitedatabase.endTransaction();
                sqlitedatabase.close();
            } catch (Exception exception) {
                exception.getStackTrace();
            }
        }
    }

    /**
     * Returns a writable database, or null if opening fails; callers check for null and close what
     * they receive.
     */
    public final SQLiteDatabase openDatabase() {
        SQLiteDatabase result = null;
        try {
            result = new DmbDatabaseHelper(context).getWritableDatabase();
        } catch (Exception exception) {
            exception.getStackTrace();
        }
        return result;
    }
}
