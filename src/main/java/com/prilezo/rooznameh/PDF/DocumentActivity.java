/*
 * Opens a document from the launching intent's URI and shows one rendered page at a time, with
 * seek-bar and back/forward navigation and a banner ad. A file URI is kept as a path, and any
 * other URI is read fully into a byte buffer. When onPageViewSizeChanged first reports a size,
 * three background tasks run in a chain: open the document, then lay it out and count its pages,
 * then render the current page to a bitmap. The tasks share state with the activity only through
 * its fields, reached via weak references. Font size, fit mode and the last page for each document
 * URI are kept in this activity's preferences, and each creation also increments a separate open
 * counter.
 */
package com.prilezo.rooznameh.PDF;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.prilezo.rooznameh.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

/**
 * This is a frame for document activities that contains state, aux info and the
 * important parts of those activities.
 */
public class DocumentActivity extends AppCompatActivity {

  /**
   * URI string of the opened document, also used as the preferences key that stores its last
   * viewed page.
   */
  protected String key;
  /**
   * Set only for file URIs; when it is null, the document is opened from buffer and mimetype
   * instead.
   */
  protected String path;
  protected byte[] buffer;
  protected String mimetype;
  protected Document doc;
  protected int pageCount;
  protected boolean isReflowable;
  protected boolean fitPage;
  /**
   * Reflow layout size in points (72 per inch), derived from the canvas pixel size and displayDPI
   * in onPageViewSizeChanged.
   */
  protected float layoutEm;
  protected float layoutW;
  protected float layoutH;
  protected float displayDPI;

  protected SharedPreferences prefs;

  protected String title;
  protected int currentPage;

  protected PageView pageView;
  protected TextView pageLabel;
  protected ProgressBar progressBar;
  protected SeekBar pageSeekbar;
  /**
   * currentBar is the top bar that toggleUI shows and hides together with navigationBar; onCreate
   * sets it to actionBar.
   */
  protected View actionBar, navigationBar, currentBar;

  protected int canvasW, canvasH;
  protected boolean hasLoaded;
  protected TextView titleLabel;
  /**
   * Set by goBackward, passed to the page view with each bitmap, and cleared after every finished
   * render.
   */
  protected boolean wentBack;

  // firebase
  private FirebaseAnalytics mFirebaseAnalytics;
  // admob
  private AdView mAdView;


  // my app
  public static final String ROOZNAMEH_OPEN_COUNTER = "rooznameh_open_counter";

  /**
   * Keeps the title across recreation, since onCreate prefers the saved value over the intent
   * extra.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("Title", title);
    super.onSaveInstanceState(outState);
  }

  /**
   * Request code for a navigation screen whose result code encodes a one-based page number.
   */
  public final int NAVIGATE_REQUEST = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // Window features must be requested before setContentView runs below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    final DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    displayDPI = metrics.densityDpi;

    setContentView(R.layout.document_activity);

    actionBar = findViewById(R.id.document_action_bar);
    navigationBar = findViewById(R.id.document_navigation_bar);
    progressBar = findViewById(R.id.progressBar);

    currentBar = actionBar;

    Uri uri = getIntent().getData();
    mimetype = getIntent().getType();

    if (uri != null)
      key = uri.toString();

