/*
 * Checks the app's content provider through a ContentResolver: which dates the distinct-dates URI
 * returns and in what order, the newspaper id lookup, that inserting a known newspaper id yields
 * "-1" and keeps the stored row, that update and delete touch only their selected rows, and that a
 * URI used for an operation it does not serve throws UnsupportedOperationException. Rows are
 * written with insert and read back with column, both from AppRunner.
 */
package com.prilezo.rooznameh.database;

import static com.prilezo.rooznameh.AppRunner.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prilezo.rooznameh.database.RooznamehContentProviderContract.Rooznameh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RooznamehContentProviderTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its resolver from
     * context() afresh.
     */
    private final ContentResolver resolver = context().getContentResolver();

    @Test
    public void distinctDatesAreTheSevenNewestNewestFirst() {
        // Nine days with two papers each gives eighteen rows but only nine distinct dates, of
        // which the query must return seven.
        for (int day = 1; day <= 9; day++) {
            // Appending the day gives a well-formed date only for days 1 to 9; day 10 would add an
            // eleventh character and break string ordering.
            insert(day, "Paper", "OMOOMI", "2026-11-0" + day);
            // Ids 101 to 109 keep clear of 1 to 9, since a repeated newspaper id is refused.
            insert(100 + day, "Other paper", "VARZESHI", "2026-11-0" + day);
        }
        List<String> dates = new ArrayList<>();
        try (Cursor cursor = resolver.query(Rooznameh.CONTENT_DISTINCT_DATES_URI, new String[]{"date"}, null, null, null)) {
            while (cursor.moveToNext())
                dates.add(cursor.getString(0));
        }
        // Days 9 down to 3, each once although two rows share every date; days 1 and 2 fall
        // outside the seven.
        assertEquals(Arrays.asList("2026-11-09", "2026-11-08", "2026-11-07", "2026-11-06", "2026-11-05",
                "2026-11-04", "2026-11-03"), dates);
    }

    @Test
    public void idExistQueryFindsStoredNewspaperIdAndInsertOfKnownIdFails() {
        assertNotEquals(-1, Long.parseLong(insert(7, "Paper", "OMOOMI", "2026-11-01").getLastPathSegment()));
        try (Cursor known = resolver.query(Uri.withAppendedPath(Rooznameh.CONTENT_NEWSPAPER_ID_EXIST_URI, "7"), null, null, null, null);
             Cursor unknown = resolver.query(Uri.withAppendedPath(Rooznameh.CONTENT_NEWSPAPER_ID_EXIST_URI, "8"), null, null, null, null)) {
            assertEquals(1, known.getCount());
            assertEquals(0, unknown.getCount());
        }
        // The repeated id gives "-1" as its row id, and the next line shows the first row's title
        // was kept, not replaced.
        assertEquals("-1", insert(7, "Again", "OMOOMI", "2026-11-02").getLastPathSegment());
        assertEquals(Arrays.asList("Paper"), column("title", null));
    }

    @Test
    public void updateAndDeleteApplyToTheirSelectionOnly() {
        insert(1, "First", "OMOOMI", "2026-11-01");
        insert(2, "Second", "OMOOMI", "2026-11-02");
        ContentValues values = new ContentValues();
        values.put("download_manager_id", 5);
        // Updates go through CONTENT_UPDATE; the same call on CONTENT_URI is refused below.
        assertEquals(1, resolver.update(Rooznameh.CONTENT_UPDATE, values, "newspaperId = ?", new String[]{"2"}));
        assertEquals(Arrays.asList(null, "5"), column("download_manager_id", null));

        // The dates compare as strings, which here matches day order, so only the first row is
        // older than the second's date.
        assertEquals(1, resolver.delete(Rooznameh.CONTENT_URI, "date < ?", new String[]{"2026-11-02"}));
        assertEquals(Arrays.asList("Second"), column("title", null));
    }

    @Test
    public void unknownUrisAreRefused() {
        Uri unknown = Uri.parse("content://" + RooznamehContentProviderContract.AUTHORITY + "/unknown");
        Uri existWithoutId = Rooznameh.CONTENT_NEWSPAPER_ID_EXIST_URI;
        assertRefused(() -> resolver.query(unknown, null, null, null, null));
        assertRefused(() -> resolver.query(existWithoutId, null, null, null, null));
        assertRefused(() -> resolver.insert(Rooznameh.CONTENT_UPDATE, new ContentValues()));
        assertRefused(() -> resolver.update(Rooznameh.CONTENT_URI, new ContentValues(), null, null));
        assertRefused(() -> resolver.delete(Rooznameh.CONTENT_UPDATE, null, null));
    }

    /**
     * fail throws AssertionError, which is not caught, so a call that returns normally, or throws
     * anything else, fails the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
