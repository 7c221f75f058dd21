/*
 * Refreshes only the current-location city. StartUpdate applies the optional screen and data saver
 * checks, and reports 700 and reschedules when no current-location row exists. It refuses to start
 * while this class's flag or WeatherUpdateWorker's busy flag is set. Otherwise it sets the flag
 * and starts one RequestCityWorkerForCurrentUpdate, returning right after; the worker's callback
 * reports the status, schedules the next update and clears the flag.
 */
package com.lge.sizechangable.weather.platform.worker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.WLog;

public class WeatherUpdateWorkerOnlyCurrent {
    private String mTAG = "UpdateWorkerCurrentOnly";
    private Context mContext = null;
    private WeatherUpdateListener mListener = null;
    /**
     * Class-wide flag for current-only updates, kept apart from WeatherUpdateWorker's flag, which
     * StartUpdate also checks.
     */
    private static boolean sIsOnProcessing = false;

    public WeatherUpdateWorkerOnlyCurrent(Context context) {
        mContext = context;
    }

    public void StartUpdate(WeatherUpdateListener listener, boolean isCheckAutoUpdateOff, boolean checkCurrentUpdateType) {
        // Stored before any check, so every early exit and the later callback report to this
        // listener.
        mListener = listener;

        // Screen and data saver are checked only when the caller asks; unlike the full update, no
        // network check is made here.
        if (isCheckAutoUpdateOff && !isScreenOn(mContext)) {
            WLog.d(mTAG, "screen is off.");
            invokeListener(WeatherStatus.SCREEN_OFF);
            return;
        }

        if (isCheckAutoUpdateOff && isDataSaverOn(mContext)) {
            WLog.d(mTAG, "data saver on.");
            invokeListener(WeatherStatus.DATA_SAVER_ON);
            return;
        }

        // Even with no current-location row, the next update time is still scheduled before
        // returning.
        if (!isCurrentLocationExist()) {
            invokeListener(700);
            setNextUpdateTime();
            return;
        }

        // The flag is cleared only in onResult, so a worker that never reports back keeps further
        // current-only updates refused with 601.
        // Checked and set under the class lock, which also guards the static flag.
        synchronized (WeatherUpdateWorkerOnlyCurrent.class) {
            if (WeatherUpdateWorker.isOnProcessing() || getOnProcessStatus()) {
                WLog.d(mTAG, "onOnlyCurrentUpdate is already on process");
                invokeListener(WeatherStatus.ALREADY_ON_PROCESS);
                return;
            }
            setOnProcessStatus(true);
        }

        RequestCityWorkerForCurrentUpdate cityWorker = new RequestCityWorkerForCurrentUpdate
                (mContext, checkCurrentUpdateType, new RequestCityListener() {
            @Override
            public void onResult(WeatherInfoForDB wInfo, int statusCode) {
                WLog.d(mTAG, "onOnlyCurrentUpdate onResult : " + statusCode);
                // Reporting comes before the flag is cleared, so a listener that calls StartUpdate
                // again from onResult is still refused.
                invokeListener(statusCode);
                setNextUpdateTime();
                setOnProcessStatus(false);
            }
            @Override
            public void onGetLocation(int statusCode) {}
        });
        cityWorker.startHandlerByOption(false);
    }

    /**
     * True only when the provider returns at least one row marked as the current location; a null
     * cursor, an empty result or any exception gives false, and the finally block closes the
     * cursor on every path.
     */
    public boolean isCurrentLocationExist(){
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(WeatherProvider.WEATHER_PLATFORM_URI,
                    new String[] {"locationId"},
                    " currentLocation = 'true' ", null, null);
            if(cursor == null){
                WLog.d(mTAG, "cursor is null. current location is not exist.");
                return false;
            } else if(cursor.getCount() != 0){
                return true;
            } else {
                WLog.d(mTAG, "cursor is empty. current location is not exist.");
            }
        } catch(SQLiteException se){
            se.printStackTrace();
            WLog.e(mTAG, "SQLiteException occured");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            WLog.e(mTAG, "Exception occuers During check current location");
            return false;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return false;
    }

    private boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on.
        return pm == null ? true : pm.isInteractive();
    }

    private boolean isDataSaverOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.isActiveNetworkMetered() &&
                cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * Static synchronized, so these accessors use the same class lock as the block in StartUpdate.
     */
    private static synchronized void setOnProcessStatus(boolean status) {
        sIsOnProcessing = status;
    }

    private static synchronized boolean getOnProcessStatus() {
        return sIsOnProcessing;
    }

    private void invokeListener(int statusCode) {
        if (mListener != null) {
            mListener.onResult(statusCode);
        }
    }

    private void setNextUpdateTime() {
        if (SettingUtils.getAutoUpdateState(mContext)) {  // auto update is enabled
            UpdateAlarmManager.setAutoUpdate(mContext, (System.currentTimeMillis() +
                                             SettingUtils.getUpdateInterval(mContext) * UpdateAlarmManager.HOUR_IN_MILLIS));
        } else {
            ThirdPartyAppManager thirdPartyManager = new ThirdPartyAppManager(mContext);
            // Unlike the full update's scheduler, registered packages are verified before asking
            // whether other apps use the current information.
            thirdPartyManager.verifyRegisteredPackages();
            if (thirdPartyManager.isOtherAppsUsingCurrentInfo()) {
                UpdateAlarmManager.setUpdateOnlyCurrent(mContext, false);
            }
        }
    }
}
