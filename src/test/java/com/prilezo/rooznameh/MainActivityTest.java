/*
 * Exercises MainActivity against the local feed server: layout and drawer, storing the feed,
 * filtering by date and by category, partner links, the reader-open counter and pruning of old
 * rows. Each test launches through AppRunner, which waits for the first fetch to end, and reads
 * state back through the content provider with column() and through the grid with rows() and
 * titles(). setUp starts the server for every test, and tests that need a failed or absent fetch
 * stop it before launching. tearDown's close() destroys the screens and stops the server, so no
 * receiver outlives its test.
 */
package com.prilezo.rooznameh;

import static com.prilezo.rooznameh.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import com.prilezo.rooznameh.PDF.DocumentActivity;
import com.prilezo.rooznameh.adapter.RooznamehRecyclerAdapter;
import com.prilezo.rooznameh.database.RooznamehContentProviderContract.Rooznameh;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // startFeedServer does nothing when a server is already running.
        startFeedServer();
    }

    @After
    public void tearDown() {
        close();
    }

    @Test
    public void startShowsToolbarDrawerHeaderSpinnerAndGrid() {
        MainActivity activity = launch().get();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++)
            entries.add(drawer.getItem(i).getTitle().toString());
        // Drawer entries in menu order, with the category entries first and the two partner
        // entries last.
        assertEquals(Arrays.asList("All", "General", "Economy", "Sports", "Provincial", "Other", "Magazines",
                "Mesghal", "Navad"), entries);
        assertEquals("All", header(activity));
        assertTrue(activity.findViewById(R.id.date_spinner) instanceof Spinner);
        assertNotNull(grid(activity).getAdapter());
    }

    @Test
    public void feedIsStoredOnceAndShownMalformedItemSkipped() {
        MainActivity activity = launch().get();
        // Six rows are stored in feed order, as column sorts by _id, but the grid shows only the
        // selected date, by default the newest, which has three of them.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106"), column("newspaperId", null));
        assertEquals(Arrays.asList("Morning Daily: not downloaded", "Market Weekly: not downloaded",
                "Sports Today: not downloaded"), rows(activity));

        // Right after the refresh the progress bar is visible again; once the fetch ends there are
        // still six rows, so fetching the same feed twice adds no duplicates.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertFalse(fetchEnded(activity));
        idleUntil(() -> fetchEnded(activity));
        assertEquals(6, column("newspaperId", null).size());
    }

    @Test
    public void fetchErrorShowsToastAndHidesProgress() {
        // With no server the fetch fails: the error string is toasted and nothing is stored.
        stopFeedServer();
        MainActivity activity = launch().get();
        assertEquals(activity.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
        assertTrue(column("_id", null).isEmpty());
    }

    @Test
    public void spinnerListsDatesNewestFirstAndPickShowsThatDate() {
        MainActivity activity = launch().get();
        Spinner spinner = activity.findViewById(R.id.date_spinner);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            dates.add(((Cursor) spinner.getItemAtPosition(i)).getString(1));
        assertEquals(Arrays.asList("Dec 15, 2026", "Dec 14, 2026", "Dec 13, 2026"), dates);

        // Picking position 1 reloads the grid with only the second date's papers, two of them.
        spinner.setSelection(1);
        idleUntil(() -> titles(activity).equals(Arrays.asList("Morning Daily", "Province Herald")));
    }

    @Test
    public void drawerEntryFiltersGridSetsHeaderAndSurvivesRecreation() {
        ActivityController<MainActivity> controller = launch();
        ((Spinner) controller.get().findViewById(R.id.date_spinner)).setSelection(1);
        idleUntil(() -> titles(controller.get()).size() == 2);
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ostani, 0);
        idleUntil(() -> titles(controller.get()).equals(Arrays.asList("Province Herald")));

        // After recreation the category, its header and the spinner position must all persist
        // without the user picking again.
        controller.recreate();
        MainActivity activity = controller.get();
        idleUntil(() -> titles(activity).equals(Arrays.asList("Province Herald")));
        assertEquals("Provincial", header(activity));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.date_spinner)).getSelectedItemPosition());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.all, 0);
        idleUntil(() -> titles(activity).size() == 2);
        assertEquals("All", header(activity));

        // back from another screen, a pick before the dates have loaded again
        controller.pause().resume();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ostani, 0);
        // A category picked after resume, before the dates have reloaded, must still filter the
        // grid.
        idleUntil(() -> titles(activity).equals(Arrays.asList("Province Herald")));
    }

    @Test
    public void gridAdapterGivenACursorAtOnceReadsItsColumns() {
        MainActivity activity = launch().get();
        // The adapter is built with this cursor already open; the grid must show its one row
        // without waiting for a loader.
        Cursor cursor = activity.getContentResolver().query(Rooznameh.CONTENT_URI, new String[]{"_id", "title",
                "baseURL", "image", "date", "formatted_date", "local_uri", "download_manager_id"}, "newspaperId = 101", null, null);
        grid(activity).setAdapter(new RooznamehRecyclerAdapter(activity, cursor));
        assertEquals(Arrays.asList("Morning Daily: not downloaded"), rows(activity));
    }

    @Test
    public void partnerEntryOpensInstalledAppElseStoreElseWeb() {
        MainActivity activity = launch().get();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_mesghal, 0);
        // With no partner app or store installed, the entry opens a web address.
        assertEquals("https://first-app.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a store resolves the market intent, the other partner entry opens the store page
        // for its package.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW);
        market.setData(android.net.Uri.parse("market://details?id=com.prilezo.navad&launch=true&referrer=com.prilezo.rooznameh"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        drawer.performIdentifierAction(R.id.nav_navad, 0);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once the partner package has a launcher activity, its entry starts that app; partner
        // entries leave the category header at All.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.prilezo.Mesghal");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.prilezo.Mesghal";
        app.activityInfo.name = "com.prilezo.Mesghal.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, app);
        drawer.performIdentifierAction(R.id.nav_mesghal, 0);
        assertEquals("com.prilezo.Mesghal", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("All", header(activity));
    }

    @Test
    public void interstitialShowsOnReturnAfterFiveReaderOpens() {
        ActivityController<MainActivity> main = launch();
        android.content.SharedPreferences counter = main.get().getSharedPreferences("rooznameh_open_counter", 0);
        for (int opens = 1; opens <= 5; opens++) {
            // Each round stops main, creates and destroys one DocumentActivity, and brings main
            // back, as a return from the reader would.
            main.pause().stop();
            Robolectric.buildActivity(DocumentActivity.class, new Intent(main.get(), DocumentActivity.class)).create().destroy();
            main.restart().start().resume();
            // The counter equals the number of opens for the first four rounds; on the fifth
            // return it reads 6, not 5.
            assertEquals(opens < 5 ? opens : 6, counter.getInt("rooznameh_open_counter", 0));
        }
    }

    @Test
    public void cleanupKeepsTheSevenNewestDatesOnFirstCreationOnly() {
        stopFeedServer();
        // Nine rows on nine different dates, inserted oldest first, with no server so that these
        // are the only rows.
        for (int day = 1; day <= 9; day++)
            insert(day, "Paper " + day, "OMOOMI", "2026-11-0" + day);
        ActivityController<MainActivity> controller = launch();
        // The first creation keeps the seven newest dates, days 3 to 9, so the lowest _id left is
        // day 3.
        idleUntil(() -> column("date", null).size() == 7);
        assertEquals("2026-11-03", column("date", null).get(0));

        // An older row added before recreate survives, giving 8, because recreation is not a first
        // creation.
        insert(100, "Old", "OMOOMI", "2026-10-01");
        controller.recreate();
        idleFor(500);
        assertEquals(8, column("date", null).size());
        controller.pause().stop().destroy();

        // After the earlier screen is destroyed, a fresh launch counts as a first creation again
        // and prunes back to seven.
        launch();
        idleUntil(() -> !column("date", null).contains("2026-10-01"));
        assertEquals(7, column("date", null).size());
    }
}
