/*
 * Runs the newspaper browser screen by chaining a network refresh, a content provider and two
 * cursor loaders. On a fresh start it picks the checked drawer category, downloads the feed with
 * Volley, inserts unseen items on a background task and prunes old dates on a plain thread. The
 * date loader fills the spinner. Choosing a date or a category, or receiving a local
 * download-complete broadcast, restarts the grid loader, whose query combines the spinner's
 * current row with the stored category code. The date position and category survive recreation in
 * the saved state bundle, while the loaders and the receiver live only between onResume and
 * onPause.
 */
package com.prilezo.rooznameh;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.prilezo.rooznameh.PDF.DocumentActivity;
import com.prilezo.rooznameh.adapter.RooznamehRecyclerAdapter;
import com.prilezo.rooznameh.database.RooznamehContentProviderContract;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. The drawer picks a category, the spinner picks a date, and the grid shows the
 * matching newspapers from the content provider. refreshData fetches the weekly feed and stores
 * any items that are new.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

    private DrawerLayout mDrawer;
    private RooznamehRecyclerAdapter mRecyclerAdapter;
    private SimpleCursorAdapter mSpinnerCursorAdapter;
    private Spinner mSpinner;
    private TextView mCategoryTextView;
    /**
     * Holds a category code such as CATEGORY_ALL, not the drawer's displayed title; it may be null
     * when a menu title matches no known category string.
     */
    private String mSelectedCategory;
    /**
     * Spinner position of the chosen date; it is -1 until a date is picked or restored, and while
     * it is negative the grid query carries no filter at all.
     */
    private int mSelectedDatePosition = -1;
    private ProgressBar mDataLoadingProgressBar;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Backed by the "rooznameh_open_counter" preferences file, whose same-named int key decides in
     * onResume when the interstitial is shown.
     */
    private SharedPreferences pref;
    private RequestQueue mRequestQueue;
    /**
     * Lets the receiver and the Volley listeners reach the activity without holding it strongly,
     * so callbacks arriving after the activity is collected find null and return.
     */
    WeakReference<MainActivity> mainActivityWeakReference = new WeakReference<MainActivity>(this);
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Restarts the grid loader when a DOWNLOAD_COMPLETE local broadcast arrives, so the rows pick
     * up download columns such as local_uri; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver onDownloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity mainActivity = mainActivityWeakReference.get();
            if (mainActivity == null)
                return;
            mainActivity.getSupportLoaderManager().restartLoader(DATA_LOADER, null, mainActivity);
        }
    };

    private static final String SELECTED_CATEGORY_KEY = "SELECTED_CATEGORY";
    private static final String SELECTED_DATE_KEY = "SELECTED_DATE";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the date position and the category code are kept; the cursors are rebuilt by the
        // loaders, and onCreate's restore branch skips the network refresh and the cleanup.
        outState.putInt(SELECTED_DATE_KEY, mSelectedDatePosition);
        outState.putString(SELECTED_CATEGORY_KEY, mSelectedCategory);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mDataLoadingProgressBar = findViewById(R.id.data_loading_progressBar);
        pref = getSharedPreferences("rooznameh_open_counter", MODE_PRIVATE);

        // Only a fresh start picks a category and hits the network; a recreated activity reuses
        // the saved values instead.
        if (savedInstanceState == null) {
            int selectedMenuItemIndex = getNavigationViewCheckedItem(navigationView);
            // With no checked drawer item the first one is checked and used, so some menu item
            // always supplies the category.
            if (selectedMenuItemIndex < 0) {
                navigationView.getMenu().getItem(0).setChecked(true);
                selectedMenuItemIndex = 0;
            }
            // The displayed title is mapped back to its code; a title that equals none of the
            // category_* strings leaves the code null.
            mSelectedCategory = categoryNameReverseMapping(navigationView.getMenu().getItem(selectedMenuItemIndex).getTitle().toString());
            refreshData();
            scheduleDatabaseCleanup();
        } else {
            mSelectedDatePosition = savedInstanceState.getInt(SELECTED_DATE_KEY);
            mSelectedCategory = savedInstanceState.getString(SELECTED_CATEGORY_KEY);
        }

        mCategoryTextView = findViewById(R.id.category_textView);
        // Must run after mSelectedCategory has been set in either branch above.
        updateHeaderView();
        loadAds();
    }

    private void loadAds() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(null)
                .build();

        // keep the AdView hidden until an ad has loaded
        mAdView.setVisibility(View.GONE);
        mAdView.loadAd(adRequest);
        // The listener reveals the banner once an ad arrives; if none loads the view stays GONE.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // initializing the interstitial ad:
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        requestNewInterstitial();
    }

    /**
     * Loads a fresh interstitial, and does nothing before loadAds has created it. onResume calls
     * this again whenever the previous ad is not ready.
     */
    private void requestNewInterstitial() {
        if(mInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(null)
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Opens a newspaper handed over in the intent: when OPEN_NEWSPAPER_WITH_LOCAL_URI is present,
     * DocumentActivity starts on that URI with the title extra, or an empty title if that extra is
     * absent. Because this runs on every onResume, removing the extras afterwards is what stops
     * later resumes from reopening it.
     */
    private void checkForExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String newspaperUri = extras.getString("OPEN_NEWSPAPER_WITH_LOCAL_URI", null);
            if(newspaperUri != null) {
                Intent intentDocumentActivity = new Intent(getApplicationContext(), DocumentActivity.class);
                intentDocumentActivity.setData(Uri.parse(newspaperUri));
                intentDocumentActivity.putExtra("Title", extras.getString("OPEN_NEWSPAPER_WITH_LOCAL_URI_TITLE_EXTRA", ""));
                startActivity(intentDocumentActivity);
                // remove extras so the newspaper is not opened again
                getIntent().removeExtra("OPEN_NEWSPAPER_WITH_LOCAL_URI");
                getIntent().removeExtra("OPEN_NEWSPAPER_WITH_LOCAL_URI_TITLE_EXTRA");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets a newspaper URI delivered to a running activity reach
        // checkForExtras on the following onResume.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Shows the progress bar and queues a fetch of the feed array. A non-empty response goes to
     * SaveNewDataInDatabase, which ends the loading through the loaders; an empty response or an
     * error hides the bar directly and leaves the stored data unchanged.
     */
    private void refreshData() {
        mDataLoadingProgressBar.setVisibility(View.VISIBLE);
        // One request queue serves every refresh of this screen; onDestroy stops it.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                "https://cdn.newspaper-feed.example/getWeekV5.json",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        MainActivity mainActivity = mainActivityWeakReference.get();
                        if (mainActivity == null)
                            return;
                        if(response != null && response.length() > 0) {
                            new SaveNewDataInDatabase(mainActivity).execute(response);
                        }else{
                            mainActivity.mDataLoadingProgressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.data_loading_error, Toast.LENGTH_LONG).show();
                MainActivity mainActivity = mainActivityWeakReference.get();
                if (mainActivity == null)
                    return;
                mainActivity.mDataLoadingProgressBar.setVisibility(View.GONE);
            }
        });
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Inserts the feed items the provider does not yet hold and reports whether any insert
     * succeeded. Holding only a weak reference lets the activity be collected while the task runs,
     * in which case both callbacks do nothing.
     */
    static class SaveNewDataInDatabase extends AsyncTask<JSONArray, Void, Boolean> {
        WeakReference<MainActivity> mContext;

        SaveNewDataInDatabase(MainActivity mainActivity) {
            mContext = new WeakReference<>(mainActivity);
        }

        @Override
        protected Boolean doInBackground(JSONArray... jsonArrays) {
            if (mContext == null)
                return false;
            MainActivity mainActivity = mContext.get();
            if (mainActivity == null)
                return false;
            JSONArray responseArray = jsonArrays[0];
            int newspaperItemsId;
            Cursor checkResult = null;
            boolean hasData = false;
            for (int i = 0; i < responseArray.length(); i++) {
                try {
                    JSONObject response = responseArray.getJSONObject(i);
                    // A missing or mistyped field anywhere in an item throws JSONException, which
                    // skips just that item and moves on to the next.
                    newspaperItemsId = response.getInt("newspaperId");

                    Uri newspaperIdExistUri = Uri.withAppendedPath(RooznamehContentProviderContract.Rooznameh.CONTENT_NEWSPAPER_ID_EXIST_URI, String.valueOf(newspaperItemsId));
                    // The existence URI carries the id as its last path segment, so id 42 queries
                    // .../42; an empty result means the item is new, and a null cursor skips the
                    // item.
                    checkResult = mainActivity.getContentResolver().query(newspaperIdExistUri, null, null, null, null);
                    if (checkResult != null && checkResult.getCount() == 0) {
                        String baseURL = response.getString("baseURL");
                        if (baseURL != null)
                            baseURL = baseURL.replace("http:", "https:");
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("newspaperId", newspaperItemsId);
                        contentValues.put("title", response.getString("title"));
                        contentValues.put("category", response.getString("category"));
                        contentValues.put("date", response.getString("date"));
                        contentValues.put("formatted_date", response.getString("formatted_date"));
                        contentValues.put("baseURL", baseURL);
                        contentValues.put("totalPages", response.getInt("totalPages"));
                        // The thumbnail URL is plain concatenation: base "B/" and date "D" give
                        // "B/D/01.pdf-0.png".
                        contentValues.put("image", baseURL + response.getString("date") + "/01.pdf-0.png");
                        Uri uri = mainActivity.getContentResolver().insert(RooznamehContentProviderContract.Rooznameh.CONTENT_URI, contentValues);
                        // if at least one row is affected mark that: hasData
                        if (!hasData) {
                            // parseId reads the new row id from the returned URI's last segment;
                            // once hasData is true, later inserts skip this check.
                            long rowAffected = ContentUris.parseId(uri);
                            if (rowAffected >= 0) {
                                hasData = true;
                            }
                        }
                    }
                    // Closing the cursor for each item keeps a long feed from holding many open
                    // cursors.
                    if (checkResult != null) {
                        checkResult.close();
                    }
                } catch (JSONException e) {
                    // don't add this item to database
                    if (checkResult != null && !checkResult.isClosed())
                        checkResult.close();
                }
            }
            return hasData;
        }

        @Override
        protected void onPostExecute(Boolean hasData) {
            if (mContext == null)
                return;
            MainActivity mainActivity = mContext.get();
            if (mainActivity == null)
                return;
            if (hasData) {
                mainActivity.getSupportLoaderManager().restartLoader(DATA_LOADER_SPINNER, null, mainActivity);
            } else {
                mainActivity.mDataLoadingProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes, off the main thread, the stored newspapers older than the seven newest dates, the
     * ones the spinner lists.
     */
    private void scheduleDatabaseCleanup() {
        // The application context keeps the thread from holding the activity; onCreate runs this
        // only on a fresh start.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor dates = context.getContentResolver().query(
                        RooznamehContentProviderContract.Rooznameh.CONTENT_DISTINCT_DATES_URI, new String[]{"date"}, null, null, null);
                if (dates == null)
                    return;
                // The last row is the oldest of the seven newest dates.
                if (dates.moveToLast()) {
                    // The strict less-than keeps every row of the boundary date itself, and it
                    // compares the raw date column, not formatted_date.
                    context.getContentResolver().delete(RooznamehContentProviderContract.Rooznameh.CONTENT_URI,
                            "date < ?", new String[]{dates.getString(0)});
                }
                dates.close();
            }
        }).start();
    }

    /**
     * Loader ids: DATA_LOADER feeds the grid and DATA_LOADER_SPINNER the date spinner;
     * onCreateLoader treats any id other than DATA_LOADER as the spinner loader.
     */
    private static final int DATA_LOADER = 0;
    private static final int DATA_LOADER_SPINNER = 1;

    /**
     * Creates the spinner and grid adapters once per instance and starts the date loader. It runs
     * on every onResume because onPause destroys both loaders. The grid loader is not started
     * here; onItemSelected, a drawer choice or a download broadcast starts it.
     */
    private void setupLoaderManager() {
        if (mSpinnerCursorAdapter == null) {
            // Spinner rows show formatted_date; the cursor must also hold an _id column, which
            // CursorAdapter requires.
            String[] fromColumns = {"formatted_date"};
            int[] toLayoutIds = {android.R.id.text1};

            mSpinner = findViewById(R.id.date_spinner);
            mSpinnerCursorAdapter = new SimpleCursorAdapter(
                    getApplicationContext(), R.layout.date_spinner_item, null, fromColumns, toLayoutIds, 0);
            mSpinnerCursorAdapter.setDropDownViewResource(R.layout.date_spinner_dropdown_item);
            mSpinner.setAdapter(mSpinnerCursorAdapter);
            mSpinner.setOnItemSelectedListener(this);
        }
        // initLoader reuses an existing loader with this id or creates a new one, and either way
        // its data arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(DATA_LOADER_SPINNER, null, this);

        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = new RooznamehRecyclerAdapter(this, null);
            // The column count comes from an integer resource, so it can differ per screen
            // configuration.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.rooznameh_list_number_of_columns));
            RecyclerView rooznamehRecyclerView = findViewById(R.id.rooznameh_list);
            rooznamehRecyclerView.setLayoutManager(gridLayoutManager);
            rooznamehRecyclerView.setHasFixedSize(true);
            rooznamehRecyclerView.setAdapter(mRecyclerAdapter);
        }
    }

    /**
     * The header shows the localized name of the current category; an unknown code maps to null
     * text.
     */
    private void updateHeaderView() {
        // make header for the recycler view
        mCategoryTextView.setText(categoryNameMapping(mSelectedCategory));
    }

    /**
     * Returns the index of the first checked drawer item, or -1 if none is checked.
     */
    private int getNavigationViewCheckedItem(NavigationView navigationView) {
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isChecked())
                return i;
        }
        return -1;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press and closes, so only a later press leaves the
        // screen.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupLoaderManager();
        // Registration is paired with the unregister in onPause, so broadcasts sent while the
        // screen is paused are not seen.
        IntentFilter intFilt = new IntentFilter("DOWNLOAD_COMPLETE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(onDownloadCompleteReceiver, intFilt);
        // Runs after the loaders are set up and again on each resume, which is why the extras are
        // removed once used.
        checkForExtras();
        if (mAdView != null) {
            mAdView.resume();
        }

        if (mInterstitialAd != null) {
            // A pending or failed ad is requested again on every resume until one is ready.
            if(!mInterstitialAd.isLoaded()) {
                requestNewInterstitial();
            }

            int currentCount = pref.getInt("rooznameh_open_counter", 0);
            // The ad shows only when the stored count is a positive multiple of five and an ad is
            // ready. The count then moves on by one, so 10 becomes 11 and the next resume does not
            // show it again.
            if(currentCount > 0 && currentCount % 5 == 0 ) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    SharedPreferences.Editor editor = pref.edit();
                    if (currentCount == Integer.MAX_VALUE) {
                        currentCount = -1;
                    }
                    editor.putInt("rooznameh_open_counter", currentCount + 1 /* increment */);
                    editor.apply();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Loaders are destroyed on every pause and rebuilt by setupLoaderManager in onResume, so
        // no cursors are kept while the screen is hidden.
        getSupportLoaderManager().destroyLoader(DATA_LOADER);
        getSupportLoaderManager().destroyLoader(DATA_LOADER_SPINNER);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(onDownloadCompleteReceiver);
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Repeats the loader and receiver teardown from onPause, then releases the banner and the
        // Volley queue that refreshData reuses.
        if (mAdView != null) {
            mAdView.destroy();
        }
        getSupportLoaderManager().destroyLoader(DATA_LOADER);
        getSupportLoaderManager().destroyLoader(DATA_LOADER_SPINNER);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(onDownloadCompleteReceiver);
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh re-runs the same fetch-and-insert path as a fresh start, but not the database
        // cleanup.
        if (id == R.id.action_refresh) {
            refreshData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        String selectedCategory = null;
        // Two items launch partner apps and return before the drawer closes or the category
        // changes.
        int id = item.getItemId();
        if (id == R.id.nav_mesghal) {
            handleOpenOtherMobbxApps("com.prilezo.Mesghal", "https://first-app.example");
            return true;
        } else if (id == R.id.nav_navad) {
            handleOpenOtherMobbxApps("com.prilezo.navad", "https://second-app.example");
            return true;
        } else if (id == R.id.all) {
            selectedCategory = CATEGORY_ALL;
        } else if (id == R.id.omoomi) {
            selectedCategory = CATEGORY_OMOOMI;
        } else if (id == R.id.eghtesadi) {
            selectedCategory = CATEGORY_EGHTESADI;
        } else if (id == R.id.varzeshi) {
            selectedCategory = CATEGORY_VARZESHI;
        } else if (id == R.id.ostani) {
            selectedCategory = CATEGORY_OSTANI;
        } else if (id == R.id.other) {
            selectedCategory = CATEGORY_OTHER;
        } else if (id == R.id.magazine) {
            selectedCategory = CATEGORY_MAGAZINE;
        }

        if (mDrawer != null) {
            mDrawer.closeDrawer(GravityCompat.START);
        }

        // Restarts the grid only when the category really changes, compared case-insensitively;
        // the date position is kept, so the new category is shown for the same date.
        if (selectedCategory != null && !selectedCategory.equalsIgnoreCase(mSelectedCategory)) {
            mSelectedCategory = selectedCategory;
            getSupportLoaderManager().restartLoader(DATA_LOADER, null, this);
        }
        updateHeaderView();
        return true;
    }

    /**
     * Logs the choice to Firebase Analytics as a select_content event, then opens the partner app.
     * Any exception from logging is caught and ignored, so it cannot stop the launch.
     */
    private void handleOpenOtherMobbxApps(String packageName, String webLink) {
        try {
            // log data to firebase:
            Bundle params = new Bundle();
            params.putString("item_id", packageName);
            params.putString("item_name", webLink);
            params.putString("content_type", "Other Partner App Link");
            mFirebaseAnalytics.logEvent("select_content", params);
        }catch (Exception e) {
        }

        // launch the installed app, else its store page, else its web page
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details").buildUpon()
                    .appendQueryParameter("id", packageName)
                    .appendQueryParameter("launch", "true")
                    .appendQueryParameter("referrer", "com.prilezo.rooznameh")
                    .build());
            // resolveActivity checks that some installed app handles market links before one is
            // started.
            if (marketIntent.resolveActivity(pm) != null) {
                startActivity(marketIntent);
            } else {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(webLink));
                startActivity(webIntent);
            }
        }
    }

    /**
     * Codes compared against the provider's category column. CATEGORY_ALL is never used as a
     * filter value; it means the query has no category condition.
     */
    private static final String CATEGORY_ALL = "ALL";
    private static final String CATEGORY_OMOOMI = "OMOOMI";
    private static final String CATEGORY_EGHTESADI = "EGHTESADI";
    private static final String CATEGORY_VARZESHI = "VARZESHI";
    private static final String CATEGORY_OSTANI = "OSTANI";
    private static final String CATEGORY_OTHER = "OTHER";
    private static final String CATEGORY_MAGAZINE = "MAGAZINE";

    /**
     * Converts a category code to its localized display string; null or unknown codes give null.
     */
    private String categoryNameMapping(String category) {
        if (CATEGORY_ALL.equals(category)) {
            return getString(R.string.category_all);
        } else if (CATEGORY_OMOOMI.equals(category)) {
            return getString(R.string.category_omoomi);
        } else if (CATEGORY_EGHTESADI.equals(category)) {
            return getString(R.string.category_eghtesadi);
        } else if (CATEGORY_VARZESHI.equals(category)) {
            return getString(R.string.category_varzeshi);
        } else if (CATEGORY_OSTANI.equals(category)) {
            return getString(R.string.category_ostani);
        } else if (CATEGORY_OTHER.equals(category)) {
            return getString(R.string.category_other);
        } else if (CATEGORY_MAGAZINE.equals(category)) {
            return getString(R.string.category_magazine);
        }
        return null;
    }

    /**
     * Inverse of categoryNameMapping, using exact string equality against the same resources, so a
     * drawer item title can be turned into a code.
     */
    private String categoryNameReverseMapping(String category) {
        if (category == null) return null;

        if (category.equals(getString(R.string.category_all))) {
            return CATEGORY_ALL;
        } else if (category.equals(getString(R.string.category_omoomi))) {
            return CATEGORY_OMOOMI;
        } else if (category.equals(getString(R.string.category_eghtesadi))) {
            return CATEGORY_EGHTESADI;
        } else if (category.equals(getString(R.string.category_varzeshi))) {
            return CATEGORY_VARZESHI;
        } else if (category.equals(getString(R.string.category_ostani))) {
            return CATEGORY_OSTANI;
        } else if (category.equals(getString(R.string.category_other))) {
            return CATEGORY_OTHER;
        } else if (category.equals(getString(R.string.category_magazine))) {
            return CATEGORY_MAGAZINE;
        }
        return null;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // The grid query depends on mSelectedDatePosition, mSelectedCategory and the spinner's
        // current row, so the loader must be restarted, not just re-inited, whenever any of them
        // changes.
        if (loaderId == DATA_LOADER) {
            String[] projection = new String[]{
                    "_id",
                    "title",
                    "baseURL",
                    "image",
                    "date",
                    "formatted_date",
                    "local_uri",
                    "download_manager_id",
            };

            String selection = null;
            String[] selectionArgs = null;
            // Without a valid date, both the selection and its arguments stay null, so the loader
            // returns every stored row whatever the category.
            if (mSelectedDatePosition >= 0) {
                // Reads the spinner's current cursor row. Before the spinner's dates have loaded
                // there is none, and the date is null.
                Cursor cursor = (Cursor) mSpinner.getSelectedItem();
                String selectedDate = cursor == null ? null : cursor.getString(cursor.getColumnIndex("formatted_date"));
                if (selectedDate != null && !selectedDate.isEmpty()) {
                    // For example, date X with category OMOOMI queries formatted_date = X AND
                    // category = OMOOMI; with ALL only the date condition applies.
                    if (!CATEGORY_ALL.equalsIgnoreCase(mSelectedCategory)) {
                        selectionArgs = new String[]{selectedDate, mSelectedCategory};
                        selection = "formatted_date = ? AND category = ?";
                    } else {
                        selectionArgs = new String[]{selectedDate};
                        selection = "formatted_date = ?";
                    }
                }
            }

            return new CursorLoader(
                    getApplicationContext(), //context
                    RooznamehContentProviderContract.Rooznameh.CONTENT_URI, //URI
                    projection, //projection
                    selection, //selection
                    selectionArgs, //selection arg
                    null);
        } else {
            // The spinner loader reads one row per distinct date from its own URI, with no
            // selection.
            String[] projection = new String[]{
                    "_id",
                    "formatted_date",
            };

            return new CursorLoader(
                    getApplicationContext(), //context
                    RooznamehContentProviderContract.Rooznameh.CONTENT_DISTINCT_DATES_URI, //URI
                    projection, //projection
                    null, //selection
                    null, //selection arg
                    null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The two loaders share this callback, and the loader id decides which adapter takes the
        // cursor.
        if (loader.getId() == DATA_LOADER) {
            if (mRecyclerAdapter != null) {
                mRecyclerAdapter.changeCursor(data);
            }
            // The grid has its data now, which ends the loading started by refreshData.
            mDataLoadingProgressBar.setVisibility(View.GONE);
        } else if (loader.getId() == DATA_LOADER_SPINNER) {
            if (mSpinnerCursorAdapter != null) {
                mSpinnerCursorAdapter.changeCursor(data);
                // Restores the saved date after recreation or a reload; when the positions already
                // match, nothing is changed.
                if (mSpinner != null && mSpinner.getSelectedItemPosition() != mSelectedDatePosition) {
                    mSpinner.setSelection(mSelectedDatePosition);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clears each adapter's cursor when its loader resets, for example when onPause destroys
        // it, so the views stop using a cursor the loader is about to close.
        if (loader.getId() == DATA_LOADER) {
            if (mRecyclerAdapter != null) {
                mRecyclerAdapter.changeCursor(null);
            }
        } else if (loader.getId() == DATA_LOADER_SPINNER) {
            if (mSpinnerCursorAdapter != null) {
                mSpinnerCursorAdapter.changeCursor(null);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Storing the position lets both the grid query and the saved state use it; the restart
        // re-runs onCreateLoader, which reads the new spinner row.
        mSelectedDatePosition = i;
        getSupportLoaderManager().restartLoader(DATA_LOADER, null, this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