    // File URIs are opened directly by path; other schemes are copied into memory in 16 KiB
    // chunks, because the document is then opened from bytes plus the intent's MIME type.
    if (uri != null) {
      if (uri.getScheme().equals("file")) {
        path = uri.getPath();
      } else {
        try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
          java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();

          byte[] chunk = new byte[16384];
          int n;
          // A null stream leaves an empty buffer. A read failure leaves buffer null and shows the
          // message; opening then fails and the page shows the error state.
          if (input != null) {
            while ((n = input.read(chunk)) != -1) {
              output.write(chunk, 0, n);
            }
          }
          output.flush();
          buffer = output.toByteArray();
        } catch (java.io.IOException e) {
          Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    }

    if (savedInstanceState != null) {
      title = savedInstanceState.getString("Title");
    } else {
      title = getIntent().getStringExtra("Title");
    }
    titleLabel = findViewById(R.id.title_label);
    titleLabel.setText(title);

    // Preferences private to this activity, with defaults of em size 8 and width fitting; the
    // saved page defaults to 0.
    prefs = getPreferences(Context.MODE_PRIVATE);
    layoutEm = prefs.getFloat("layoutEm", 8.0f);
    fitPage = prefs.getBoolean("fitPage", false);
    currentPage = prefs.getInt(key, 0);
    // False so that the first size report opens the document and later reports only re-render.
    hasLoaded = false;

    pageView = findViewById(R.id.page_view);
    pageView.setActionListener(this);

    pageLabel = findViewById(R.id.page_label);
    pageSeekbar = findViewById(R.id.page_seekbar);

    // The seek-bar listener reaches the label through a weak reference and returns early once it
    // has been cleared.
    WeakReference<TextView> pageLabelWeak = new WeakReference<>(pageLabel);
    pageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Holds the last user-chosen position, or -1 when there was none; gotoPage ignores -1, so a
      // touch that never moves the bar does not navigate.
      int newProgress = -1;


      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        gotoPage(newProgress);
        newProgress = -1;
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final TextView textView = pageLabelWeak.get();
        if (textView == null) {
          return;
        }
        // Only user drags update the label, for example progress 4 of 12 pages shows "5 / 12"; the
        // page itself loads when the touch ends.
        if (fromUser) {
          newProgress = progress;
          textView.setText((progress + 1) + " / " + pageCount);
        }
      }
    });

    loadAds();

    SharedPreferences preferences = getSharedPreferences(ROOZNAMEH_OPEN_COUNTER, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    int counter = preferences.getInt(ROOZNAMEH_OPEN_COUNTER, 0);
    // Wraps to 0 at Integer.MAX_VALUE, so the stored counter never turns negative.
    counter = (counter == Integer.MAX_VALUE ? 0 : counter + 1);
    editor.putInt(ROOZNAMEH_OPEN_COUNTER, counter);
    editor.apply();
  }

  /**
   * The ad view stays hidden until an ad has loaded, so a failed request leaves no empty space.
   */
  private void loadAds() {
    mAdView = findViewById(R.id.adView);

    AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(null)
            .build();

    mAdView.setVisibility(View.GONE);
    mAdView.loadAd(adRequest);
    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        mAdView.setVisibility(View.VISIBLE);
      }
    });

  }


  /**
   * Converts pixels to points, for example a 1080 px width at 480 dpi gives 1080 * 72 / 480 = 162
   * points; later size changes only reload the page and do not lay the document out again.
   */
  public void onPageViewSizeChanged(int w, int h) {
    canvasW = w;
    canvasH = h;
    layoutW = canvasW * 72 / displayDPI;
    layoutH = canvasH * 72 / displayDPI;
    if (!hasLoaded) {
      hasLoaded = true;
      openDocument();
    } else {
      loadPage();
    }
  }

  protected void openDocument() {
    new OpenDocumentAsyncTask(this).execute();
  }

  /**
   * Saves the settings and current page, then detaches and drops pageView so render tasks that
   * finish while paused skip drawing; onResume looks the view up again and reattaches it.
   */
  @Override
  public void onPause() {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putFloat("layoutEm", layoutEm);
    edit.putBoolean("fitPage", fitPage);
    edit.putInt(key, currentPage);
    edit.apply();
    if (pageView != null) {
      pageView.setActionListener(null);
      pageView = null;
    }
    if (mAdView != null) {
      mAdView.pause();
    }
    super.onPause();
  }


  @Override
  protected void onResume() {
    super.onResume();
    if (pageView == null)
      pageView = findViewById(R.id.page_view);
    pageView.setActionListener(this);
    if (mAdView != null) {
      mAdView.resume();
    }
  }

  @Override
  public void onDestroy() {
    if (mAdView != null) {
      mAdView.setAdListener(null);
      mAdView.destroy();
      mAdView = null;
    }
    if (pageSeekbar != null) {
      pageSeekbar.setOnSeekBarChangeListener(null);
    }
    super.onDestroy();
  }

  /**
   * A result code of 1 goes to page 0; zero and negative codes are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == NAVIGATE_REQUEST) {
      if (resultCode >= 1)
        gotoPage(resultCode - 1);
    }
  }

  protected void loadDocument() {
    new LoadDocumentAsyncTask(this).execute();
  }

  protected void loadPage() {
    new LoadPageAsyncTask(this).execute();
  }


  /**
   * Visibility is decided by navigationBar alone, and both bars are always set to the same state.
   */
  public void toggleUI() {
    if (navigationBar.getVisibility() == View.VISIBLE) {
      currentBar.setVisibility(View.GONE);
      navigationBar.setVisibility(View.GONE);
    } else {
      currentBar.setVisibility(View.VISIBLE);
      navigationBar.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Marks the move as backward before rendering, so the page view receives the direction.
   */
  public void goBackward() {
    if (currentPage > 0) {
      wentBack = true;
      currentPage--;
      loadPage();
    }
  }

  public void goForward() {
    if (currentPage < pageCount - 1) {
      currentPage++;
      loadPage();
    }
  }

  /**
   * Out-of-range pages are ignored, and the current page is not rendered again.
   */
  public void gotoPage(int newPage) {
    if (newPage >= 0 && newPage < pageCount) {
      if (newPage != currentPage) {
        currentPage = newPage;
        loadPage();
      }
    }
  }

  /**
   * First step of the chain, started once from onPageViewSizeChanged; it prefers path over buffer
   * and then starts LoadDocumentAsyncTask.
   */
  static class OpenDocumentAsyncTask extends AsyncTask<Void, Void, Void> {
    private final String TAG = OpenDocumentAsyncTask.class.getSimpleName();
    WeakReference<DocumentActivity> activityWeakReference;

    OpenDocumentAsyncTask(DocumentActivity documentActivity) {
      activityWeakReference = new WeakReference<>(documentActivity);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      final DocumentActivity activity = activityWeakReference.get();
      if (activity != null && !activity.isFinishing()) {
        try {
          if (activity.path != null)
            activity.doc = Document.openDocument(activity.path);
          else
            activity.doc = Document.openDocument(activity.buffer, activity.mimetype);
        } catch (Throwable x) {
          // A missing or damaged document leaves doc null, which the next task turns into the
          // error state.
          activity.doc = null;
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      final DocumentActivity activity = activityWeakReference.get();
      if (activity != null && !activity.isFinishing()) {
        activity.loadDocument();
      }
    }
  }

  /**
   * Second step: reflowable documents are laid out with the current point size and em before
   * counting pages, because the page count depends on that layout.
   */
  static class LoadDocumentAsyncTask extends AsyncTask<Void, Void, Void> {
    private final String TAG = LoadDocumentAsyncTask.class.getSimpleName();
    WeakReference<DocumentActivity> activityWeakReference;

    LoadDocumentAsyncTask(DocumentActivity documentActivity) {
      activityWeakReference = new WeakReference<>(documentActivity);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      final DocumentActivity activity = activityWeakReference.get();
      if (activity == null || activity.isFinishing()) {
        return null;
      }
      try {
        activity.isReflowable = activity.doc.isReflowable();
        if (activity.isReflowable)
          activity.doc.layout(activity.layoutW, activity.layoutH, activity.layoutEm);
        activity.pageCount = activity.doc.countPages();
      } catch (Throwable x) {
        // State is reset, so onPostExecute renders page 1 of 1, which shows the error state.
        activity.doc = null;
        activity.pageCount = 1;
        activity.currentPage = 0;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      final DocumentActivity activity = activityWeakReference.get();
      if (activity == null || activity.isFinishing()) {
        return;
      }

      // A stored page can be beyond the count, for example saved page 40 with 30 pages, so it
      // resets to 0.
      if (activity.currentPage < 0 || activity.currentPage >= activity.pageCount) {
        activity.currentPage = 0;

      }

      activity.loadPage();
    }
  }


  /**
   * Renders currentPage; it runs after loading and on every navigation or size change.
   */
  static class LoadPageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    private final String TAG = LoadPageAsyncTask.class.getSimpleName();
    WeakReference<DocumentActivity> activityWeakReference;

    LoadPageAsyncTask(DocumentActivity documentActivity) {
      activityWeakReference = new WeakReference<>(documentActivity);
    }

    /**
     * Shows the progress bar and swaps in a 1x1 placeholder bitmap so the old page is cleared
     * while rendering.
     */
    @Override
    protected void onPreExecute() {
      final DocumentActivity activity = activityWeakReference.get();
      if (activity == null || activity.isFinishing()) {
        return;
      }

      if (activity.progressBar != null)
        activity.progressBar.setVisibility(View.VISIBLE);

      if (activity.pageView != null) {
        final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        activity.pageView.setBitmap(bitmap, activity.wentBack, null, null);
      }
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
      try {
        final DocumentActivity activity = activityWeakReference.get();
        if (activity == null || activity.isFinishing()) {
          return null;
        }

        Page page = activity.doc.loadPage(activity.currentPage);
        Matrix ctm;
        // Fit mode scales the whole page into the canvas; otherwise only the width is matched and
        // the height follows the page's aspect ratio.
        if (activity.fitPage)
          ctm = AndroidDrawDevice.fitPage(page, activity.canvasW, activity.canvasH);
        else
          ctm = AndroidDrawDevice.fitPageWidth(page, activity.canvasW);

        return AndroidDrawDevice.drawPage(page, ctm);
      } catch (Throwable x) {
        return null;
      }
    }

    /**
     * A null bitmap, including the case of a null doc, shows the page view's error state instead
     * of a page.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      final DocumentActivity activity = activityWeakReference.get();
      if (activity == null || activity.isFinishing()) {
        return;
      }
      activity.progressBar.setVisibility(View.INVISIBLE);

      if (activity.pageView != null) {
        if (bitmap != null) {
          activity.pageView.setBitmap(bitmap, activity.wentBack, null, null);
        } else {
          activity.pageView.setError();
        }
      }

      activity.pageLabel.setText((activity.currentPage + 1) + " / " + activity.pageCount);
      // The seek bar range is zero-based pages, so the maximum is pageCount - 1 and the progress
      // equals currentPage.
      activity.pageSeekbar.setMax(activity.pageCount - 1);
      activity.pageSeekbar.setProgress(activity.currentPage);
      activity.wentBack = false;
    }
  }
}
