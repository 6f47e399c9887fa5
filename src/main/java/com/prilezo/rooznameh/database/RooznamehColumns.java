/*
 * Shared column names for the rooznameh table, inherited by both the provider contract and the
 * database contract so both use one set of strings; extending BaseColumns adds _ID and _COUNT.
 */
package com.prilezo.rooznameh.database;

import android.provider.BaseColumns;

interface RooznamehColumns extends BaseColumns{
    public static final String COLUMN_NEWSPAPER_ID = "newspaperId";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_BASE_URL = "baseURL";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_FORMATTED_DATE = "formatted_date";
    public static final String COLUMN_TOTAL_PAGES = "totalPages";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    public static final String COLUMN_DOWNLOAD_MANAGER_ID = "download_manager_id";

}
