/*
 * Refreshes weather for every city stored in the weather platform provider, one city at a time,
 * then writes all results back in one batch. StartUpdate claims a class-wide busy flag, which is
 * mirrored into the provider's update-status row. It checks network, screen and data saver, builds
 * one worker per stored row, and runs a looper on the calling thread until the update ends. Each
 * start message pops the next pending worker; its result, through mCityListener, updates the
 * counters and posts either the next start or the finish. processUpdateEnd converts units, applies
 * the batch, reports, reschedules, clears the flag and quits the looper.
 */
package com.lge.sizechangable.weather.platform.worker;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;
import com.lge.sizechangable.weather.platform.request.RequestThreadType;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.ArrayList;

public class WeatherUpdateWorker {
    private static String sTAG = "UpdateWorker";
    private final int mSTART_SINGLE_UPDATE = 0;
    private final int mFINISH_UPDATE = 1;
    /**
     * Class-wide busy flag shared by every instance; WeatherUpdateWorkerOnlyCurrent reads it
     * through isOnProcessing to refuse a current-only update while a full update runs.
     */
    private static boolean sIsOnProcessing = false;
    private Context mContext = null;
    private WeatherUpdateListener mListener = null;
    /**
     * Workers not yet started. updateSingleCity removes the head before starting it, so
     * cancelSingleUpdate can reach only pending workers, never the running one.
     */
    private static ArrayList<RequestCityWorker> sWorkerList = null;
    /**
     * Handed to every worker built in generateRequestCityWorkers; processUpdateEnd turns each
     * entry into provider operations.
     */
    private ArrayList<WeatherInfoForDB> mWinfoList = new ArrayList<WeatherInfoForDB>();
    private int mCityCounter = 0;
    private int mUpdatedCounter = 0;
    private int mSuccessCounter = 0;
    private int mCanceledCounter = 0;
    /**
     * Keeps the code of the most recent failed city; canceled cities leave it unchanged.
     */
    private int mFailedStatus = 0;
    /**
     * Static, so it survives between updates: it is cleared only after a successful end, and a
     * failed restore makes the next update restore again.
     */
    private static boolean sIsRestoring = false;

    /**
     * Created after Looper.prepare in StartUpdate, so it is bound to the looper of the thread that
     * called StartUpdate.
     */
    private Handler mHandler = null;

    private RequestCityListener mCityListener = new RequestCityListener() {
        @Override
        public void onResult(WeatherInfoForDB winfo, int status) {
            // Counted for every result, successful or not, so processUpdateEnd measures the
            // operation count against all reported cities.
            mUpdatedCounter++;

            if (winfo != null && status == WeatherStatus.OK) {
                // The index follows the order of results: the first reported city gets "0", the
                // third gets "2".
                winfo.mCityIndex = Integer.toString(mUpdatedCounter - 1);
                mSuccessCounter++;
                WLog.dh(sTAG, "city " + winfo.mCityName + "(" + winfo.mLocationID + ") is updated !!");
            } else {
                if (status == WeatherStatus.CANCELED) {
                    mCanceledCounter++;
                } else {
                    // A result that claims OK but carries no data is recorded as
                    // SERVER_UNAVAILABLE.
                    if ((winfo == null) && (status == WeatherStatus.OK)) {
                        mFailedStatus = WeatherStatus.SERVER_UNAVAILABLE;
                    } else {
                        mFailedStatus = status;
                    }
                    WLog.d(sTAG, "city " + mUpdatedCounter + "th is failed to update by code " + mFailedStatus);
                }
            }
            WLog.d(sTAG, "updated " + mUpdatedCounter + " (success:" + mSuccessCounter + " (canceled:" + mCanceledCounter + ") / " + mCityCounter);
            checkNextCity();
        }

        @Override
        public void onGetLocation(int status) {
            invokeOnGetLocationListener(mListener, status);
        }
    };

    public WeatherUpdateWorker(Context ctx) {
        mContext = ctx;
    }

