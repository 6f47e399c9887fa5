/*
 * Drives the download flow end to end against the local feed server. Each test launches
 * MainActivity, taps the grid's first item so the app enqueues that paper's PDF with
 * DownloadManager, and then reads the stored row back through column(). Robolectric's
 * ShadowDownloadManager takes the system's place. finishDownload copies the request's URI into its
 * destination and broadcasts ACTION_DOWNLOAD_COMPLETE, and the app answers by storing local_uri
 * and resetting download_manager_id to -1. Whether the app is in front decides between reloading
 * the grid and posting a notification, so inBackground has to run before the completion broadcast.
 */
package com.prilezo.rooznameh;

import static com.prilezo.rooznameh.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;

import com.prilezo.rooznameh.PDF.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Selects the row behind the grid's first item; every column() check here reads that single
     * row, so get(0) is its value.
     */
    private static final String PAPER = "newspaperId = 101";
    private MainActivity activity;
    private DownloadManager manager;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        startFeedServer();
        // launch() returns only after the first fetch has ended, so the grid already holds the
        // feed's items when a test taps.
        activity = launch().get();
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads = shadowOf(manager);
        // Robolectric numbers downloads from 0, the system from 1; the app takes 0 for none.
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.newspaper-feed.example/"))));
    }

    @After
    public void tearDown() {
        close();
    }

    /** Taps the grid's first item, Morning Daily of the newest date. */
    private void tapMorningDaily() {
        // rows() measures and lays out the grid; without that the RecyclerView has no children and
        // getChildAt(0) would be null.
        rows(activity);
        grid(activity).getChildAt(0).performClick();
    }

    private long startDownload() {
        tapMorningDaily();
        // Waits until the app has written the download id to the row; parsing earlier would hand
        // null to parseLong, which throws.
        idleUntil(() -> column("download_manager_id", PAPER).get(0) != null);
        return Long.parseLong(column("download_manager_id", PAPER).get(0));
    }

    /** The system's part: fetches the request's URI into its destination, then broadcasts completion. */
    private String finishDownload(long id) throws Exception {
        // The shadow request keeps the URI, title, description and destination that the app set
        // when it enqueued.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        // Fetches over HTTPS from the feed server that setUp started, writing to the app's chosen
        // destination.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The status has to be set before the broadcast; the failure test shows that a FAILED
        // status leaves local_uri null.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);
        // The broadcast's handling ends only after the looper runs, so this waits for local_uri
        // rather than reading it at once.
        idleUntil(() -> column("local_uri", PAPER).get(0) != null);
        return request.getDestination().toString();
    }

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Reports this process as cached, so at completion time the app sees itself as not in front
     * and notifies instead of reloading the grid.
     */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The reader must be DocumentActivity, get the very URI that was stored, point at a file that
     * exists, and carry a title of paper name and formatted date joined by " - ".
     */
    private void assertReaderOpens(Intent opened, String localUri) {
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(localUri, opened.getDataString());
        assertTrue(new File(opened.getData().getPath()).isFile());
        assertEquals("Morning Daily - Dec 15, 2026", opened.getStringExtra("Title"));
    }

    @Test
    public void tapOnNotDownloadedItemEnqueuesItsPdf() {
        long id = startDownload();
        // setUp's own request was removed, so only the tapped item's request is left.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // URI, title and description come from the row, and the destination is a folder per paper
        // and date under the app's external files dir.
        assertEquals("https://cdn.newspaper-feed.example/papers/morning-daily/2026-12-15/full.pdf.nogzip",
                request.getUri().toString());
        assertEquals("Morning Daily", request.getTitle().toString());
        assertEquals("Dec 15, 2026", request.getDescription().toString());
        assertEquals(new File(activity.getExternalFilesDir(null), "Morning Daily/2026-12-15/RooznamehApp.com.pdf"),
                new File(request.getDestination().getPath()));
        assertEquals("Morning Daily: downloading", rows(activity).get(0));
    }

    @Test
    public void tapOnDownloadingItemAsksAndYesCancels() {
        long id = startDownload();
        // A second tap on a downloading item opens a dialog instead of enqueuing again; the
        // negative button keeps both the request and the stored id.
        tapMorningDaily();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, downloads.getRequestCount());
        assertEquals(String.valueOf(id), column("download_manager_id", PAPER).get(0));

        // The positive button removes the request and resets the id to -1, after which the item
        // shows as not downloaded again.
        tapMorningDaily();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "-1".equals(column("download_manager_id", PAPER).get(0)));
        assertEquals(0, downloads.getRequestCount());
        idleUntil(() -> rows(activity).get(0).equals("Morning Daily: not downloaded"));
    }

    @Test
    public void finishInFrontStoresFileReloadsGridAndTapOpensReader() throws Exception {
        String file = finishDownload(startDownload());
        assertEquals(file, column("local_uri", PAPER).get(0));
        // After completion the id is back at -1 while local_uri holds the file, and the reloaded
        // grid marks the item downloaded.
        assertEquals("-1", column("download_manager_id", PAPER).get(0));
        idleUntil(() -> rows(activity).get(0).equals("Morning Daily: downloaded"));
        tapMorningDaily();
        assertReaderOpens(shadowOf(activity).getNextStartedActivity(), file);
    }

    @Test
    public void finishInBackgroundNotifiesAndTapOpensReaderThroughMain() throws Exception {
        long id = startDownload();
        inBackground();
        String file = finishDownload(id);
        // The notification uses the app's channel, and the picture's height of 160 shows that the
        // cover was loaded through Fresco.
        idleUntil(() -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Rooznameh", notification.getChannelId());
        assertEquals("Morning Daily - Dec 15, 2026", notification.extras.getString(Notification.EXTRA_TEXT));
        // the cover, 01.pdf-large-0-0.jpg, through Fresco
        assertEquals(160, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getHeight());

        // The content intent starts MainActivity, which has to pass the stored file on to the
        // reader.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = launch(tap).get();
        assertReaderOpens(shadowOf(main).getNextStartedActivity(), file);
    }

    @Test
    public void failedDownloadOrOneNoRowHoldsStoresNoFileAndNotifiesNothing() {
        inBackground();
        long failed = startDownload();
        // The failed request's status is set before its broadcast. The second request has no row
        // with its id, so its success must store nothing.
        shadowOf(downloads.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        // as when a cancel has reset the row while the system finished the download
        long cancelled = manager.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.newspaper-feed.example/"))
                .setDestinationInExternalFilesDir(activity, null, "cancelled.pdf"));
        shadowOf(downloads.getRequest(cancelled)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(cancelled);
        // The failed completion still resets the row's id to -1 but leaves local_uri null.
        complete(failed);
        idleUntil(() -> "-1".equals(column("download_manager_id", PAPER).get(0)));
        assertNull(column("local_uri", PAPER).get(0));
        // Gives any late notification half a second to appear before asserting that none did.
        idleFor(500);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void tapOnSystemDownloadNotificationOpensMain() {
        // A click on the system's download notification must start MainActivity from the
        // application context; idling lets the receiver run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(activity.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
