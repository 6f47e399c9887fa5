/*
 * Posts a system notification announcing a downloaded newspaper. The notification shows the
 * newspaper's cover image, and tapping it opens MainActivity on that newspaper's local URI. The
 * URL-based notify fetches and decodes the image through Fresco, then passes the bitmap to the
 * bitmap-based notify, which builds the notification. A private notify makes sure the notification
 * channel exists and posts it under a tag. The static channelCreated flag is shared across all
 * calls, so once the channel is registered, later posts skip that step.
 */
package com.prilezo.rooznameh;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Helper class for showing notifications about downloaded newspapers.
 */

public class DownloadStatusNotification {
    /**
     * Intent extra holding the local URI of the newspaper to open.
     */
    public static final String OPEN_NEWSPAPER_WITH_LOCAL_URI_EXTRA = "OPEN_NEWSPAPER_WITH_LOCAL_URI";
    /**
     * Intent extra holding the title of the newspaper to open.
     */
    public static final String OPEN_NEWSPAPER_WITH_LOCAL_URI_TITLE_EXTRA = "OPEN_NEWSPAPER_WITH_LOCAL_URI_TITLE_EXTRA";
    /**
     * Fallback tag used when the newspaper title is null or empty; cancel removes only
     * notifications posted under this tag.
     */
    private static final String NOTIFICATION_TAG = "DownloadStatus";
    /**
     * Becomes true only after the channel is successfully created, and stays true for the life of
     * the process.
     */
    private static boolean channelCreated;

    /**
     * Loads the image asynchronously and returns before any notification is posted; number becomes
     * the notification's count badge.
     */
    public static void notify(final Context context, final String rooznamehTitle, final String rooznamehDate, String imageUrl, final String rooznamehLocalUri, final int number) {
        ImageRequest request = ImageRequest.fromUri(imageUrl);
        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                DownloadStatusNotification.notify(context, rooznamehTitle, rooznamehDate, bitmap, rooznamehLocalUri, number);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // When the fetch or decode fails, falls back to the bundled app icon so a
                // notification is still posted.
                Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rooznameh_icon);
                DownloadStatusNotification.notify(context, rooznamehTitle, rooznamehDate, iconBitmap, rooznamehLocalUri, number);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    public static void notify(final Context context, String rooznamehTitle, String rooznamehDate, Bitmap bitmap, final String rooznamehLocalUri, final int number) {
        Resources resources = context.getResources();
        String notificationTitle = resources.getString(R.string.download_status_notification_title_template);
        // Formats the newspaper title and date into the template used for the collapsed text and
        // the expanded summary.
        String notificationContent = resources.getString(R.string.download_status_notification_title_date_template, rooznamehTitle, rooznamehDate);

        Intent i = new Intent(context, MainActivity.class);
        i.putExtra(OPEN_NEWSPAPER_WITH_LOCAL_URI_EXTRA, rooznamehLocalUri);
        // Joins title and date with a dash, so title T and date D give "T - D" for MainActivity to
        // display.
        i.putExtra(OPEN_NEWSPAPER_WITH_LOCAL_URI_TITLE_EXTRA, rooznamehTitle + " - " + rooznamehDate);
        // Making the local URI the action keeps each newspaper's Intent distinct, because extras
        // are not compared when matching Intents. Without it, every notification would share one
        // PendingIntent with request code 0. FLAG_UPDATE_CURRENT would then overwrite the earlier
        // notifications' extras with the latest newspaper's.
        i.setAction(rooznamehLocalUri);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id is the app_name string, matching the channel that checkOrCreateChannel
        // registers.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(bitmap)
                .setTicker(notificationTitle)
                .setNumber(number)
                .setChannelId(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(notificationTitle)
                        .setSummaryText(notificationContent))
                .setAutoCancel(true);
        Notification n = builder.build();
        // Uses the newspaper title as the tag, so a second download with the same title replaces
        // the earlier notification.
        notify(context, n, rooznamehTitle);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification n, final String tag) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        checkOrCreateChannel(nm, context);
        // The tag plus the fixed id 0 identify the notification; a null or empty title falls back
        // to NOTIFICATION_TAG.
        nm.notify(tag == null || tag.isEmpty() ? NOTIFICATION_TAG : tag, 0, n);
    }


    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications posted under a newspaper title are not removed here, only the one under
        // the default tag.
        nm.cancel(NOTIFICATION_TAG, 0);
    }

    /**
     * Creates the channel only on Android O and later, only once, and only with a manager.
     * Returning on a null manager leaves the flag false, so a later call tries again.
     */
    private static void checkOrCreateChannel(NotificationManager notificationManager, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (channelCreated) {
            return;
        }
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(context.getString(R.string.app_name), "rooznameh-push-notification-channel", NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        channel.enableLights(true);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
        channelCreated = true;
    }
}
