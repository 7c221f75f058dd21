/*
 * Hosts the weather settings screen: a preference fragment inflated from XML holds the update
 * interval, temperature unit, wind unit and city list entries. On every resume the activity reads
 * the stored values through SettingUtils, pushes them into those list preferences and registers
 * itself as their change listener. A change writes the new value to the settings content provider;
 * unit changes also run ChangeUnit, and interval changes reschedule or cancel the update alarms.
 * The city list entry opens a reorder activity in another package, forwarding the widget id, and
 * that activity's result code becomes this activity's result. The static theme background is
 * captured in onCreate and applied to the fragment's view.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toolbar;

import com.lge.lgdynamicactionbar.AppBarLayout;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.SettingUtils.ChangeUnit;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.WLog;

public class WeatherPlatformSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    /**
     * Stays INVALID_APPWIDGET_ID until onResume reads the launching intent; the city list click
     * handler forwards whatever value it holds then.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ListPreference mUpdateInterval;
    private ListPreference mTempUnit;
    private ListPreference mWindUnit;
    private Preference mCityList;
    /*In order to keep the fragment background, it is necessary to reload*/
    static Drawable sFragmentBackground;
    /**
     * Public and static so the framework can re-create it on its own without an enclosing activity
     * instance.
     */
    public static class WeatherPlatformSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.weather_setting);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if(sFragmentBackground != null){
                view.setBackground(sFragmentBackground);
            }
            // With clip-to-padding off, rows scroll through the side and bottom padding instead of
            // being cut at it; nested scrolling lets the list cooperate with the collapsing app
            // bar.
            ListView lv = view.findViewById(android.R.id.list);
            if(lv != null){
                lv.setClipToPadding(false);
                lv.setNestedScrollingEnabled(true);
                lv.setPadding((int)getContext().getResources().getDimension(
                        R.dimen.content_foreground_padding_start), 0,  (int)getContext().
                        getResources().getDimension(R.dimen.content_foreground_padding_end),
                        (int)getContext().getResources().getDimension(R.dimen.list_padding_bottom));
            }
        }
    }
    private WeatherPlatformSettingsFragment mWeatherFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_platform_settings);
        // R.id.fragment_preferances is defined in layout
        mWeatherFragment = new WeatherPlatformSettingsFragment();
        // The layout's container receives the fragment; replace() drops any fragment already
        // attached there.
        getFragmentManager().beginTransaction().replace(R.id.fragment_preferances,
                mWeatherFragment).commit();
        if (getResources() != null) {
            // The orientation comes from an integer resource, so it can differ per device
            // configuration without code changes.
            setRequestedOrientation(getResources().getInteger(
                    R.integer.manifest_screen_orientation_config));
        }

        final AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);
        if (appBar != null) {
            // The app bar starts collapsed and shows the title itself, which is why the toolbar's
            // own title is hidden below.
            appBar.setExpanded(false);
            appBar.setAppBarTitle(getString(R.string.settings));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null){
            setActionBar(toolbar);
            getActionBar().setDisplayShowTitleEnabled(false);
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected, which simply finishes.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        /*In order to keep the fragment background, it is necessary to reload*/
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        sFragmentBackground = a.getDrawable(0);
        a.recycle();
    }

    @Override
    protected void onResume() {
        if (getIntent() != null) {
            // Without the extra the id falls back to INVALID_APPWIDGET_ID. The id is forwarded to
            // the reorder screen.
            mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Rebuilt on every resume, so values changed elsewhere (for example after returning from
        // the reorder screen) are shown again and listeners are re-registered.
        buildPreference();
        checkImeShowing();
        super.onResume();
    }

    private void buildPreference(){
        if(mWeatherFragment != null){
            mUpdateInterval = (ListPreference) mWeatherFragment.findPreference("UpdateInterval");
            mTempUnit = (ListPreference) mWeatherFragment.findPreference("TempUnit");
            mWindUnit = (ListPreference) mWeatherFragment.findPreference("WindUnit");
            mCityList = mWeatherFragment.findPreference("CityList");
        }
        // If the fragment has not produced any of the four preferences, nothing is bound or
        // displayed for this resume.
        if (mUpdateInterval == null || mTempUnit == null || mWindUnit == null
                || mCityList == null) {
            return;
        }
        int period = SettingUtils.getUpdateInterval(this);
        // The interval is matched by its string value (3 becomes "3"), whereas the two unit values
        // below are used directly as entry indices, so their stored codes must follow the entry
        // order.
        int index = mUpdateInterval.findIndexOfValue(Integer.toString(period));
        mUpdateInterval.setValueIndex(index);
        mUpdateInterval.setSummary(mUpdateInterval.getEntries()[index]);

        int mTempValue = SettingUtils.getTempUnit(this);
        mTempUnit.setValueIndex(mTempValue);
        mTempUnit.setSummary(mTempUnit.getEntries()[mTempValue]);

        int mWindValue = SettingUtils.getWindUnit(this);
        mWindUnit.setValueIndex(mWindValue);
        mWindUnit.setSummary(mWindUnit.getEntries()[mWindValue]);

        mUpdateInterval.setOnPreferenceChangeListener(this);
        mTempUnit.setOnPreferenceChangeListener(this);
        mWindUnit.setOnPreferenceChangeListener(this);
        // Launches the reorder activity by explicit component; if it is not installed the
        // exception is only logged and the click still counts as handled.
        mCityList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent();
                myIntent.setClassName("com.lge.sizechangable.weather",
                        "com.lge.sizechangable.weather.activity.WeatherActivity_Reorder");

               myIntent.putExtra("appWidgetId", mAppWidgetId);
                try{
                    startActivityForResult(myIntent, 0);
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
                return true;
            }

        });
        // The city list is enabled only when stored weather data exists and the weather package is
        // present.
        mCityList.setEnabled(getCityListEnabledCondition());
    }

    /**
     * Returns false when the provider gives no cursor or an empty one; otherwise the result is
     * whether the weather package is installed. Every returned cursor is closed before the package
     * check.
     */
    private boolean getCityListEnabledCondition() {
        Cursor cursor = getContentResolver().query(WeatherProvider.WEATHER_PLATFORM_URI, null, null,
                null, null);
        boolean isWeatherEmpty = false;
        boolean isAppInstalled=false;
        if(cursor==null){
            return isWeatherEmpty;
        }else if(cursor.getCount()==0){
            cursor.close();
            return isWeatherEmpty;
        }
        cursor.close();
        final String WEATHER_PKG_NAME = "com.lge.sizechangable.weather";
        ThirdPartyAppManager thirdPartyManager = new ThirdPartyAppManager(this);
        if(thirdPartyManager.isPackageExist(WEATHER_PKG_NAME)){
            isAppInstalled= true;
        }
        return isAppInstalled;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

       // Only the reorder screen's result code is passed on to this activity's caller; its data
       // intent is not.
       setResult(resultCode);
       super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the screen, yet the item is still handed to the superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean isDone = false;
        if (mTempUnit.equals(preference)) {
            // TEMP_UNIT_VALUE_C is saved as "C" and any other value as "F".
            saveValueToDB("tempUnit",
                    Integer.parseInt((String) newValue) == SettingUtils.TEMP_UNIT_VALUE_C
                            ? "C" : "F");
            ChangeUnit cUnit = new ChangeUnit(this);

            cUnit.changeUnit(ChangeUnit.CHANGE_UNIT_TEMP, Integer.parseInt((String) newValue));
            mTempUnit.setSummary(mTempUnit.getEntries()[mTempUnit
                    .findIndexOfValue((String) newValue)]);
            isDone = true;
        } else if (mWindUnit.equals(preference)) {
            // The wind unit is stored as the entry's display text, while ChangeUnit below gets the
            // numeric value.
            saveValueToDB("windUnit", mWindUnit.getEntries()[mWindUnit
                    .findIndexOfValue((String) newValue)].toString());
            ChangeUnit cUnit = new ChangeUnit(this);

            cUnit.changeUnit(ChangeUnit.CHANGE_UNIT_WIND, Integer.parseInt((String) newValue));
            mWindUnit.setSummary(mWindUnit.getEntries()[mWindUnit
                    .findIndexOfValue((String) newValue)]);
            isDone = true;

        } else if (mUpdateInterval.equals(preference)) {
            // The alarm is rescheduled before the new interval is written to the provider.
            mUpdateInterval.setSummary(mUpdateInterval.getEntries()[mUpdateInterval
                    .findIndexOfValue((String) newValue)]);
            setAutoUpdateAlarm(Integer.parseInt((String) newValue));
            saveValueToDB("updateInterval", (String) newValue);
            isDone = true;
        }
        return isDone;
    }

    /**
     * The interval is in hours. Multiplying by the long HOUR_IN_MILLIS avoids int overflow; for
     * example 3 hours is 10,800,000 ms. The remaining time from that period is added to the current
     * time to set the next alarm. An interval of 0 turns auto update off.
     */
    private void setAutoUpdateAlarm(int interval) {
        if (interval != 0) {
            UpdateAlarmManager.setAutoUpdate(
                    getApplicationContext(),
                    System.currentTimeMillis()
                            + UpdateAlarmManager.getRemainedUpdateTime(
                            getApplicationContext(), interval * UpdateAlarmManager.HOUR_IN_MILLIS));
        } else {
            // With auto update off, a current-only update is kept while another app uses
            // current-location info; otherwise both the auto-update and current-only alarms are
            // cancelled.
            ThirdPartyAppManager thirdPartyManager = new ThirdPartyAppManager(this);
            if (thirdPartyManager.isOtherAppsUsingCurrentInfo()) {
                UpdateAlarmManager.setUpdateOnlyCurrent(getApplicationContext(), true);
            } else {
                UpdateAlarmManager.cancelAlarm(getApplicationContext(),
                        "com.lge.sizechangable.weather.action.autoupdate");
                UpdateAlarmManager.cancelAlarm(getApplicationContext(),
                        "com.lge.sizechangable.weather.action.update.currentonly");
            }
        }
    }

    /**
     * The null selection applies the single column to every row under the settings URI.
     */
    private void saveValueToDB(String feild, String value) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(feild, value);

        cr.update(WeatherProvider.SETTING_URI, values, null, null);
    }

    private void checkImeShowing(){
        // The soft keyboard is hidden only in multi-window mode, using the root view's window
        // token.
        if (isInMultiWindowMode()){
            View rootView = this.getWindow().getDecorView().getRootView();
            if (rootView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
    }

    /*In order to keep the fragment background, it is necessary to reload*/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WLog.d("Settings", "onConfigurationChanged()");
        // Only the window background is replaced here; sFragmentBackground keeps the drawable
        // captured in onCreate.
        super.onConfigurationChanged(newConfig);
        Window w = getWindow();
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        Drawable background = a.getDrawable(0);
        a.recycle();
        if (w != null && background != null) {
            getWindow().setBackgroundDrawable(background);
        }
    }
}