    public void StartUpdate(WeatherUpdateListener listener, boolean isCheckAutoUpdateOff) throws RemoteException {
        // The status row is first written as false; if another update already runs, it is set back
        // to true just below.
        setUpdateStatusAtDB(false);
        // The flag is read and taken under the class lock, so two callers cannot both start.
        boolean isOnProcessing;
        synchronized (WeatherUpdateWorker.class) {
            isOnProcessing = sIsOnProcessing;
            sIsOnProcessing = true;
        }
        if (isOnProcessing) {
            setUpdateStatusAtDB(true);
            WLog.d(sTAG, "do not update. update is already on processing.");
            invokeOnResultListener(listener, WeatherStatus.ALREADY_ON_PROCESS);
            return;
        } else {
            setOnProcessing(true);
        }
        // Each rejection below reports its own WeatherStatus code and clears the busy flag before
        // returning.
        if (!Utils.isNetworkAvailable(mContext)) {
            WLog.d(sTAG, "do not update. network unavailable.");
            invokeOnResultListener(listener, WeatherStatus.NETWORK_UNAVAILABLE);
            setOnProcessing(false);
            return;
        }

        if (isCheckAutoUpdateOff && !isScreenOn(mContext)) {
            WLog.d(sTAG, "do not update. screen off.");
            invokeOnResultListener(listener, WeatherStatus.SCREEN_OFF);
            setOnProcessing(false);
            return;
        }

        if (isCheckAutoUpdateOff && isDataSaverOn(mContext)) {
            WLog.d(sTAG, "do not update. data saver on.");
            invokeOnResultListener(listener, WeatherStatus.DATA_SAVER_ON);
            setOnProcessing(false);
            return;
        }

        try {
            sWorkerList = generateRequestCityWorkers();
            if (sWorkerList.size() == 0) {
                WLog.d(sTAG, "do not update. No city here.");
                invokeOnResultListener(listener, WeatherStatus.NO_RECENT_WEATHER_INFO);
                setOnProcessing(false);
                return;
            }

            // Stored only once the list is known to be non-empty, since the city callbacks and
            // processUpdateEnd report through this field.
            mListener = listener;

            initStatus();
            // Looper.prepare throws a RuntimeException if this thread already has a looper, which
            // the catch below handles; Looper.loop blocks until processUpdateEnd quits it, so
            // StartUpdate returns only after the whole update.
            Looper.prepare();
            mHandler = new MyHandler();
            mHandler.sendEmptyMessage(mSTART_SINGLE_UPDATE);
            Looper.loop();
        } catch (RuntimeException e) {
            // An update that stops on an exception clears the flag, so later updates still run.
            setOnProcessing(false);
            throw e;
        }
    }

    private void invokeOnResultListener(WeatherUpdateListener listener, int resultCode) {
        if (listener != null) {
            listener.onResult(resultCode);
        }
    }

    private void invokeOnGetLocationListener(WeatherUpdateListener listener, int resultCode) {
        if (listener != null) {
            listener.onGetLocation(resultCode);
        }
    }

