/*
 * Defines the local SQLite store, file dmb_database.db at schema version 1, with three tables:
 * received messages, deleted received messages and sent messages. onCreate builds all three inside
 * one transaction, and onUpgrade discards them and rebuilds the empty schema. No table declares a
 * primary key, so callers such as TransmissionDao identify rows by column values (for sent
 * messages: msn, date and send_date).
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class DmbDatabaseHelper extends SQLiteOpenHelper {

    public DmbDatabaseHelper(Context context) {
        super(context, "dmb_database.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {
            // Everything up to setTransactionSuccessful must succeed; if any CREATE throws, the
            // flag is never set and endTransaction below rolls back the tables made so far.
            database.beginTransaction();
            database.execSQL(
                    "create table reception_table(" +
                            "\tid text not null," +
                            "\tmsn text not null," +
                            "\tdate text not null," +
                            "\tserver_date text not null," +
                            "\tpath text," +
                            "\tstate integer not null," +
                            "\tlocal_data blob" +
                            ");");
            database.execSQL(
                    "create table deleted_reception_table(" +
                            "\tid text not null," +
                            "\tmsn text not null," +
                            "\tdate text not null" +
                            ");");
            // server_date may be null here because a sent row is first inserted without it and
            // filled in later by TransmissionDao.updateServerDate.
            database.execSQL(
                    "create table transmission_table(" +
                            "\tmsn text not null," +
                            "\tdate text not null," +
                            "\tserver_date text," +
                            "\tsend_date text not null," +
                            "\tpath text," +
                            "\tstate integer not null," +
                            "\tarrival_state integer not null," +
                            "\tlocal_data blob" +
                            ");");
            database.setTransactionSuccessful();
        } catch (SQLiteException sqlite) {
            sqlite.getMessage();
        }
        database.endTransaction();
    }

    /**
     * Dropping all three tables loses every stored message on a version change; onCreate then
     * recreates them empty.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("drop table if exists reception_table");
        database.execSQL("drop table if exists deleted_reception_table");
        database.execSQL("drop table if exists transmission_table");
        onCreate(database);
    }
}
