/*
 * Handles system DownloadManager broadcasts for the app. When a download completes, a new thread
 * looks it up, finds the newspaper row whose download_manager_id matches, stores the file's local
 * URI (only on success) and resets the id to -1. It then posts a notification if the app is not in
 * the foreground, or sends the local DOWNLOAD_COMPLETE broadcast otherwise. A click on a download
 * notification opens MainActivity in a new task.
 */
package com.prilezo.rooznameh.broadcast;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.prilezo.rooznameh.DownloadStatusNotification;
import com.prilezo.rooznameh.MainActivity;
import com.prilezo.rooznameh.database.RooznamehContentProviderContract;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action of the local broadcast; the adapter's cancel task sends the same action.
     */
    public static final String DOWNLOAD_COMPLETE_INTENT = "DOWNLOAD_COMPLETE";
    private static final String TAG = "DownloadBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra gives -1, which is ignored.
            final long downloadManagerId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadManagerId < 0) {
                return;
            }
            // Both provider queries run on this thread, and onReceive returns before it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadInfo(context, downloadManagerId);
                }
            }).start();

        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent startIntent = new Intent(context, MainActivity.class);
            // The receiver's context is not an activity, so the activity must start in a new task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }

    /**
     * Reads the importance of this process; anything other than IMPORTANCE_FOREGROUND, a visible
     * but unfocused state included, counts as background.
     */
    private boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    //برای پیدا کردن مسیر نیوزپیپر دانلود شده و
    //ذخیره کردن مسیر نیوزپیپر در دیتابیس محلی
    private void updateDownloadInfo(Context context, long downloadManagerId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadManagerId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // A failed download stores no path and tells the user nothing; its row is reset below.
            boolean successful = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            String localUri = successful ? cursor.getString(columnIndex) : null;
            String[] projection = {"_id", "title", "formatted_date", "baseURL", "date"};

            String selection = "download_manager_id = ?";
            String[] selectionArgs = {String.valueOf(downloadManagerId)};
            // Finds the row by the download id saved by startDownload. A cancelled download no
            // longer matches, because cancelling resets the id to -1 first.
            Cursor rooznamehCursor = context.getContentResolver().query(
                    RooznamehContentProviderContract.Rooznameh.CONTENT_URI, projection, selection, selectionArgs, null, null);
            if (rooznamehCursor == null) {
                return;
            }
            String title = null, formattedDate = null, baseURL, date, imageUrl = null;
            long _id = 0;
            // When no row matches, _id stays 0, the update below changes nothing and no one is
            // told.
            if (rooznamehCursor.moveToFirst()) {
                _id = rooznamehCursor.getLong(rooznamehCursor.getColumnIndex("_id"));
                title = rooznamehCursor.getString(rooznamehCursor.getColumnIndex("title"));
                formattedDate = rooznamehCursor.getString(rooznamehCursor.getColumnIndex("formatted_date"));
                date = rooznamehCursor.getString(rooznamehCursor.getColumnIndex("date"));
                baseURL = rooznamehCursor.getString(rooznamehCursor.getColumnIndex("baseURL"));
                // Built like the download URL: baseURL + date + "/01.pdf-large-0-0.jpg".
                imageUrl = baseURL + date + "/01.pdf-large-0-0.jpg";
            }
            rooznamehCursor.close();
            ContentValues contentValues = new ContentValues();
            // On failure localUri is null, which clears the column; with the id also -1 the
            // adapter shows the row as not downloaded again.
            contentValues.put("local_uri", localUri);
            contentValues.put("download_manager_id", -1);
            selection = "_id = ?";
            selectionArgs = new String[]{String.valueOf(_id)};
            int updateCount = context.getContentResolver().update(
                    RooznamehContentProviderContract.Rooznameh.CONTENT_UPDATE, contentValues, selection, selectionArgs);
            // In the foreground the list is told even after a failure; in the background the user
            // is notified only when the download succeeded.
            if (updateCount > 0) {
                if (isAppInBackground()) {
                    if (successful)
                        notifyUserDownloadComplete(context, title, formattedDate, imageUrl, localUri);
                } else {
                    broadcastDownloadComplete(context);
                }
            }
        }
        cursor.close();
    }

    private void notifyUserDownloadComplete(Context context, String title, String formattedDate, String imageUrl, String localUri) {
        // Passes the last argument, 1, through unchanged.
        DownloadStatusNotification.notify(context, title, formattedDate, imageUrl, localUri, 1);
    }

    private void broadcastDownloadComplete(Context context) {
        Intent intent = new Intent(DOWNLOAD_COMPLETE_INTENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