    private boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager, the screen counts as on and the update goes ahead.
        return pm == null ? true : pm.isInteractive();
    }

    private boolean isDataSaverOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Data saver counts as on only when the active network is metered and background data is
        // restricted for this app.
        return cm.isActiveNetworkMetered() &&
                cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * With isCurrent, the current-location worker is canceled; otherwise a non-current worker
     * whose location ID matches, ignoring case, is canceled. Nothing happens while no update runs.
     */
    public void cancelSingleUpdate(boolean isCurrent, String locationID) {
        if (sIsOnProcessing) {
            // Locked against the looper thread removing the next worker from the list.
            synchronized (WeatherUpdateWorker.class) {
                for (RequestCityWorker worker : sWorkerList) {
                    if (isCurrent && worker.isCurrentCity()) {
                        worker.cancel();
                    } else if (worker.getLocationID().equalsIgnoreCase(locationID)
                            && !isCurrent && !worker.isCurrentCity()) {
                        worker.cancel();
                    }
                }
            }
        }
    }

    private void initStatus() {
        // Fixed from the full list before any worker is removed, for example 4 for three stored
        // cities plus the current location.
        mCityCounter = sWorkerList.size();
        mUpdatedCounter = 0;
        mSuccessCounter = 0;
        mCanceledCounter = 0;
        mFailedStatus = 0;
    }

    private void updateSingleCity() {
        if (!sWorkerList.isEmpty()) {
            WLog.dh(sTAG, "start update " + mUpdatedCounter + "th" + " (" + sWorkerList.get(0).getLocationID() + ") city");
            try {
                RequestCityWorker worker = sWorkerList.get(0);
                synchronized (WeatherUpdateWorker.class) {
                    // Removed under the class lock that cancelSingleUpdate holds while iterating,
                    // so the list never changes mid-iteration.
                    sWorkerList.remove(0);
                }
                worker.startHandlerByOption(false);
            } catch (IndexOutOfBoundsException except) {
                WLog.e(sTAG, "IndexOutOfBoundsException occurs");
            }
        }
    }

    private synchronized void setOnProcessing(boolean value) {
        sIsOnProcessing = value;
        setUpdateStatusAtDB(value);
    }

    public static synchronized boolean isOnProcessing() {
        return sIsOnProcessing;
    }

    /**
     * Builds one worker per provider row, in row order: a row whose currentLocation parses as true
     * gets a worker without coordinates, and every other row passes its ID, coordinates and
     * provider name.
     */
    private ArrayList<RequestCityWorker> generateRequestCityWorkers() {
        ArrayList<RequestCityWorker> worker = new ArrayList<RequestCityWorker>();
        String locationID, lat, lon, cpname = null;
        boolean isNeedRestoring = false;

        ContentResolver cp = mContext.getContentResolver();
        // A null cursor yields an empty list, which StartUpdate reports as NO_RECENT_WEATHER_INFO.
        Cursor cursor = cp.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("currentLocation")))) {
                        worker.add(new RequestCityWorkerForUpdate(mContext, RequestThreadType.ThreadType.REQUEST_TYPE_WHOLE_UPDATE,
                                mWinfoList, mCityListener));
                    } else {
                        locationID = cursor.getString(cursor.getColumnIndex("locationID"));
                        lat = cursor.getString(cursor.getColumnIndex("latitude"));
                        lon = cursor.getString(cursor.getColumnIndex("longitude"));
                        cpname = cursor.getString(cursor.getColumnIndex("CPName"));
                        if (!Utils.getWeatherCPStr(mContext).equalsIgnoreCase(cpname)) {
                            isNeedRestoring = true;
                        }
                        WLog.i(sTAG, "[generateRequestCityWorkers]cpname = " + cpname);
                        // isNeedRestoring is never reset inside the loop, so once one row's
                        // provider name differs, that row and every later row are sent with
                        // "unimportant".
                        if (isNeedRestoring) {
                            WLog.i(sTAG, "Need restoring with Geolocation Information");
                            cpname = "unimportant";
                            sIsRestoring = true;
                        }
                        worker.add(new RequestCityWorkerForUpdate(mContext, RequestThreadType.ThreadType.REQUEST_TYPE_WHOLE_UPDATE,
                                locationID, lat, lon, cpname, mWinfoList, mCityListener));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return worker;
    }

    private void checkNextCity() {
        // Posting through mHandler runs the next step on StartUpdate's looper thread, whichever
        // thread reported the result.
        mHandler.sendEmptyMessage(sWorkerList.size() == 0 ? mFINISH_UPDATE : mSTART_SINGLE_UPDATE);

    }

    /**
     * While restoring, if fewer operations were built than cities updated,
     * the failed status is notified; otherwise success is notified.
    */
    private void processUpdateEnd() {
        // With no successful city nothing is written and only the last failure code is reported;
        // if every city was canceled, that code is still the 0 from initStatus.
        if (mSuccessCounter > 0) {
            ArrayList<ContentProviderOperation> opList = makeOperationList();
            // For example, while restoring with three cities reported but only two operations
            // built, the failure code is reported; the batch below is applied either way.
            if ((sIsRestoring) && opList.size() < (mUpdatedCounter)) {
                WLog.e(sTAG, "Some cities aren't updated from Server. invoke Status error");
                invokeOnResultListener(mListener, mFailedStatus);
            } else {
                invokeOnResultListener(mListener, WeatherStatus.OK);
                sIsRestoring = false;
            }
            try {
                // The listener already has its result, so a failed batch is only printed and the
                // reported status stays as it was.
                mContext.getContentResolver().applyBatch("com.lge.sizechangable.weather.platform.provider", opList);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        } else {
            invokeOnResultListener(mListener, mFailedStatus);
        }

        // Runs whether or not any city succeeded; quitting the looper afterwards lets Looper.loop
        // in StartUpdate return.
        setNextUpdateTime();
        setOnProcessing(false);
        Looper.myLooper().quit();
    }

    /**
     * Each entry is converted to the user's units before its operations are added with the restore
     * flag.
     */
    private ArrayList<ContentProviderOperation> makeOperationList() {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        WeatherPlatformProviderUtils util = new WeatherPlatformProviderUtils(mContext);
        for (WeatherInfoForDB wInfo : mWinfoList) {
            unitCorrection(wInfo);
            util.addOperationToList(opList, wInfo, sIsRestoring, mContext);
        }
        return opList;
    }

    private void unitCorrection(WeatherInfoForDB wInfo) {
        // The data's unit comes from its label: anything other than "C" counts as Fahrenheit, and
        // anything other than "m/s" as miles per hour.
        int tempUnit = "C".equalsIgnoreCase(wInfo.mUnitTemp) ? SettingUtils.TEMP_UNIT_VALUE_C : SettingUtils.TEMP_UNIT_VALUE_F;
        int windUnit = "m/s".equalsIgnoreCase(wInfo.mUnitSpeed) ? SettingUtils.WIND_UNIT_VALUE_MPS : SettingUtils.WIND_UNIT_VALUE_MPH;
        // A conversion runs only when the setting differs from the data's unit, for example data
        // in "C" with the setting on Fahrenheit.
        boolean changeTempUnit = (SettingUtils.getTempUnit(mContext) == tempUnit) ? false : true;
        boolean changeWindUnit = (SettingUtils.getWindUnit(mContext) == windUnit) ? false : true;

        try {
            if (changeTempUnit) {
                changeTempUnit(wInfo, tempUnit);
            }

            if (changeWindUnit) {
                changeWindUnit(wInfo, windUnit);
            }
        } catch (NumberFormatException e) {
            WLog.e(sTAG, "unitCorrection, NumberFormatException occured : " + e);
            e.printStackTrace();
        }
    }

    /**
     * windUnit is the data's current unit, not the target: m/s goes to miles per hour by way of
     * kilometres per hour, anything else goes to m/s.
     */
    private void changeWindUnit(WeatherInfoForDB wInfo, int windUnit) throws NumberFormatException {
        if (windUnit == SettingUtils.WIND_UNIT_VALUE_MPS) {  /* m/s to mi/h */
            wInfo.mUnitSpeed = "mi/h";
            wInfo.mCurrentWindSpeed = Utils.converFromKMeterPerHourToMilePerHour(
                                Utils.converFromMeterPerSecToKMeterPerHour(wInfo.mCurrentWindSpeed));
            for (WeatherInfoForDB.Hour hour : wInfo.Hours) {
                hour.mWindSpeed = Utils.converFromKMeterPerHourToMilePerHour(
                        Utils.converFromMeterPerSecToKMeterPerHour(hour.mWindSpeed));
            }
        } else { /* mi/h to m/s */
            wInfo.mUnitSpeed = "m/s";
            wInfo.mCurrentWindSpeed = Utils.convertFromMilesPerHourToMeterPerSec(wInfo.mCurrentWindSpeed);
            for (WeatherInfoForDB.Hour hour : wInfo.Hours) {
                hour.mWindSpeed = Utils.convertFromMilesPerHourToMeterPerSec(hour.mWindSpeed);
            }
        }
    }

    /**
     * tempUnit is the data's current unit: Celsius goes to Fahrenheit and anything else to
     * Celsius, for current readings, daily highs and lows and hourly temperatures.
     */
    private void changeTempUnit(WeatherInfoForDB wInfo, int tempUnit) throws NumberFormatException {
        if (tempUnit == SettingUtils.TEMP_UNIT_VALUE_C) {  /* C to F */
            wInfo.mUnitTemp = "F";
            wInfo.mCurrentTemp = Utils.convertFromCelsiusToFahrenheit(wInfo.mCurrentTemp);
            wInfo.mCurrentRealTemp = Utils.convertFromCelsiusToFahrenheit(wInfo.mCurrentRealTemp);
            wInfo.mCurrentMaxTemp = Utils.convertFromCelsiusToFahrenheit(wInfo.mCurrentMaxTemp);
            wInfo.mCurrentMinTemp = Utils.convertFromCelsiusToFahrenheit(wInfo.mCurrentMinTemp);
            for (WeatherInfoForDB.Day day : wInfo.Days) {
                day.mMaxTemp = Utils.convertFromCelsiusToFahrenheit(day.mMaxTemp);
                day.mMinTemp = Utils.convertFromCelsiusToFahrenheit(day.mMinTemp);
            }
            for (WeatherInfoForDB.Hour hour : wInfo.Hours) {
                hour.mTemp = Utils.convertFromCelsiusToFahrenheit(hour.mTemp);
            }
        } else {  /* F to C */
            wInfo.mUnitTemp = "C";
            wInfo.mCurrentTemp = Utils.convertFromFahrenheitToCelsius(wInfo.mCurrentTemp);
            wInfo.mCurrentRealTemp = Utils.convertFromFahrenheitToCelsius(wInfo.mCurrentRealTemp);
            wInfo.mCurrentMaxTemp = Utils.convertFromFahrenheitToCelsius(wInfo.mCurrentMaxTemp);
            wInfo.mCurrentMinTemp = Utils.convertFromFahrenheitToCelsius(wInfo.mCurrentMinTemp);
            for (WeatherInfoForDB.Day day : wInfo.Days) {
                day.mMaxTemp = Utils.convertFromFahrenheitToCelsius(day.mMaxTemp);
                day.mMinTemp = Utils.convertFromFahrenheitToCelsius(day.mMinTemp);
            }
            for (WeatherInfoForDB.Hour hour : wInfo.Hours) {
                hour.mTemp = Utils.convertFromFahrenheitToCelsius(hour.mTemp);
            }
        }
    }

    private void setNextUpdateTime() {
        if (SettingUtils.getAutoUpdateState(mContext)) {  // auto update is enabled
            // The interval is in hours. For example, 3 adds 10,800,000 ms, and the long constant
            // keeps the product in long arithmetic.
            UpdateAlarmManager.setAutoUpdate(mContext, (System.currentTimeMillis() +
               SettingUtils.getUpdateInterval(mContext) * UpdateAlarmManager.HOUR_IN_MILLIS));
        } else {
            // With auto update off, only a current-location update is scheduled, and only when
            // other apps use the current information.
            ThirdPartyAppManager thirdPartyManager = new ThirdPartyAppManager(mContext);
            if (thirdPartyManager.isOtherAppsUsingCurrentInfo()) {
                UpdateAlarmManager.setUpdateOnlyCurrent(mContext, false);
            }
        }
    }

    /**
     * Stored as the string "true" or "false"; a corrupt database or illegal state is ignored
     * silently and a full disk only logged, so none of them stops the update.
     */
    private void setUpdateStatusAtDB(boolean isOnProcessing) {
        ContentValues values = new ContentValues();
        values.put("isOnProcessing", Boolean.toString(isOnProcessing));

        ContentResolver cr = mContext.getContentResolver();
        try {
            cr.update(WeatherProvider.UPDATE_STATUS_URI,
                                   values, null, null);
        } catch (SQLiteDatabaseCorruptException e) {
        } catch (IllegalStateException e) {
        } catch (SQLiteFullException e) {
            WLog.e(sTAG, "SQLiteFullException");
        }
    }

    /**
     * Runs on the thread that called StartUpdate; a start message begins one city and the finish
     * message ends the whole update.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mSTART_SINGLE_UPDATE:
                    updateSingleCity();
                    break;
                case mFINISH_UPDATE:
                    processUpdateEnd();
                    break;
                default:
                    break;
            }
        }
    }
}
