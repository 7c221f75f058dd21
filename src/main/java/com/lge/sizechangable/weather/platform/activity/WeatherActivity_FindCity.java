/*
 * Lets the user pick a city to add to the weather list by typing into an action-bar search view,
 * tapping a recommended city, or looking up the current location. Typing is debounced through
 * mSearchHandler into doSearch. doSearch sends text queries to mSearchWorker and location lookups
 * to the bound weather service. Search results come back through initSearchListener into
 * refreshViews and the CityListAdapter, and choosing a result calls doAddCity. A successful add or
 * location lookup sets RESULT_OK with the city index, plus the widget id for a widget launch, and
 * finishes. Location lookups first pass a consent dialog and a permission-checking service
 * binding, whose state lives in isPermissionAccepted and isPermissionCheckCalled.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.support.noticeui.PermissionSafeServiceConnection;
import com.lge.support.noticeui.NoticeUIHelper;
import com.lge.sizechangable.weather.export.IWeatherInfoListener;
import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;
import com.lge.sizechangable.weather.platform.util.NoticeUiDeveloper;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.RequestSearchListener;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherActivity_FindCity extends WeatherSearchClient implements WeatherFragment_Dialog.Callback {
    private static final String TAG = "FindCity";

    /**
     * Message codes for mSearchHandler. MSG_LOCATION_SEARCH is passed straight to doSearch rather
     * than posted, so handleMessage has no case for it.
     */
    private static final int MSG_SEARCH = 0;
    private static final int MSG_PARTIAL_SEARCH = 1;
    private static final int MSG_LOCATION_SEARCH = 2;
    /**
     * Quiet time after the last keystroke before a partial search runs; each new keystroke
     * restarts it.
     */
    private static final long SEARCH_DELAY_MILLIS = 300;
    private static final String SAVE_INSTANCE_SEARCHVIEW_QUERY_KEY = "SEARCHVIEW_QUERY_KEY";
    private static final String SAVE_INSTANCE_SEARCHVIEW_FOCUS_KEY = "SEARCHVIEW_FOCUS_KEY";
    /**
     * Wait in milliseconds before the empty-result text is announced to accessibility services.
     */
    private static final long TALK_BACK_DELAY_TIME = 1000;

    /**
     * Set in onCreate when getCallingPackage() is null, which means the activity was not started
     * for a result. Success paths then use finishAndRemoveTask instead of finish.
     */
    private boolean isStartedFromSN;
    /**
     * Service binder delivered by the permission-checking binding in mBindedConnectionStatus.
     * doSearch uses it for location lookups once isPermissionAccepted is true.
     */
    protected IWeatherService mBindedWeatherServiceForLocation;
    private ListView mCityListView;
    private TextView mEmptyView;
    private Button mLocationButton;
    private ProgressBar mProgress;
    private TextView mProgressTextView;
    private RecommendCityListView mRecommendCityListView;
    private LinearLayout mRecommendLayout;
    private SearchView mSearchView;

    private Dialog mLocationWarningDialog = null;
    /**
     * True only when launched with a widget id and not from the app itself. Results then carry
     * AppWidgetManager.EXTRA_APPWIDGET_ID with _appWidgetId.
     */
    private boolean mSetResultIntent = false;
    private int _appWidgetId = 0;
    /**
     * When true, the next query submit or change event is skipped and the flag is cleared, so it
     * swallows exactly one event.
     */
    private boolean mIgnoreChange;

    /**
     * Debounces searches. requestSearch posts MSG_SEARCH or MSG_PARTIAL_SEARCH here, and the query
     * is read from the view when the message fires, not when it was posted.
     */
    private Handler mSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CharSequence query = mSearchView.getQuery();
            switch (msg.what) {
                case MSG_SEARCH:
                    // MSG_SEARCH drops focus and then falls through, so both kinds share the
                    // removal and the doSearch call below.
                    mSearchView.clearFocus();
                case MSG_PARTIAL_SEARCH:
                    // Drops any other queued search, so a burst of typing followed by a submit
                    // runs only this one request.
                    removeMessages(MSG_SEARCH);
                    removeMessages(MSG_PARTIAL_SEARCH);
                    try {
                        // A null query becomes an empty string, which doSearch treats as a reset
                        // rather than a request.
                        doSearch(msg.what, query == null ? "" : query.toString());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    };

    /**
     * Set by initRecommendView when the target country is in the supported list. While false,
     * mRecommendCityListView is null.
     */
    private boolean mIsRecommendSupported = false;
    /**
     * Whether onResume should add the current location after the permission binding succeeds. The
     * location button and onActivityResult for request code 100 update it.
     */
    private boolean mAutoAddCurrentLocationAfterSettingOn = true;

    /**
     * Handles taps on recommended cities. The position indexes two parallel string arrays, one of
     * city names and one of region ids, so both must keep the same order and length.
     */
    RecommendCityListView.IItemEventListener mItemEventListener
            = new RecommendCityListView.IItemEventListener() {
        @Override
        public void onItemClick(int position) {
            WLog.e("FindCity", "onItemClick");
            // A visible progress bar means a location lookup is running, and taps are dropped
            // until it ends.
            if (mProgress.getVisibility() == View.VISIBLE) {
                WLog.e("FindCity", "searching current location");
            } else {
                Resources r = mContext.getResources();
                String cityName = r.getStringArray(R.array.accuweather_australia_city_name)[position];
                String regionId = r.getStringArray(R.array.accuweather_australia_region_id)[position];

                // A region that is already listed only shows a toast. Otherwise doAddCity starts
                // the add and shows DIALOG_LOADING.
                if (mPlatformUtils.isExist(regionId)) {
                    Toast.makeText(WeatherActivity_FindCity.this,
                            getString(R.string.sp_weather_already_exists3_NORMAL, cityName),
                            Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        doAddCity(regionId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // No answer will come, so the loading dialog goes now.
                        mDialogManager.dismiss(DIALOG_LOADING);
                    }
                }
            }
        }
    };

    /**
     * Handles taps on search results. The chosen row's location id is added unless it is already
     * in the list.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long longId) {
            // Hide the IME when a city item is pressed
            InputMethodManager inputMethodManager
                    = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            // Rows are acted on only while the query has text, because with an empty query
            // refreshViews has hidden the list.
            if (!TextUtils.isEmpty(mSearchView.getQuery())) {
                CityListAdapter adapter = (CityListAdapter) mCityListView.getAdapter();
                SimpleCityInfo holder = adapter.getCityHolder(pos);
                // getCityHolder returns null when the cursor cannot reach the position, and such
                // taps do nothing.
                if (holder != null) {
                    if (mPlatformUtils.isExist(holder.mLocationID)) {
                        Toast.makeText(WeatherActivity_FindCity.this,
                                getString(R.string.sp_weather_already_exists3_NORMAL,
                                        holder.mCityName),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            doAddCity(holder.mLocationID);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // No answer will come, so the loading dialog goes now.
                            mDialogManager.dismiss(DIALOG_LOADING);
                        }
                    }
                }
            }
        }
    };

    /**
     * When the keyboard's search action is pressed, runs a full search at once, or shows a
     * no-network toast. Returning true consumes the action; other actions return false and keep
     * their default handling.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener
            = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                View view = getCurrentFocus();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (Utils.isNetworkAvailable(mContext)) {
                    requestSearch(MSG_SEARCH, 0);
                } else {
                    Toast.makeText(WeatherActivity_FindCity.this, R.string.sp_no_network_connection,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Drives the screen from the text field. An empty query shows the location button and the
     * recommendations, and any text hides them and starts a search.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The result list hides at once and reappears only when refreshSuccessView gets
            // results for the new text.
            mCityListView.setVisibility(View.GONE);
            if (mIgnoreChange) {
                mIgnoreChange = false;
            } else {
                mLocationButton = (Button) findViewById(R.id.findcity_btn_current_location);
                // The location button shows only while the query is empty. For example, typing one
                // letter hides it and deleting that letter brings it back.
                mLocationButton.setVisibility(TextUtils.isEmpty(query) ? View.VISIBLE : View.GONE);

                setRecommendVisibility(TextUtils.isEmpty(query));

                // Under an additional theme, the clear icon is tinted with the theme's action-bar
                // text color, falling back to black, at full alpha 255.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_clear_material, null);
                if (Utils.isAdditionalTheme(getApplicationContext())) {
                    getDrawableMenu(drawable, Utils.getColorFromTheme(getApplicationContext(),
                            "action_bar_primary_text_default_material_light", Color.BLACK), 255);
                }

                // Submit runs a full search with no delay, and that search shows DIALOG_SEARCHING.
                if (Utils.isNetworkAvailable(mContext)) {
                    requestSearch(MSG_SEARCH, 0);
                } else {
                    Toast.makeText(WeatherActivity_FindCity.this, R.string.sp_no_network_connection,
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false lets SearchView carry on with its default handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            mCityListView.setVisibility(View.GONE);
            if (mIgnoreChange) {
                mIgnoreChange = false;
            } else {
                mLocationButton = (Button) findViewById(R.id.findcity_btn_current_location);
                mLocationButton.setVisibility(TextUtils.isEmpty(newText) ? View.VISIBLE : View.GONE);

                setRecommendVisibility(TextUtils.isEmpty(newText));

                Drawable drawable = getResources().getDrawable(R.drawable.ic_clear_material, null);
                if (Utils.isAdditionalTheme(getApplicationContext())) {
                    getDrawableMenu(drawable, Utils.getColorFromTheme(getApplicationContext(),
                            "action_bar_primary_text_default_material_light", Color.BLACK), 255);
                }

                // Non-empty text waits SEARCH_DELAY_MILLIS. Typing p, pa, par with less than 300
                // ms between keys runs a single partial search for par. Clearing the text resets
                // the screen at once.
                requestSearch(MSG_PARTIAL_SEARCH,
                        TextUtils.isEmpty(newText) ? 0 : SEARCH_DELAY_MILLIS);
            }
            return false;
        }
    };

    /**
     * DIALOG_LOADING is the weather loading dialog shown by doAddCity, and DIALOG_SEARCHING is
     * the search dialog. Only status OK with a non-null WeatherInfo counts as success. Then the
     * city index is returned, plus the widget id for a widget launch, and the activity closes.
     */
    @Override
    protected void dismissWeatherLoading(final int status,
                                         final WeatherInfo weatherInfo) {
        WLog.e(TAG, "dismissWeatherLoading");
        // weather loading dialog
        if (mDialogManager.isAlive(DIALOG_LOADING)) {
            mDialogManager.dismiss(DIALOG_LOADING);

            if (status == WeatherStatus.OK && weatherInfo != null) {
                Intent intent = new Intent();
                intent.putExtra("cityIndex",
                        weatherInfo.mCityIndex);

                // Both branches return RESULT_OK with the city index; only a widget launch adds
                // the widget id.
                if (mSetResultIntent) {
                    intent.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID,
                            _appWidgetId);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK, intent);
                }
                // The search view is unfocused and disabled so nothing more can be typed while the
                // activity closes.
                mSearchView.clearFocus();
                enableSearchView(mSearchView, false);
                // If this add leaves the city list full, a toast says so before the activity
                // closes.
                if (mPlatformUtils.isFull()) {
                    Toast.makeText(this, R.string.sp_cannot_add_city_NORMAL,
                            Toast.LENGTH_SHORT).show();
                }
                if (isStartedFromSN) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            } else {
                // A failed status, or OK with null info, leaves the activity open and shows a
                // toast for that status.
                makeFailedToast(status);
            }
        }
        // dismiss search dialog
        if (mDialogManager.isAlive(DIALOG_SEARCHING)) {
            mDialogManager.dismiss(DIALOG_SEARCHING);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WLog.d(TAG, "onCreate():" + isPermissionAccepted + ":"
                + mAutoAddCurrentLocationAfterSettingOn + ":" + isPermissionCheckCalled);
        super.onCreate(savedInstanceState);

        bindPlatformService();
        if (getResources() != null) {
            setRequestedOrientation(getResources().getInteger(
                    R.integer.manifest_screen_orientation_config));
        }
        Intent launching = getIntent();
        if (launching != null) {
            // A widget launch that did not come from the app presets RESULT_OK with the widget id,
            // so the widget host gets a result even if the user backs out. If the city list is
            // already full, the activity closes at once.
            int widgetId = launching.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            boolean doesComeFromApp = launching.getBooleanExtra("doesComeFromApp", false);
            if (doesComeFromApp) {
                mSetResultIntent = false;
            } else {
                if (widgetId != 0) {
                    mSetResultIntent = true;
                    Intent intent = new Intent();
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    _appWidgetId = widgetId;
                    setResult(RESULT_OK, intent);
                    if (mPlatformUtils.isFull()) {
                        finish();
                    }
                }
            }
        }

        // Window features must be requested before setContentView. This one backs the title-bar
        // spinner that partial searches turn on.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.weather_activity_findcity);
        Intent intent = getIntent();
        if (intent != null) {
            _appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // getCallingPackage() is null unless the activity was started for a result.
        if (getCallingPackage() == null) {
            isStartedFromSN = true;
        }

        WLog.e(TAG, "isStartedFromSN " + isStartedFromSN);

        initViews();
        // UNKNOWN is not OK, so this draws the empty state before any search runs.
        refreshViews(null, WeatherStatus.UNKNOWN, null);
    }

    @Override
    protected void onResume() {
        WLog.d(TAG, "onResume():" + isPermissionAccepted + ":"
                + mAutoAddCurrentLocationAfterSettingOn + ":" + isPermissionCheckCalled);
        super.onResume();

        // Once the permission-checking binding has succeeded and the user still wants it, the
        // current location is added on return to the activity.
        if (isPermissionAccepted && mAutoAddCurrentLocationAfterSettingOn) {
            bindPlatformService();
            addCurrentLocation();
        }

        // A permission check unbinds the platform service in addCurrentLocationWithDialLog, so it
        // is bound again here until the connection callback clears the flag.
        if (isPermissionCheckCalled) {
            bindPlatformService();
        }
        setProgressBarIndeterminateVisibility(false);
        invalidateOptionsMenu();

        checkImeShowing();
    }

    @Override
    protected void onPause() {
        WLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_184831_KEY",
                "WORKAROUND_FOR_BUG_184831_VALUE");
        // The query text and focus are saved so a recreated activity restores what the user had
        // typed.
        outState.putString(SAVE_INSTANCE_SEARCHVIEW_QUERY_KEY, mSearchView.getQuery().toString());
        outState.putBoolean(SAVE_INSTANCE_SEARCHVIEW_FOCUS_KEY, mSearchView.hasFocus());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        final String query = savedInstanceState.getString(SAVE_INSTANCE_SEARCHVIEW_QUERY_KEY, "");
        // Focus defaults to true when missing, so only a saved false clears focus. setQuery is
        // passed false so the restored text is not submitted.
        final boolean focus = savedInstanceState.getBoolean(SAVE_INSTANCE_SEARCHVIEW_FOCUS_KEY, true);
        mSearchView.setQuery(query, false);

        if (!focus && mSearchView.hasFocus()) {
            mSearchView.clearFocus();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        WLog.d(TAG, "onDestroy");
        // Any request still running in the service is cancelled before unbinding.
        try {
            if (mWeatherService != null) {
                mWeatherService.cancelRequest();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        // Unbinding a connection that is not bound throws IllegalArgumentException, which is only
        // logged. isPermissionAccepted is reset either way.
        try {
            unBindPlatformService();
            unBindPlatformServiceForLocation();
        } catch (java.lang.IllegalArgumentException e) {
            WLog.e(TAG, "IllegalArgumentException");
        } finally {
            isPermissionAccepted = false;
        }
        super.onDestroy();
    }

    void unBindPlatformServiceForLocation() {
        // Unbinds only after the permission binding has delivered a service binder.
        if (mBindedWeatherServiceForLocation != null) {
            unbindService(mBindedConnectionStatus);
        }
    }

    @Override
    public Dialog onDialogCreate(final int id, Bundle args) {
        WLog.d(TAG, "onDialogCreate, id: " + id);
        String message;
        // Only DIALOG_SEARCHING and DIALOG_LOADING have dialogs. Any other id gets null.
        switch (id) {
            case DIALOG_SEARCHING:
                // search dialog
                message = getString(R.string.sp_Searching);
                break;
            case DIALOG_LOADING:
                // weather loading dialog
                message = getString(R.string.sp_loading2_NORMAL);
                break;
            default:
                return null;
        }

        // Both dialogs are the same indeterminate spinner and differ only in their message.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the pending service request and dismisses this dialog by its id.
                // Returning false still lets the dialog handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    WLog.d(TAG, "on key, keycode back");
                    try {
                        mWeatherService.cancelRequest();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mDialogManager.dismiss(id);
                }
                return false;
            }
        });
        return progressDialog;
    }

    @Override
    public void onDialogCancel(DialogInterface dialog, int id, Bundle args) {
        WLog.d(TAG, "onDialogCancel, id: " + id);
        // Cancelling either managed dialog also cancels the pending service request.
        try {
            mWeatherService.cancelRequest();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog, int id, Bundle args) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        // The menu is inflated only when Utils.isTargetedAtTheKorea() is true. Returning false
        // otherwise means no menu is shown.
        if (Utils.isTargetedAtTheKorea()) {
            getMenuInflater().inflate(R.menu.weather_activity_findcity_menu, menu);
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item follows the search view's enabled state. doSearch turns that state off
        // during a location lookup and refreshViews turns it back on, and both call
        // invalidateOptionsMenu so this runs again.
        MenuItem mSearchMenu = menu.findItem(R.id.Search_Menu);
        mSearchMenu.setEnabled(mSearchView.isEnabled());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.Search_Menu:
                Intent intent;
                // Large screens without the phone UI get the grid picker, and all others get the
                // list picker. CLEAR_TOP and the widget id go with it, and its result returns to
                // onActivityResult with request code 0.
                if (Utils.isTablet(mContext) && !Utils.isPhoneUi(mContext)) {
                    intent = new Intent(mContext, WeatherActivity_FindCityGrid.class);
                } else {
                    intent = new Intent(mContext, WeatherActivity_FindCityList.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
                try {
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                // MLT log
                Intent i = new Intent("com.lge.mlt.service.intent.action.APPEND_USER_LOG");
                // A usage-log intent is sent by explicit package to a separate logging service
                // after the picker starts.
                i.setPackage("com.lge.mlt");
                i.putExtra("pkg_name", "com.lge.sizechangable.weather.platform");
                i.putExtra("app_name", "weather");
                i.putExtra("feature_name", "Weather_AddCiryActionbar");
                startService(i);
                break;
            default:
                // Unhandled items return false so the framework can process them.
                ret = false;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent is ignored in every case, including request code 100.
        if (data != null) {
            // Request code 100 only records whether the location should be added automatically,
            // and onResume reads that flag.
            if (requestCode == 100) {
                if (resultCode == RESULT_OK) {
                    mAutoAddCurrentLocationAfterSettingOn = true;
                    WLog.d(TAG, "want add loca:true");
                } else {
                    mAutoAddCurrentLocationAfterSettingOn = false;
                    WLog.d(TAG, "want add loca:false");
                }
            } else if (mSetResultIntent) {
                data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Otherwise only an OK result is forwarded, and a cancelled picker leaves this
                // screen open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    private void initViews() {
        // The search view lives in the action bar's custom view, so the custom view must be set
        // before searchView1 can be found.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(R.layout.search_view);
        }
        mSearchView = (SearchView) findViewById(R.id.searchView1);
        // Expands the search view so its text field shows at once instead of an icon.
        mSearchView.onActionViewExpanded();
        mSearchView.setOnQueryTextListener(queryTextListener);
        // The private IME option string is handed to the keyboard for the text field that
        // getSearchViewTextView finds.
        getSearchViewTextView(mSearchView).setPrivateImeOptions("com.lge.android.editmode.noEmoji");
        ImageView searchHomeBtn = (ImageView) mSearchView
                .findViewById(R.id.search_home);
        searchHomeBtn.setVisibility(View.VISIBLE);
        searchHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCityListView = (ListView) findViewById(R.id.findcity_list_city);
        // The adapter starts over a cursor built from null, and refreshSuccessView later swaps in
        // a cursor of results.
        mCityListView.setAdapter(new CityListAdapter(this, null,
                new CityListCursorAdapter(null)));
        mCityListView.setOnItemClickListener(mOnItemClickListener);

        mEmptyView = (TextView) findViewById(R.id.findcity_tv_empty);
        mLocationButton = (Button) findViewById(R.id.findcity_btn_current_location);
        mLocationButton.setOnClickListener(mCurrentClickListener);
        mProgress = (ProgressBar) findViewById(R.id.findcity_tv_progress_bar);
        mProgressTextView = (TextView) findViewById(R.id.findcity_tv_progress_text);
        // The dialog manager is created here, before any search or add can ask it to show a
        // dialog.
        mDialogManager = WeatherFragment_Dialog.createManager(this);

        // The consent dialog is built once and reused by showLocationWarningPopUp.
        mLocationWarningDialog = getLocationWarningDialog();

        mRecommendLayout = (LinearLayout) findViewById(R.id.recommand_layout);
        mRecommendCityListView = (RecommendCityListView) findViewById(R.id.recommendCityListView);
        initRecommendView();
    }

    private void initRecommendView() {
        // Recommendations are supported when Utils.getTarget_country() matches any listed country,
        // ignoring case.
        String[] countries = mContext.getResources().
                getStringArray(R.array.entries_provide_recommend_list_countries);
        for (String country : countries) {
            if (country.equalsIgnoreCase(Utils.getTarget_country())) {
                mIsRecommendSupported = true;
            }
        }

        // When supported, recommendations show on start with focus off the search field. Otherwise
        // the view reference is dropped, which turns every later recommendation call into a no-op.
        if (mIsRecommendSupported) {
            mSearchView.clearFocus();
            if (mRecommendCityListView != null) {
                mRecommendCityListView.setItemEventListener(mItemEventListener);
            }
            setRecommendVisibility(true);
        } else {
            mRecommendCityListView = null;
        }
    }

    /**
     * Builds the location consent dialog. Agree stores choice 1 and retries
     * addCurrentLocationWithDialLog, which then skips this dialog because the choice is no longer
     * 0. Disagree and cancel store 0 and give focus back to the search field.
     */
    private Dialog getLocationWarningDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.current_location_consent))
                .setMessage(getString(R.string.sp_location_services_warning_msg_ui4_2))
                .setPositiveButton(getString(R.string.sp_agree_ui4_2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    SettingUtils.setUserChoice(mContext, 1);
                                    addCurrentLocationWithDialLog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mSearchView.clearFocus();
                            }
                        })
                .setNegativeButton(getString(R.string.sp_disagree_ui4_2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingUtils.setUserChoice(mContext, 0);
                                dialog.cancel();
                                mSearchView.requestFocus();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SettingUtils.setUserChoice(mContext, 0);
                        dialog.cancel();
                        mSearchView.requestFocus();
                    }
                })
                .create();
        return dialog;
    }

    /**
     * Tints the given drawable in place with the color at the given alpha, 0 to 255, and returns
     * the same object.
     */
    private Drawable getDrawableMenu(Drawable menuIcon, int color, int alpha) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        menuIcon.setTintList(colorStateList.withAlpha(alpha));
        return menuIcon;
    }

    /**
     * Resets the auto-add flag so that a later successful permission binding adds the location in
     * onResume.
     */
    private void initAutoAddCurrentLocationAfterSettingOn() {
        mAutoAddCurrentLocationAfterSettingOn = true;
    }

    /**
     * Starts a location lookup with a null query, which skips doSearch's empty-string reset. The
     * results arrive in mRequestCurrentLocationListener.
     */
    void addCurrentLocation() {
        try {
            doSearch(MSG_LOCATION_SEARCH, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mSearchView.clearFocus();
    }

    /**
     * Entry point for adding the current location; without network only a toast shows. With choice
     * 0 and no stored current-location city, the consent popup runs first. If neither location
     * permission is permanently denied, missing permissions start the binding check, and otherwise
     * the lookup starts. If one is permanently denied, NoticeUIHelper handles the request result.
     */
    protected void addCurrentLocationWithDialLog() {
        if (Utils.isNetworkAvailable(mContext)) {
            if (SettingUtils.getUserChoice(mContext) == 0 && !mPlatformUtils.isCurrentLocationExist()) {
                showLocationWarningPopUp();
            } else if (NoticeUIHelper.getPermissionStatus(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != NoticeUIHelper.PermissionStatus.NOT_GRANTED_FIXED
                    && NoticeUIHelper.getPermissionStatus(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != NoticeUIHelper.PermissionStatus.NOT_GRANTED_FIXED) {
                // Missing permissions are requested by binding the service through
                // NoticeUIHelper. The platform service is unbound first, and the outcome
                // arrives in mBindedConnectionStatus.
                if (!NoticeUIHelper.hasPermissions(this, WeatherPlatform.sPermissions)) {
                    unBindPlatformService();
                    isPermissionCheckCalled = true;
                    WLog.d(TAG, "start permission check");
                    // The explicit intent names the platform service and marks the binding as
                    // being for ADD_LOCATION.
                    Intent mWeatherSeriveIntent = new Intent(
                            "com.lge.sizechangable.weather.platform.service.WeatherPlatform");
                    mWeatherSeriveIntent.putExtra(CALLING_FOR, ADD_LOCATION);
                    mWeatherSeriveIntent.setClassName("com.lge.sizechangable.weather.platform",
                            "com.lge.sizechangable.weather.platform.service.WeatherPlatform");
                    NoticeUIHelper.bindService(this, mWeatherSeriveIntent,
                            mBindedConnectionStatus, Context.BIND_AUTO_CREATE);
                } else {
                    addCurrentLocation();
                }
            } else {
                NoticeUIHelper.handlePermissionRequestResult(
                        this, WeatherPlatform.sPermissions, true, new NoticeUiDeveloper());
            }
        } else {
            Toast.makeText(this, R.string.sp_no_network_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the keyboard only in multi-window mode, using the window token of the decor's root
     * view.
     */
    private void checkImeShowing() {
        if (isInMultiWindowMode()) {
            View rootView = this.getWindow().getDecorView().getRootView();
            if (rootView != null) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Asks the service for the stored current-location city. If none is stored, the consent dialog
     * is shown; otherwise the location search runs without asking again.
     */
    protected void showLocationWarningPopUp() {
        try {
            mWeatherService.getCurrentCityInfoFromDB(
                    new IWeatherInfoListener.Stub() {
                        @Override
                        public void onResult(int status, WeatherInfo weatherInfo)
                                throws RemoteException {
                            if (weatherInfo == null) {
                                // show location warning pop up
                                checkImeShowing();
                                mLocationWarningDialog.show();
                            } else {
                                // do search
                                try {
                                    doSearch(MSG_LOCATION_SEARCH, null);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                mSearchView.clearFocus();
                            }
                        }

                        @Override
                        public void onGetLocation(int status) throws RemoteException {
                            // do nothing
                        }
                    }, getPackageName());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the children in order. An AutoCompleteTextView is returned directly, and for the first
     * nested ViewGroup its recursive result is returned. With no children, null comes back.
     */
    private AutoCompleteTextView getSearchViewTextView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof AutoCompleteTextView) {
                return (AutoCompleteTextView) v;
            } else if (v instanceof ViewGroup) {
                return getSearchViewTextView((ViewGroup) v);
            }
        }
        return null;
    }

    /**
     * Chooses between the result list and the empty screen from the search view's current text,
     * the result list and the status.
     */
    private void refreshViews(ArrayList<SimpleCityInfo> wInfos, int status, String filter) {
        boolean emptyQuery = isEmptyQuery(filter);
        // Any status other than OK takes the empty branch, so passing UNKNOWN with a null list
        // forces a reset. This branch also re-enables everything the location lookup disabled.
        if (emptyQuery || wInfos == null || wInfos.size() == 0
                || status != WeatherStatus.OK) {
            mCityListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            mProgressTextView.setVisibility(View.GONE);
            if (null != mRecommendCityListView) {
                mRecommendCityListView.setEnable(true);
            }
            mLocationButton.setEnabled(true);
            enableSearchView(mSearchView, true);
            invalidateOptionsMenu();
            // An empty query shows the provider-specific prompt. A non-empty query without usable
            // results shows the no-result text.
            if (emptyQuery) {
                refreshEmptyQueryView();
            } else {
                refreshFailedView();
            }
            startTalkbackForEmptyResult();
        } else {
            refreshSuccessView(filter, wInfos);
        }
    }

    /**
     * Sets the enabled state on the view and, recursively, on every descendant, so the text field
     * and its buttons all follow.
     */
    private void enableSearchView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                enableSearchView(child, enabled);
            }
        }
    }

    /**
     * When accessibility is enabled, waits TALK_BACK_DELAY_TIME, 1000 ms, and then sends a
     * window-state event carrying the empty view's text so it is spoken. Null-pointer and index
     * errors while filling the event are logged and ignored.
     */
    private void startTalkbackForEmptyResult() {
        final AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (am != null && am.isEnabled()) {
            if (mEmptyView != null) {
                mSearchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final AccessibilityEvent aev = AccessibilityEvent.obtain(
                                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                        if (aev != null) {
                            try {
                                aev.getText().clear();
                                aev.getText().add(mEmptyView.getText().toString());
                                am.sendAccessibilityEvent(aev);
                            } catch (NullPointerException ne) {
                                WLog.w(TAG, "aev or aev text is null");
                            } catch (ArrayIndexOutOfBoundsException aie) {
                                WLog.w(TAG, "temp values are wrong");
                            }
                        }
                    }
                }, TALK_BACK_DELAY_TIME);
            }
        }
    }

    /**
     * Does nothing when recommendations are unsupported. Visible recommendations put the keyboard
     * in pan mode so the layout is not resized, and hidden ones switch to resize mode.
     */
    private void setRecommendVisibility(boolean isVisible) {
        if (mRecommendCityListView == null || mRecommendLayout == null) {
            return;
        }
        if (isVisible) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mRecommendLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mRecommendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The filter is set before the new cursor so bindView highlights rows with the current query.
     * Setting the same adapter again refreshes the list.
     */
    private void refreshSuccessView(String filter, ArrayList<SimpleCityInfo> wInfos) {
        mCityListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        CityListAdapter adapter = (CityListAdapter) mCityListView.getAdapter();
        adapter.setFilter(filter);
        adapter.changeCursor(new CityListCursorAdapter(wInfos));
        mCityListView.setAdapter(adapter);
    }

    private void refreshEmptyQueryView() {
        // WEATHER_CP_KWN and WEATHER_CP_WN share one prompt, and every other value of
        // Utils.getWeatherCP gets the default prompt.
        switch (Utils.getWeatherCP(mContext)) {
            case WEATHER_CP_KWN:
            case WEATHER_CP_WN:
                mEmptyView.setText(getString(R.string.sp_enter_a_city_k));
                break;
            default:
                mEmptyView.setText(getString(R.string.sp_search_info_accu_weather_NORMAL));
                break;
        }
    }

    private void refreshFailedView() {
        mEmptyView.setText(getString(R.string.sp_no_search_result_NORMAL));
    }

    private boolean isEmptyQuery(String filter) {
        // Only the search view's current text is checked.
        String strQuery = mSearchView.getQuery().toString();

        if (TextUtils.isEmpty(strQuery)) {
            return true;
        }
        return false;
    }

    /**
     * Every pending search is dropped before the new one is queued, so only the latest request
     * runs. A zero delay sends the message at once; any other delay posts it for later.
     */
    private void requestSearch(int what, long delayMillis) {
        mSearchHandler.removeMessages(MSG_SEARCH);
        mSearchHandler.removeMessages(MSG_PARTIAL_SEARCH);
        Message msg = Message.obtain(mSearchHandler, what);
        if (delayMillis == 0) {
            mSearchHandler.sendMessage(msg);
        } else {
            mSearchHandler.removeMessages(what);
            mSearchHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * An empty string resets to the empty-query screen without a request. Null is passed only for
     * the location search and skips that check. A full search blocks with DIALOG_SEARCHING, while
     * a partial one only shows the title-bar spinner.
     */
    private void doSearch(int what, String queryString) throws RemoteException {
        if (queryString != null && queryString.length() == 0) {
            setProgressBarIndeterminateVisibility(false);
            refreshViews(null, WeatherStatus.UNKNOWN, queryString);
        } else if (what == MSG_SEARCH) {
            setProgressBarIndeterminateVisibility(false);
            checkImeShowing();
            mDialogManager.show(DIALOG_SEARCHING, null, false);
            keepDefaultLoadingTime();

            // The result returns through the listener built in initSearchListener.
            mSearchWorker.requestSearch(queryString, 900);
        } else if (what == MSG_PARTIAL_SEARCH) {
            setProgressBarIndeterminateVisibility(true);
            mSearchWorker.requestSearch(queryString, 800);
        } else if (what == MSG_LOCATION_SEARCH) {
            setProgressBarIndeterminateVisibility(false);
            // The progress views replace the empty text, and every input stays disabled until
            // refreshViews or a finish ends the lookup.
            mEmptyView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mProgressTextView.setVisibility(View.VISIBLE);
            if (null != mRecommendCityListView) {
                mRecommendCityListView.setEnable(false);
            }
            mSearchView.clearFocus();
            enableSearchView(mSearchView, false);
            mLocationButton.setEnabled(false);
            invalidateOptionsMenu();
            // Until the permission binding succeeds, the main service handles the lookup; after
            // that, the binder from that binding does.
            if (!isPermissionAccepted) {
                mWeatherService.requestCityByGeoLocation(
                        mRequestCurrentLocationListener, getPackageName());
            } else {
                mBindedWeatherServiceForLocation.requestCityByGeoLocation(
                        mRequestCurrentLocationListener, getPackageName());
            }
        }
    }

    /**
     * Becomes true only when the permission-checking binding delivers an IWeatherService binder,
     * and onDestroy resets it.
     */
    protected boolean isPermissionAccepted = false;

    /**
     * Connection for the permission-checking binding started in addCurrentLocationWithDialLog.
     */
    protected PermissionSafeServiceConnection mBindedConnectionStatus
            = new PermissionSafeServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName resolvedName) {
            // A disconnect unbinds, but only once a binder has been received.
            if ((mBindedWeatherServiceForLocation != null) && (mBindedConnectionStatus != null)) {
                unbindService(mBindedConnectionStatus);
            }
        }

        @Override
        public void onServiceConnectionFailed(ComponentName name) {
            if ((mBindedWeatherServiceForLocation != null) && (mBindedConnectionStatus != null)) {
                unbindService(mBindedConnectionStatus);
            }
            // A failure shows a hint to allow location all the time whenever background location
            // is not granted, then defers to the base handling.
            if (NoticeUIHelper.getPermissionStatus(mContext,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != NoticeUIHelper.PermissionStatus.GRANTED) {
                Toast.makeText(mContext, R.string.select_allow_all_the_time_for_current_location,
                        Toast.LENGTH_SHORT).show();
            }
            super.onServiceConnectionFailed(name);
        }

        public void onServiceConnectedWithAllPermissions(ComponentName componentName,
                                                         IBinder iBinder) {
            try {
                String className = IWeatherService.class.getName();
                // The binder's AIDL descriptor must equal IWeatherService's class name before it
                // is wrapped. A mismatch leaves the location service null and the permission flag
                // off.
                if (className.equals(iBinder.getInterfaceDescriptor())) {
                    mBindedWeatherServiceForLocation = IWeatherService.Stub
                            .asInterface(iBinder);
                    isPermissionAccepted = true;
                    WLog.d(TAG, "service connect with permission true");
                } else {
                    mBindedWeatherServiceForLocation = null;
                    isPermissionAccepted = false;
                    WLog.d(TAG, "service connect with permission false");
                }
            } catch (final RemoteException e) {
                e.printStackTrace();
            } finally {
                // The check counts as done in every case, so onResume stops rebinding the platform
                // service.
                isPermissionCheckCalled = false;
            }
        }
    };

    private View.OnClickListener mCurrentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks count only while the button is visible, and focus leaves the search field
            // before the location flow starts.
            if (v.getVisibility() == View.VISIBLE) {
                initAutoAddCurrentLocationAfterSettingOn();
                WLog.d(TAG, "init want loc");
                if (mSearchView != null) {
                    if (mSearchView.hasFocus()) {
                        mSearchView.clearFocus();
                    }
                    addCurrentLocationWithDialLog();
                }
            }
        }
    };

    private void doAddCity(String locationID) throws RemoteException {
        checkImeShowing();
        // DIALOG_LOADING stays up until the add result arrives. The result is stored before
        // checkDismiss runs.
        mDialogManager.show(DIALOG_LOADING, null, false);
        keepDefaultLoadingTime();
        // The location id and package name go to the service, and onGetLocation is not used for
        // adds.
        mWeatherService.requestCityByLocationId(
                new IWeatherInfoListener.Stub() {
                    @Override
                    public void onGetLocation(int status) throws RemoteException {
                        // do nothing
                    }

                    @Override
                    public void onResult(int status, WeatherInfo wi)
                            throws RemoteException {
                        setWeatherInfo(status, wi);
                        checkDismiss();
                    }
                }, locationID, getPackageName());
    }

    /**
     * True while the permission binding is pending, and onResume rebinds the platform service
     * while it is set.
     */
    private boolean isPermissionCheckCalled = false;

    /**
     * Receives location lookup results from the service and moves all UI work to the main thread
     * with runOnUiThread.
     */
    IWeatherInfoListener.Stub mRequestCurrentLocationListener = new IWeatherInfoListener.Stub() {
        @Override
        public void onResult(int status, WeatherInfo weatherInfo) {
            WLog.d(TAG, "onResult = " + status);
            // Success returns the new city's index the same way dismissWeatherLoading does, with
            // the widget id for a widget launch, and then closes.
            if (status == WeatherStatus.OK && weatherInfo != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("cityIndex", weatherInfo.mCityIndex);
                        if (mSetResultIntent) {
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
                            setResult(RESULT_OK, intent);
                        } else {
                            setResult(RESULT_OK, intent);
                        }

                        if (mPlatformUtils.isFull()) {
                            Toast.makeText(WeatherActivity_FindCity.this,
                                    R.string.sp_cannot_add_city_NORMAL, Toast.LENGTH_SHORT).show();
                        }
                        if (isStartedFromSN) {
                            finishAndRemoveTask();
                        } else {
                            finish();
                        }
                    }
                });
            } else if (status == WeatherStatus.LOCATION_SETTING_UNAVAILABLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkImeShowing();
                        makeFailedToast(status);
                        refreshViews(null, status, null);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(null, status, null);
                        makeFailedToast(status);
                    }
                });
            }
        }

        // Switches the progress text to the loading message; the status is not read.
        @Override
        public void onGetLocation(int status) throws RemoteException {
            // update progress text
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressTextView.setText(getString(R.string.sp_loading2_NORMAL));
                }
            });
        }
    };

    /**
     * Colors the first match of the filter pattern in s with the theme's accent color, matching on
     * a lowercase copy. A match that begins on a space starts the span one character later. For s
     * "New York", filter "york" and a match at index 3, the span covers 4 to 8. If setSpan throws,
     * it is logged and the text keeps no span.
     */
    private static CharSequence getHighlightedText(Context context, String s, Pattern pattern,
                                                   String filter) {
        CharSequence ret = s;
        if (pattern != null && !TextUtils.isEmpty(filter)) {
            Matcher m = pattern.matcher(s.toLowerCase());
            if (m.find()) {
                int start = m.start();
                if (s.charAt(start) == ' ') {
                    start++;
                }

                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
                int hColor;
                if (typedValue == null) {
                    hColor = context.getColor(R.color.search_highlight);
                } else {
                    hColor = typedValue.data;
                }

                ForegroundColorSpan what = new ForegroundColorSpan(hColor);

                SpannableString ss = new SpannableString(s);
                try {
                    ss.setSpan(what, start, filter.length() + start,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    WLog.e(TAG, "Exception : " + e);
                    WLog.wh(TAG,
                            "can't setSpan. filter = " + filter + ", ss = " + ss
                                    + ", start = " + start + ", end = "
                                    + (filter.length() + start));
                }
                ret = ss;
            }
        }

        return ret;
    }

    /**
     * Builds the listener that mSearchWorker reports to. Single-key results hide the spinner, call
     * checkDismiss and redraw with the key as the highlight filter, all on the main thread.
     * Multi-key results are ignored.
     */
    @Override
    protected RequestSearchListener initSearchListener() {
        RequestSearchListener listener = new RequestSearchListener() {
            @Override
            public void onResult(final String key, final ArrayList<SimpleCityInfo> wInfos,
                                 final int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        checkDismiss();
                        refreshViews(wInfos, status, key);
                    }
                });
            }

            @Override
            public void onResult(String[] keys, ArrayList<SimpleCityInfo> wInfos, int status) {
                // do nothing
            }
        };
        return listener;
    }

    /**
     * Reads windowBackground from the current theme and sets it on the window again so the
     * background matches the new configuration. The TypedArray is recycled right after reading.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WLog.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        final Window w = getWindow();
        TypedArray a = obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        final Drawable background = a.getDrawable(0);
        a.recycle();
        if (w != null && background != null) {
            w.setBackgroundDrawable(background);
        }
    }

    /**
     * Cursor adapter over CityListCursorAdapter rows. Each row shows the district and city with
     * the query highlighted, plus the admin area and country.
     */
    private static class CityListAdapter extends ResourceCursorAdapter {
        private String mFilter;
        private Pattern mFilterPattern;
        private Context mContext;

        CityListAdapter(Context context, String filter, CityListCursorAdapter cursor) {
            // The last argument false turns off automatic requery, so new data arrives only
            // through changeCursor.
            super(context, R.layout.weather_activity_findcity_result_item, cursor, false);
            mContext = context;
            setFilter(filter);
        }

        /**
         * The pattern is rebuilt with each filter, so bindView always highlights with the pattern
         * for the current query.
         */
        void setFilter(String filter) {
            mFilter = filter;
            mFilterPattern = Utils.getFilterPattern(filter, mContext);
        }

        /**
         * Returns null when there is no cursor or the position is out of range.
         */
        SimpleCityInfo getCityHolder(final int position) {
            CityListCursorAdapter cursor = (CityListCursorAdapter) getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                return cursor.getCityHolder();
            }
            return null;
        }

        private class ViewHolder {
            TextView tvCity, tvStateCountry;
            View divider;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The ViewHolder is cached in the row's tag so recycled rows skip the view lookups.
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh == null) {
                vh = new ViewHolder();
                vh.tvCity
                        = (TextView) view.findViewById(R.id.findcity_item_city);
                vh.tvStateCountry
                        = (TextView) view.findViewById(R.id.findcity_item_state_country);
                vh.divider = view.findViewById(R.id.divider);
                view.setTag(vh);
            }
            SimpleCityInfo wInfo = ((CityListCursorAdapter) cursor).getCityHolder();

            // The foreground depends on the row's place in the list, and it is set on every bind
            // because recycled rows can move.
            view.setForeground(getForegroundResource(
                    cursor.getPosition(),
                    cursor.getCount()));

            vh.tvCity
                    .setText(getHighlightedText(mContext, wInfo.getDistrictAndCity(), mFilterPattern,
                            mFilter));

            vh.tvStateCountry.setText(wInfo.getAdminAndCountry());
            // The content description reads the city text, a comma, then the state and country.
            view.setContentDescription(vh.tvCity.getText() + ", "
                    + vh.tvStateCountry.getText());
            // The divider is hidden under the last row only.
            vh.divider.setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);
        }

        // Platform list item backgrounds: middle, single, begin, end
        private Drawable getForegroundResource(int position, int count) {
            // The default is the middle style. Row 0 gets the single style when it is also the
            // last row and the begin style otherwise, and a later last row gets the end style.
            // With three rows the result is begin, middle, end.
            int foregroundResource = 33687112;
            if (position == 0) {
                if (position == count - 1) {
                    foregroundResource = 33687110;
                } else {
                    foregroundResource = 33687113;
                }
            } else {
                if (position == count - 1) {
                    foregroundResource = 33687111;
                }
            }
            // The ids are the device framework's drawables; a framework without them leaves the
            // row without a foreground.
            try {
                return mContext.getDrawable(foregroundResource);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }
}
