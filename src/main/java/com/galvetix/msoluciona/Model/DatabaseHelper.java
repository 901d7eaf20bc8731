/*
 * Stores clock-in and clock-out records in SQLite and moves them through their life cycle.
 * saveRecord opens a record for a client and later closes it, marking it local both times.
 * records(true) lists the local ones for upload, and recordSent clears or removes them once the
 * server accepts them. saveCompletedRecord stores records downloaded from the server as already
 * sent. An open record is one whose exit column is the empty string, which is how
 * pendingRecordExists finds it.
 */
package com.galvetix.msoluciona.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvetix.msoluciona.Service.StorageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "msoluciona";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(Database.RecordTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade discards every stored row, including records not yet uploaded, before
        // recreating the table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Database.RecordTable.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public void removeAll(){
        this.getWritableDatabase().delete(Database.RecordTable.TABLE_NAME, null, null);
    }

    /**
     * Returns the id of an open record for this client and the currently logged-in worker, or null
     * when none exists; with several matches, the first row the query returns is used.
     */
    public String pendingRecordExists(Context context, String clientId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] columns = { Database.RecordTable.COLUMN_ID };

        String selection = Database.RecordTable.COLUMN_CLIENT + " = ? AND " + Database.RecordTable.COLUMN_WORKER + " = ? AND " +
                Database.RecordTable.COLUMN_EXIT + " = ?";

        // The empty string for exit is what selects open records, matching the value saveRecord
        // writes when it opens one.
        String[] selectionArgs = { clientId , StorageService.sharedService().currentWorker(context).id, "" };

        String recordId = null;

        Cursor cursor = db.query(Database.RecordTable.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            recordId = String.valueOf(cursor.getString(cursor.getColumnIndex(Database.RecordTable.COLUMN_ID)));
            cursor.close();
        } else {
            cursor.close();
        }

        return recordId;
    }

    /**
     * Reads rows into Record objects. With unsentRecords true only rows flagged local = 1 are
     * returned, otherwise every row; row order is whatever SQLite returns, since no ordering is
     * given.
     */
    public List<Record> records(boolean unsentRecords) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = { Database.RecordTable.COLUMN_ID, Database.RecordTable.COLUMN_CLIENT, Database.RecordTable.COLUMN_CLIENT_NAME,
                Database.RecordTable.COLUMN_WORKER, Database.RecordTable.COLUMN_ENTRY, Database.RecordTable.COLUMN_EXIT,
                Database.RecordTable.COLUMN_COMMENT, Database.RecordTable.COLUMN_LOCAL };

        String selection = null;

        if (unsentRecords) {
            selection = Database.RecordTable.COLUMN_LOCAL + " = 1";
        }

        Cursor c = db.query(Database.RecordTable.TABLE_NAME, projection, selection , null , null , null , null);

        List<Record> records = new ArrayList<>();

        while (c.moveToNext()) {
            Record record = new Record();
            record.id = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_ID));
            record.client = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_CLIENT));
            record.client_name = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_CLIENT_NAME));
            record.worker = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_WORKER));
            record.entry = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_ENTRY));
            record.exit = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_EXIT));
            record.comment = c.getString(c.getColumnIndex(Database.RecordTable.COLUMN_COMMENT));
            // Any nonzero stored value counts as local.
            record.isLocal = c.getInt(c.getColumnIndex(Database.RecordTable.COLUMN_LOCAL)) != 0;

            records.add(record);
        }

        c.close();

        return records;
    }

    /**
     * With a null recordId this inserts a new open record whose entry is the current time;
     * otherwise it closes the given record by setting exit to now and storing the comment. Both
     * paths flag the row local so the next sync uploads it.
     */
    public void saveRecord(Context context, String recordId, String client, String clientName, String comment) {
        String date = StorageService.sharedService().dateFormatter.format(new Date());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        if (recordId == null) {
            // A random UUID of 36 characters becomes a 32-character hex id once its four dashes
            // are removed.
            values.put(Database.RecordTable.COLUMN_ID, UUID.randomUUID().toString().replaceAll("-", ""));
            values.put(Database.RecordTable.COLUMN_CLIENT, client);
            values.put(Database.RecordTable.COLUMN_CLIENT_NAME, clientName);
            values.put(Database.RecordTable.COLUMN_WORKER, StorageService.sharedService().currentWorker(context).id);
            values.put(Database.RecordTable.COLUMN_ENTRY, date);
            // Empty exit and comment mark the record as open, and pendingRecordExists and
            // DayAdapter rely on this value.
            values.put(Database.RecordTable.COLUMN_EXIT, "");
            values.put(Database.RecordTable.COLUMN_COMMENT, "");
            values.put(Database.RecordTable.COLUMN_LOCAL, 1);

            db.insert(Database.RecordTable.TABLE_NAME, null, values);
        } else {
            values.put(Database.RecordTable.COLUMN_EXIT, date);
            values.put(Database.RecordTable.COLUMN_COMMENT, comment);
            values.put(Database.RecordTable.COLUMN_LOCAL, 1);

            db.update(Database.RecordTable.TABLE_NAME, values, Database.RecordTable.COLUMN_ID + " = ?", new String[] { recordId });
        }
    }

    /**
     * Inserts a record exactly as received, flagged as already sent so sync does not upload it
     * again.
     */
    public void saveCompletedRecord(Record record) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Database.RecordTable.COLUMN_ID, record.id);
        values.put(Database.RecordTable.COLUMN_CLIENT, record.client);
        values.put(Database.RecordTable.COLUMN_CLIENT_NAME, record.client_name);
        values.put(Database.RecordTable.COLUMN_WORKER, record.worker);
        values.put(Database.RecordTable.COLUMN_ENTRY, record.entry);
        values.put(Database.RecordTable.COLUMN_EXIT, record.exit);
        values.put(Database.RecordTable.COLUMN_COMMENT, record.comment);
        values.put(Database.RecordTable.COLUMN_LOCAL, 0);

        db.insert(Database.RecordTable.TABLE_NAME, null, values);
    }

    /**
     * Called after the server accepts an upload. An open record is kept but flagged sent, so it
     * can still be found and closed later. A closed record is deleted, since its complete state is
     * now on the server.
     */
    public void recordSent(Record record) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (record.exit.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(Database.RecordTable.COLUMN_LOCAL, 0);
            db.update(Database.RecordTable.TABLE_NAME, values, Database.RecordTable.COLUMN_ID + " = ?", new String[] { record.id });
        } else {
            db.delete(Database.RecordTable.TABLE_NAME, Database.RecordTable.COLUMN_ID + " = ?", new String[] { record.id });
        }
    }

}
