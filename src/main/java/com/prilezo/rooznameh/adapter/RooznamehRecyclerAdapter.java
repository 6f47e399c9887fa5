/*
 * Binds newspaper rows from a cursor into list items that show a title, a cover image, and one of
 * a download icon, a progress bar or neither. The state comes from each row's local_uri and
 * download_manager_id: a non-empty local_uri means downloaded, an id above zero means a download
 * is running, and anything else means not downloaded. Tapping an item opens the stored file in
 * DocumentActivity, asks whether to cancel the running download, or enqueues a DownloadManager
 * request and writes its id back to the row on a separate thread. Cancelling runs in
 * CancelAsyncTask, which removes the download, resets the row's id to -1 and sends the local
 * DOWNLOAD_COMPLETE broadcast. Column indexes are cached per cursor, so data must be swapped
 * through changeCursor.
 */
package com.prilezo.rooznameh.adapter;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilezo.rooznameh.PDF.DocumentActivity;
import com.prilezo.rooznameh.R;
import com.prilezo.rooznameh.broadcast.DownloadBroadcastReceiver;
import com.prilezo.rooznameh.database.RooznamehContentProviderContract;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;

public class RooznamehRecyclerAdapter extends RecyclerView.Adapter<RooznamehRecyclerAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private final Drawable logo;
    /**
     * Held weakly; each click path reads it again and returns silently once it has been collected.
     */
    private WeakReference<Context> mContext;
    private Cursor mCursor;
    /**
     * Cached by getColumnPositions for the current cursor; getColumnIndex yields -1 for a column
     * the cursor lacks.
     */
    private int mTitlePosition, mImagePosition, mFormattedDatePosition, mDatePosition, mBaseURLPosition,
            mLocalUriPosition, mDownloadManagerIdPosition, mIdPosition;
    /**
     * Shared by every holder; startDownload does nothing when it is null, and CancelAsyncTask
     * keeps only a weak reference to it.
     */
    private DownloadManager mDownloadManager;

    /**
     * Column positions are read from the given cursor here and again by changeCursor. The context
     * is held weakly, but it is dereferenced here without a null check, so it must be alive during
     * construction.
     */
    public RooznamehRecyclerAdapter(Context context, Cursor cursor) {
        mContext = new WeakReference<>(context);
        mInflater = LayoutInflater.from(mContext.get());
        this.logo = mContext.get().getResources().getDrawable(R.drawable.rooznameh_icon);
        mCursor = cursor;
        getColumnPositions();
        mDownloadManager = (DownloadManager) mContext.get().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Closes the old cursor unless it is already closed, and re-reads column indexes before
     * notifying, so the rebind that follows uses indexes from the new cursor; a null cursor keeps
     * the old indexes but getItemCount then reports 0.
     */
    public void changeCursor(Cursor cursor) {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = cursor;
        getColumnPositions();
        notifyDataSetChanged();
    }

    /**
     * With a null cursor the previous indexes stay as they were.
     */
    private void getColumnPositions() {
        if (mCursor == null) {
            return;
        }
        mTitlePosition = mCursor.getColumnIndex("title");
        mImagePosition = mCursor.getColumnIndex("image");
        mFormattedDatePosition = mCursor.getColumnIndex("formatted_date");
        mDatePosition = mCursor.getColumnIndex("date");
        mBaseURLPosition = mCursor.getColumnIndex("baseURL");
        mLocalUriPosition = mCursor.getColumnIndex("local_uri");
        mDownloadManagerIdPosition = mCursor.getColumnIndex("download_manager_id");
        mIdPosition = mCursor.getColumnIndex("_id");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rooznameh_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A closed cursor binds nothing, so the holder keeps whatever it showed before.
        if (mCursor == null || mCursor.isClosed()) {
            return;
        }
        // Assumes adapter positions match the cursor's row order one to one.
        mCursor.moveToPosition(position);
        String title = mCursor.getString(mTitlePosition);
        holder.textView.setText(title);
        // Copied onto the holder because the click listener reads these later, when the shared
        // cursor may be on another row.
        holder.baseURL = mCursor.getString(mBaseURLPosition);
        holder.date = mCursor.getString(mDatePosition);
        holder.formattedDate = mCursor.getString(mFormattedDatePosition);
        holder.localUri = mCursor.getString(mLocalUriPosition);
        holder.downloadManagerId = mCursor.getLong(mDownloadManagerIdPosition);
        holder._id = mCursor.getLong(mIdPosition);
        String imageUrl = mCursor.getString(mImagePosition);
        Uri imageUri = Uri.parse(imageUrl);
        // The app logo is set as the failure image on every bind, so a cover that cannot be loaded
        // shows the logo.
        holder.imageView.setImageURI(imageUri);
        GenericDraweeHierarchy hierarchy = holder.imageView.getHierarchy();
        hierarchy.setFailureImage(logo);
        // Example: local_uri "" with id 42 shows the progress bar; local_uri "" with id -1 shows
        // the download icon. The click listener makes the same three-way choice, so the two tests
        // must change together.
        if (holder.localUri != null && !holder.localUri.isEmpty()) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.downloadIconImageView.setVisibility(View.INVISIBLE);
        } else {
            if (holder.downloadManagerId > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.downloadIconImageView.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.downloadIconImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Static and holding only weak references, so a pending task keeps no strong hold on the
     * holder, context or download manager.
     */
    static class CancelAsyncTask extends AsyncTask<Void, Void, Boolean> {
        long mDownloadManagerId;
        WeakReference<Context> mContextWeakReference;
        WeakReference<ViewHolder> mViewHolderWeakReference;
        WeakReference<DownloadManager> mDownloadManagerWeakReference;

        CancelAsyncTask(Context context, ViewHolder viewHolder, DownloadManager downloadManager, long downloadManagerId) {
            mContextWeakReference = new WeakReference<>(context);
            mViewHolderWeakReference = new WeakReference<>(viewHolder);
            mDownloadManagerWeakReference = new WeakReference<>(downloadManager);
            mDownloadManagerId = downloadManagerId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Any reference already gone yields false and leaves the download in place.
            if (mDownloadManagerWeakReference == null || mContextWeakReference == null) {
                return false;
            }
            DownloadManager downloadManager = mDownloadManagerWeakReference.get();
            if (downloadManager == null) {
                return false;
            }
            Context context = mContextWeakReference.get();
            if (context == null) {
                return false;
            }
            // Removes the download, then sets every row holding that id back to -1; the receiver
            // finds rows by this id, so a later completion broadcast for it matches no row.
            downloadManager.remove(mDownloadManagerId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("download_manager_id", -1);
            String selection = "download_manager_id = ?";
            String[] selectionArgs = {String.valueOf(mDownloadManagerId)};
            int updateCount = context.getContentResolver().update(
                    RooznamehContentProviderContract.Rooznameh.CONTENT_UPDATE, contentValues, selection, selectionArgs);
            // True whenever the update returns a count; false comes only from the early returns
            // above.
            return updateCount >= 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mViewHolderWeakReference == null) {
                return;
            }
            ViewHolder viewHolder = mViewHolderWeakReference.get();
            if (viewHolder == null) {
                return;
            }
            // False means nothing was removed, so the progress bar stays; true shows the download
            // icon and sends the same local DOWNLOAD_COMPLETE action the receiver sends.
            if (!result) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.downloadIconImageView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                viewHolder.downloadIconImageView.setVisibility(View.VISIBLE);
                Context context = mContextWeakReference.get();
                if (context == null) {
                    return;
                }
                Intent intent = new Intent(DownloadBroadcastReceiver.DOWNLOAD_COMPLETE_INTENT);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Not static, because the click paths read the adapter's mContext and mDownloadManager.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView imageView;
        private final TextView textView;
        private final ImageView downloadIconImageView;
        private final ProgressBar progressBar;
        /**
         * Filled in onBindViewHolder; startDownload overwrites downloadManagerId right after
         * enqueueing.
         */
        private String baseURL, date, formattedDate, localUri;
        private long downloadManagerId, _id;

        private ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.title_textView);
            downloadIconImageView = itemView.findViewById(R.id.download_icon_imageView);
            progressBar = itemView.findViewById(R.id.progressBar);
            // One listener per holder; it reads the holder's fields at click time, so it follows
            // whatever row was bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (localUri != null && !localUri.isEmpty()) {
                        openNewspaper();
                    } else {
                        if (downloadManagerId > 0) {
                            cancelDownload();
                        } else {
                            startDownload();
                        }
                    }
                }
            });
        }

        private void cancelDownload() {
            final Context context = mContext.get();
            if (context == null) {
                return;
            }
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Download is in progress")
                    .setMessage("Do you want to cancel it?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the id this holder held when Yes was pressed.
                            CancelAsyncTask cancelAsyncTask = new CancelAsyncTask(context, ViewHolder.this, mDownloadManager, downloadManagerId);
                            cancelAsyncTask.execute();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }

        private void openNewspaper() {
            Context context = mContext.get();
            if (context == null) {
                return;
            }
            Intent documentIntent = new Intent(context, DocumentActivity.class);
            documentIntent.setData(Uri.parse(localUri));
            // The title extra joins the shown title and the formatted date with " - ".
            documentIntent.putExtra("Title", textView.getText() + " - " + formattedDate);
            context.startActivity(documentIntent);
        }

        private void startDownload() {
            final Context context = mContext.get();
            if (context == null) {
                return;
            }

            if (mDownloadManager != null) {
                Toast.makeText(context, "Download Started!", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.VISIBLE);
                downloadIconImageView.setVisibility(View.INVISIBLE);
                // The URL is plain concatenation, so baseURL must end with a separator: baseURL
                // "B/" and date "D" give "B/D/full.pdf.nogzip".
                Uri uri = Uri.parse(baseURL + date + "/full.pdf.nogzip");
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // setAllowedOverMetered exists only from API 16 (Jelly Bean), hence the version
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    request.setAllowedOverMetered(true);
                }
                request.addRequestHeader("Accept-Encoding", "gzip, deflate");
                request.setTitle(textView.getText());
                request.setDescription(formattedDate);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(false);
                // Saved under the app's external files directory at
                // /title/date/RooznamehApp.com.pdf, keyed by the shown title and the raw date.
                request.setDestinationInExternalFilesDir(context, null, "/" + textView.getText() + "/" + date + "/RooznamehApp.com.pdf");
                // Stored on the holder at once, so a second tap before the next rebind offers to
                // cancel instead of enqueueing again.
                downloadManagerId = mDownloadManager.enqueue(request);
                // Final copies for the thread, taken now because the holder may be rebound to
                // another row before the thread runs.
                final long downloadId = downloadManagerId;
                final long _IDcopy = _id;
                // Writes the download id to the row with this _id off the main thread; the
                // receiver later finds the row by this id.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("download_manager_id", downloadId);
                        String selection = "_id = ?";
                        String[] selectionArgs = {String.valueOf(_IDcopy)};
                        context.getContentResolver().update(
                                RooznamehContentProviderContract.Rooznameh.CONTENT_UPDATE, contentValues, selection, selectionArgs);
                    }
                }).start();
            }
        }
    }
}
