package com.prilezo.rooznameh.database;

import android.net.Uri;

public final class RooznamehContentProviderContract {

    public static final String AUTHORITY = "com.prilezo.rooznameh.contentprovider";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private RooznamehContentProviderContract() {
    }

    public static final class Rooznameh implements RooznamehColumns {

        public static final String PATH = "rooznameh";
        public static final String PATH_DISTINCT_DATES = "distinct_dates";
        public static final String PATH_NEWSPAPER_ID_EXIST = "newspaper_id_exist";
        public static final String PATH_UPDATE = "rooznameh_update";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
        public static final Uri CONTENT_DISTINCT_DATES_URI = Uri.withAppendedPath(AUTHORITY_URI,
                PATH_DISTINCT_DATES);
        /**
         * Does not match the provider bare; a numeric newspaper id must be appended, for example
         * with ContentUris.withAppendedId, before querying.
         */
        public static final Uri CONTENT_NEWSPAPER_ID_EXIST_URI = Uri.withAppendedPath(AUTHORITY_URI,
                PATH_NEWSPAPER_ID_EXIST);
        public static final Uri CONTENT_UPDATE = Uri.withAppendedPath(AUTHORITY_URI,
                PATH_UPDATE);

    }
}
