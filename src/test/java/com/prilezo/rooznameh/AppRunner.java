package com.prilezo.rooznameh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prilezo.rooznameh.database.RooznamehContentProviderContract.Rooznameh;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/** Runs the app as the launcher and the system would, for the tests and the start. */
public final class AppRunner {
    private static FeedServer feedServer;
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    private AppRunner() {
    }

    /** The feed's host name points here (surefire's argLine), so the app's HTTPS reaches it. */
    public static void startFeedServer() throws Exception {
        if (feedServer == null)
            feedServer = FeedServer.start(443);
    }

    public static void stopFeedServer() {
        if (feedServer != null)
            feedServer.stop();
        feedServer = null;
    }

    /**
     * Closes the screens that launch opened, so that their receivers leave LocalBroadcastManager,
     * which outlives each test's application, and stops the feed server.
     */
    public static void close() {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        launched.clear();
        stopFeedServer();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityController<MainActivity> launch() {
        return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        idleUntil(() -> fetchEnded(controller.get()));
        return controller;
    }

    /** The progress bar that refreshData shows is hidden once the fetch and the grid's load end. */
    public static boolean fetchEnded(MainActivity activity) {
        return activity.findViewById(R.id.data_loading_progressBar).getVisibility() == View.GONE;
    }

    /** Runs the main looper, with the time that background threads need, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main looper, with the time that background threads need, for the given time. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The category header above the grid. */
    public static String header(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.category_textView)).getText().toString();
    }

    public static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.rooznameh_list);
    }

    /** Each grid item as "title: state", as the screen shows it, laid out tall enough for all. */
    public static List<String> rows(MainActivity activity) {
        RecyclerView grid = grid(activity);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            String state = item.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "downloading"
                    : item.findViewById(R.id.download_icon_imageView).getVisibility() == View.VISIBLE
                    ? "not downloaded" : "downloaded";
            rows.add(((TextView) item.findViewById(R.id.title_textView)).getText() + ": " + state);
        }
        return rows;
    }

    public static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity))
            titles.add(row.substring(0, row.indexOf(':')));
        return titles;
    }

    /** One stored row, as the feed would store it. */
    public static Uri insert(int newspaperId, String title, String category, String date) {
        ContentValues values = new ContentValues();
        values.put("newspaperId", newspaperId);
        values.put("title", title);
        values.put("category", category);
        values.put("date", date);
        values.put("formatted_date", date);
        values.put("baseURL", "https://cdn.newspaper-feed.example/papers/x/");
        values.put("totalPages", 2);
        values.put("image", "https://cdn.newspaper-feed.example/papers/x/" + date + "/01.pdf-0.png");
        return context().getContentResolver().insert(Rooznameh.CONTENT_URI, values);
    }

    /** The stored values of one column, in row order, for a selection. */
    public static List<String> column(String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = context().getContentResolver().query(Rooznameh.CONTENT_URI,
                new String[]{column}, selection, args.length == 0 ? null : args, "_id")) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        return values;
    }
}
