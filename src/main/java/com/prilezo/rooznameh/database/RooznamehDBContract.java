/*
 * Holds the SQL schema of the rooznameh table, built from the column names shared through
 * RooznamehColumns; RooznamehOpenHelper runs SQL_CREATE_TABLE when the database is first created.
 */
package com.prilezo.rooznameh.database;

public final class RooznamehDBContract {


    private RooznamehDBContract(){}


    public static final class RooznamehEntry implements RooznamehColumns{

        public static final String TABLE_NAME = "rooznameh";

        /**
         * _ID is "_id" from BaseColumns and, as INTEGER PRIMARY KEY, aliases the rowid that
         * inserts return; newspaperId is UNIQUE, so a second row with the same value is rejected,
         * and local_uri and download_manager_id are the only nullable columns.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE "
                        + TABLE_NAME
                        +" ("
                        +_ID+" INTEGER PRIMARY KEY, "
                        +COLUMN_NEWSPAPER_ID+" INTEGER UNIQUE NOT NULL, "
                        +COLUMN_TITLE+" TEXT NOT NULL,"
                        +COLUMN_CATEGORY+" TEXT NOT NULL, "
                        +COLUMN_BASE_URL+" TEXT NOT NULL, "
                        +COLUMN_DATE+" TEXT NOT NULL, "
                        +COLUMN_FORMATTED_DATE+" TEXT NOT NULL, "
                        +COLUMN_TOTAL_PAGES+" INTEGER NOT NULL, "
                        +COLUMN_IMAGE+" TEXT NOT NULL, "
                        +COLUMN_LOCAL_URI+" TEXT NULL, "
                        +COLUMN_DOWNLOAD_MANAGER_ID+" INTEGER NULL )";
    }


}
