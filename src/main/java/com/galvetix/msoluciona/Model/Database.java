/*
 * Holds the name, column names and creation SQL of the single SQLite table that keeps work
 * records; the private constructor keeps the class from being instantiated.
 */
package com.galvetix.msoluciona.Model;

import android.provider.BaseColumns;

public final class Database {

    private Database() {}

    public static class RecordTable implements BaseColumns {
        public static final String TABLE_NAME = "record";
        public static final String COLUMN_ID = "recid";
        public static final String COLUMN_CLIENT = "client";
        public static final String COLUMN_CLIENT_NAME = "cname";
        public static final String COLUMN_WORKER = "worker";
        public static final String COLUMN_ENTRY = "entry";
        public static final String COLUMN_EXIT = "exit";
        public static final String COLUMN_COMMENT = "comment";
        /**
         * DatabaseHelper writes 1 here while the record still has to be uploaded, and 0 once it
         * came from the server or was accepted by it.
         */
        public static final String COLUMN_LOCAL = "local";

        /**
         * Every column is text except the local flag, so timestamps are kept as formatted strings.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (" + COLUMN_ID + " TEXT, " + COLUMN_CLIENT + " TEXT, " + COLUMN_CLIENT_NAME + " TEXT, " + COLUMN_WORKER + " TEXT, "
                + COLUMN_ENTRY + " TEXT, " + COLUMN_EXIT + " TEXT, " + COLUMN_COMMENT + " TEXT, " + COLUMN_LOCAL + " INTEGER )";
    }
}
