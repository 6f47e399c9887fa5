/*
 * Maps content URIs onto the single SQLite table opened through RooznamehOpenHelper, using the
 * path constants of RooznamehContentProviderContract and the column names of RooznamehDBContract.
 * Each operation first resolves the URI with the shared static UriMatcher, then makes one
 * SQLiteDatabase call chosen by the match code. Codes an operation does not handle raise
 * UnsupportedOperationException. Reads cover a single row by _id, a caller-filtered list, the
 * newest distinct dates and a lookup by newspaper id, while updates are accepted only on their own
 * path.
 */
package com.prilezo.rooznameh.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Provider over the single rooznameh table. Query, insert and update are served, and delete on
 * the list URI.
 */
public class RooznamehContentProvider extends ContentProvider {

    /**
     * Vendor prefix that getType joins with a path, so a row URI yields
     * "vnd.android.cursor.item/vnd.com.prilezo.rooznameh.contentprovider.rooznameh".
     */
    public static final String MIME_VENDOR_TYPE = "vnd.com.prilezo.rooznameh.contentprovider.";

    /**
     * Set once in onCreate and read by every query, insert, update and delete to get its database.
     */
    private RooznamehOpenHelper mRooznamehOpenHelper;

    private static final int ROOZNAMEH_ROW = 1;
    private static final int ROOZNAMEH_LIST = 2;
    private static final int ROOZNAMEH_DISTINCT_DATES = 3;
    private static final int ROOZNAMEH_NEWSPAPER_ID_EXIST = 4;
    private static final int ROOZNAMEH_UPDATE = 5;
    /**
     * Each method switches on the match codes above; a URI that matches no pattern yields NO_MATCH
     * (-1), which falls to the default branch, or to null in getType.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // "#" matches only a numeric path segment, so a lookup needs a URI such as
        // .../newspaper_id_exist/42; the bare path without an id is not registered and does not
        // match.
        sUriMatcher.addURI(RooznamehContentProviderContract.AUTHORITY, RooznamehContentProviderContract.Rooznameh.PATH_NEWSPAPER_ID_EXIST + "/#", ROOZNAMEH_NEWSPAPER_ID_EXIST);
        sUriMatcher.addURI(RooznamehContentProviderContract.AUTHORITY, RooznamehContentProviderContract.Rooznameh.PATH_DISTINCT_DATES, ROOZNAMEH_DISTINCT_DATES);
        // The list and row patterns differ only by the trailing numeric segment, so .../rooznameh
        // maps to ROOZNAMEH_LIST and .../rooznameh/5 to ROOZNAMEH_ROW.
        sUriMatcher.addURI(RooznamehContentProviderContract.AUTHORITY, RooznamehContentProviderContract.Rooznameh.PATH, ROOZNAMEH_LIST);
        sUriMatcher.addURI(RooznamehContentProviderContract.AUTHORITY, RooznamehContentProviderContract.Rooznameh.PATH + "/#", ROOZNAMEH_ROW);
        sUriMatcher.addURI(RooznamehContentProviderContract.AUTHORITY, RooznamehContentProviderContract.Rooznameh.PATH_UPDATE, ROOZNAMEH_UPDATE);
    }

    public RooznamehContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        mRooznamehOpenHelper = new RooznamehOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for a URI that matches no registered pattern, and getType returns it as is.
        String retValue = null;
        switch (sUriMatcher.match(uri)) {
            case ROOZNAMEH_ROW:

                retValue = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_VENDOR_TYPE
                        + RooznamehContentProviderContract.Rooznameh.PATH;
                break;
            case ROOZNAMEH_LIST:
                retValue = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_VENDOR_TYPE
                        + RooznamehContentProviderContract.Rooznameh.PATH;
                break;
            case ROOZNAMEH_DISTINCT_DATES:
                retValue = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_VENDOR_TYPE
                        + RooznamehContentProviderContract.Rooznameh.PATH_DISTINCT_DATES;
                break;
            case ROOZNAMEH_NEWSPAPER_ID_EXIST:
                retValue = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_VENDOR_TYPE
                        + RooznamehContentProviderContract.Rooznameh.PATH_NEWSPAPER_ID_EXIST;
                break;
            case ROOZNAMEH_UPDATE:
                retValue = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_VENDOR_TYPE
                        + RooznamehContentProviderContract.Rooznameh.PATH_UPDATE;
                break;

        }
        return retValue;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor retCursor = null;
        SQLiteDatabase db = mRooznamehOpenHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
            // The caller's selection, arguments and sort order are ignored here; the row is chosen
            // only by the id parsed from the last path segment, so .../rooznameh/5 queries _id =
            // "5".
            case ROOZNAMEH_ROW:
                retCursor = db.query(RooznamehDBContract.RooznamehEntry.TABLE_NAME,
                        projection,
                        RooznamehDBContract.RooznamehEntry._ID + " = ?",
                        new String[]{Long.toString(ContentUris.parseId(uri))},
                        null,
                        null,
                        null);
                break;
            case ROOZNAMEH_LIST:
                retCursor = db.query(RooznamehDBContract.RooznamehEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case ROOZNAMEH_DISTINCT_DATES:
                // With distinct set and rows grouped by date, each date appears once; ordering by
                // date descending with a limit of "7" keeps at most the seven greatest date
                // strings, compared as TEXT because the column is declared TEXT.
                retCursor = db.query(
                        true,
                        RooznamehDBContract.RooznamehEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        RooznamehDBContract.RooznamehEntry.COLUMN_DATE,
                        null,
                        RooznamehDBContract.RooznamehEntry.COLUMN_DATE + " DESC",
                        "7");
                break;
            case ROOZNAMEH_NEWSPAPER_ID_EXIST:
                // Filters on the newspaperId column rather than _id, and the limit of "1" returns
                // at most one row, so an empty cursor means no record has that newspaper id.
                retCursor = db.query(RooznamehDBContract.RooznamehEntry.TABLE_NAME,
                        projection,
                        RooznamehDBContract.RooznamehEntry.COLUMN_NEWSPAPER_ID + " = ?",
                        new String[]{Long.toString(ContentUris.parseId(uri))},
                        null,
                        null,
                        null,
                        "1");
                break;
            default:
                throw new UnsupportedOperationException();

        }

        return retCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mRooznamehOpenHelper.getWritableDatabase();
        Uri retUri = null;
        long id = 0;
        switch (sUriMatcher.match(uri)) {
            case ROOZNAMEH_LIST:
                // db.insert returns the new row id, which is the INTEGER PRIMARY KEY _id, or -1
                // when the insert fails, for example on a newspaperId already stored, since that
                // column is UNIQUE.
                id = db.insert(RooznamehDBContract.RooznamehEntry.TABLE_NAME,
                        null,
                        values);
                // The id is appended as text, so a failed insert yields a URI ending in "/-1"
                // rather than null.
                retUri = Uri.withAppendedPath(
                        RooznamehContentProviderContract.Rooznameh.CONTENT_URI, String.valueOf(id));
                break;
            default:
                throw new UnsupportedOperationException();

        }
        return retUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case ROOZNAMEH_LIST:
                // The caller's selection is applied as given. The return value is the count of
                // rows deleted.
                return mRooznamehOpenHelper.getWritableDatabase().delete(
                        RooznamehDBContract.RooznamehEntry.TABLE_NAME, selection, selectionArgs);
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rowsChanged = 0;
        SQLiteDatabase db = mRooznamehOpenHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            // Only the dedicated update path is accepted; list and row URIs fall to the default
            // branch and throw. The caller's selection alone decides which rows change, and a null
            // selection changes every row.
            case ROOZNAMEH_UPDATE:
                rowsChanged = db.update(RooznamehDBContract.RooznamehEntry.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException();
        }
        // return number of rows updated
        return rowsChanged;
    }
}
