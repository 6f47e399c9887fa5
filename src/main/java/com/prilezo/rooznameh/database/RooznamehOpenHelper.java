/*
 * Opens the rooznameh.db file at schema version 1 and creates its one table when the file does not
 * yet exist; the provider gets its readable and writable databases from it.
 */
package com.prilezo.rooznameh.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RooznamehOpenHelper extends SQLiteOpenHelper{

    private static final String DB_NAME = "rooznameh.db";
    private static final int DB_VERSION = 1;
    public RooznamehOpenHelper(Context context) {

        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RooznamehDBContract.RooznamehEntry.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
