/*
 * Schedules and cancels the broadcast alarms that drive weather refreshes, and works out how long
 * remains before stored data is due. There are three alarms, one per action: a weathercast alarm
 * five minutes before a given time, a current-location alarm and an all-city auto-update alarm.
 * Every setter first cancels its own action, and the last two also cancel each other, so only one
 * periodic alarm stays armed. Remaining time is the oldest createdTime read from the weather
 * provider, plus an interval, minus now. isUpdateNeed and reNewUpdateAlarmIntent join the two
 * halves by re-arming the alarm while the data is still fresh.
 */
package com.lge.sizechangable.weather.platform.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.lge.sizechangable.weather.export.WeatherProvider;

import java.util.Calendar;

public class UpdateAlarmManager {
    private static final String sTAG = "Alarm";
    public static final String ACTION_SET_ALARM = "com.lge.sizechangable.weather.action.setweathercast";
    public static final String ACTION_UPDATE_BY_ALARM = "com.lge.sizechangable.weather.action.ALARM_UPDATE";
    public static final String ACTION_UPDATE_ONLY_CURRENT = "com.lge.sizechangable.weather.action.update.currentonly";
    public static final String ACTION_UPDATE_BY_FORCE_CURRNET_UPDATE = "com.lge.sizechangable.weather.action.force.update.currentonly";
    public static final String ACTION_UPDATE_BY_AUTOUPDATE = "com.lge.sizechangable.weather.action.autoupdate";
    public static final String ACTION_UPDATE_BY_SMART_NOTICE = "com.lge.concierge";
    public static final String FLAG_KEY_UPDATE_FROM = "UPDATE_KEY_FROM_WHERE";
    public static final String FLAG_KEY_UPDATE_BY_USER = "UPDATE_KEY_BY_USER";
    public static final String FLAG_KEY_UPDATE_BY_ALARMCAST = "UPDATE_KEY_BY_ALARMCAST";
    public static final String KEY_SET_WEATHER_CAST = "setWeatherCast";
    public static final String KEY_ALARM_TIME = "alarmTime";
    /**
     * Weathercast alarms fire this far ahead of the requested time: 300000 ms is five minutes.
     */
    public static final long UPDATE_TIME_MILLIS_BEFORE_ALARM = 300000L;
    public static final long INVALID_ALARM_TIME = -1L;
    public static final long SEC_IN_MILLIS = 1000;
    public static final long MIN_IN_MILLIS = 60000;
    public static final long HOUR_IN_MILLIS = 3600000;
    /**
     * Option values for getRemainedUpdateTime and createWhereStatement: 1 queries every city row,
     * 0 only the current-location row.
     */
    public static final int sFLAG_ALL_CITY = 1;
    public static final int sFLAG_CURRENT_CITY = 0;

    public static void setUpdateByWeatherCast(Context context, long weatherCastAlarmTimeInMillis) {
        // totalUpdate
        cancelAlarm(context, UpdateAlarmManager.ACTION_UPDATE_BY_ALARM);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_UPDATE_BY_ALARM);
        intent.setPackage("com.lge.sizechangable.weather.platform");
        intent.putExtra(FLAG_KEY_UPDATE_BY_USER, false);
        intent.putExtra(FLAG_KEY_UPDATE_BY_ALARMCAST, true);
        intent.putExtra(FLAG_KEY_UPDATE_FROM, "WeatherCast");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Example: a weathercast time of 07:00 gives an alarm at 06:55. The alarm uses set() with
        // RTC_WAKEUP, so it wakes the device, unlike the RTC alarm used for current-location
        // updates.
        long alarmTime = weatherCastAlarmTimeInMillis - UPDATE_TIME_MILLIS_BEFORE_ALARM;

        WLog.d(sTAG, "set weathercast-update time : " + makeTimeString(alarmTime));

        mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
    }

    public static void setUpdateOnlyCurrent(Context context, boolean useRemainedTime) {
        // Only-current and auto-update alarms are mutually exclusive, so both are cleared before
        // this one is armed; setAutoUpdate does the same in reverse.
        cancelAlarm(context, UpdateAlarmManager.ACTION_UPDATE_ONLY_CURRENT);
        cancelAlarm(context, UpdateAlarmManager.ACTION_UPDATE_BY_AUTOUPDATE);

        long alarmTime = System.currentTimeMillis();

        // The trigger is now plus an offset in milliseconds. The offset can be negative when data
        // is overdue, which puts the alarm in the past so AlarmManager delivers it at once.
        long setLong = calculateTriggerTimeForOnlyCurrent(context, useRemainedTime);
        alarmTime += setLong;

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_UPDATE_ONLY_CURRENT);
        intent.setPackage("com.lge.sizechangable.weather.platform");
        intent.putExtra(FLAG_KEY_UPDATE_BY_USER, false);
        intent.putExtra(FLAG_KEY_UPDATE_FROM, "AutoUpdate");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            WLog.d(sTAG, "set auto-update only current time : " + makeTimeString(alarmTime));

            // RTC does not wake the device; the alarm is delivered when the device is next awake.
            mgr.setExact(AlarmManager.RTC, alarmTime, sender);
    }

    /**
     * Calculate next update interval for current location. Parameter is where to check remained time.
     */
    private static long calculateTriggerTimeForOnlyCurrent(Context context, boolean useRemainedTime){
        // The current location uses this fixed three-hour cycle and does not read the user's
        // interval setting.
        long defualtIntevalForCurrentLocation = 3 * HOUR_IN_MILLIS;     // Hard coded default time
        long setLong = 0;
        if(useRemainedTime) {
            setLong = getRemainedUpdateTime(context, defualtIntevalForCurrentLocation, sFLAG_CURRENT_CITY);
        }
        // Zero also covers useRemainedTime being false. A remainder of exactly 0 falls back to the
        // full three hours, while a negative remainder is returned unchanged.
        if(setLong == 0){
            setLong = defualtIntevalForCurrentLocation;
        }

        return setLong;
    }

    public static void setAutoUpdate(Context context, long alarmTime) {
        cancelAlarm(context, UpdateAlarmManager.ACTION_UPDATE_BY_AUTOUPDATE);
        cancelAlarm(context, UpdateAlarmManager.ACTION_UPDATE_ONLY_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_UPDATE_BY_AUTOUPDATE);
        intent.setPackage("com.lge.sizechangable.weather.platform");
        intent.putExtra(FLAG_KEY_UPDATE_BY_USER, false);
        intent.putExtra(FLAG_KEY_UPDATE_FROM, "AutoUpdate");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        WLog.d(sTAG, "set auto-update time with RTC_WAKEUP : " + makeTimeString(alarmTime));

        // The alarm is exact and waking, so all-city refreshes run on time even while the device
        // sleeps.
        mgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, sender);
    }

    public static void cancelAlarm(Context context, String action) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(action);
        alarmIntent.setPackage("com.lge.sizechangable.weather.platform");

        /*
         * The PendingIntent used to cancel an alarm must be created with the same
         * parameters (request code, intent and flags) as the one used to set it.
         */
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // AlarmManager matches by Intent equality, which ignores extras, so this cancels any alarm
        // set with the same action and package whatever extras it carried.
        mgr.cancel(alarmPendingIntent);

        WLog.d(sTAG, "Update is Canceled by " + action);
    }

    /**
     * Calculate just remained update time
     * this is static method 
     * include default option behavior
     * for only current, the interval time is a hard coded value, 3 hours
     * otherwise, interval time is same as setting value in pref
     *
     * @param context
     * @param updatedTimeOption the option of updated cities. 0 means only current. 1 means all citys.
     * @return relative time from past to update
     */
    public static long getRemainedUpdateTime(Context context, int updatedTimeOption) {
        long returnRemainedTime = 0;

        // Example: an interval setting of 6 gives an all-city default of 6 * 3600000 = 21600000
        // ms; the current city always uses 10800000 ms.
        switch(updatedTimeOption){
            case sFLAG_CURRENT_CITY: {
                long defaultTime = 3 * HOUR_IN_MILLIS;     // Hard coded default time
                returnRemainedTime = getRemainedUpdateTime(context, defaultTime, updatedTimeOption);
                break;
            }

            case sFLAG_ALL_CITY: // Fall throw
            default: {
                long defaultTime = SettingUtils.getUpdateInterval(context) * HOUR_IN_MILLIS;
                returnRemainedTime = getRemainedUpdateTime(context, defaultTime, updatedTimeOption);
                break;
            }

        }

        return returnRemainedTime;
    }

    /**
     * Remained update time for all cities with the given interval time
     *
     * @param context
     * @return relative time from past to update
     */
    public static long getRemainedUpdateTime(Context context, long interval){
        // interval is in milliseconds here, unlike the hour values passed to
        // reNewUpdateAlarmIntent.
        return getRemainedUpdateTime(context, interval, sFLAG_ALL_CITY);
    }


    public static long getRemainedUpdateTime(Context context, long interval, int option) {
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMillis = calendar.getTimeInMillis();
        long updateTimeInMillis = getLastUpdatedTime(context, option);
        // Example: last update 10:00, interval 3 h and now 12:30 give 1800000 ms, logged as
        // 0:30:0. When no row can be read the last update time is 0, so the result is far negative
        // and the data counts as overdue.
        long remainedTime = (updateTimeInMillis + interval) - currentTimeInMillis;

        WLog.d(sTAG, "CurrentTime = " + makeTimeString(System.currentTimeMillis()));
        WLog.d(sTAG, "lastUpdatedTime = " + makeTimeString(updateTimeInMillis));

        // Integer division truncates toward zero, so a negative remainder such as -90 minutes logs
        // as -1:-30:0.
        long hour = remainedTime / HOUR_IN_MILLIS;
        long min = (remainedTime - (HOUR_IN_MILLIS * hour)) / MIN_IN_MILLIS;
        long sec = (remainedTime - (HOUR_IN_MILLIS * hour) - (MIN_IN_MILLIS * min)) / SEC_IN_MILLIS;
        WLog.d(sTAG, "RemainedTime = " + hour + ":" + min + ":" + sec);

        return remainedTime;

    }

    /**
     * Return the oldest created time among the queried cities
     *
     * @param context
     * @param option
     * @return last updated time
     */
    private static long getLastUpdatedTime(Context context, int option) {
        // 0 is both the start of the search and the result when nothing can be read.
        long lastUpdatedTime = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Rows are sorted by createdTime, but the loop takes the minimum itself, so the result
            // does not depend on that order. createdTime is read as text and parsed to a long.
            cursor = cr.query(WeatherProvider.WEATHER_PLATFORM_URI,
                    new String[]{"createdTime", "cityName", "cityIndex"}, createWhereStatement(option), null,
                    "createdTime");

            if (cursor == null) {
                WLog.i(sTAG, "cursor is null. cannot get lastUpdatedTime.");
                return lastUpdatedTime;
            }
            if (cursor.getCount() == 0) {
                WLog.i(sTAG, "cursor is empty. cannot get lastUpdatedTime.");
                return lastUpdatedTime;
            }

            long updatedTimeTemp;
            if (cursor.moveToFirst()) {
                do {
                    updatedTimeTemp = Long.parseLong(cursor.getString(cursor.getColumnIndex("createdTime")));
                    // Keeping the oldest time means that, for all cities, the stalest entry
                    // decides when the next update is due.
                    if (lastUpdatedTime == 0 || (lastUpdatedTime > updatedTimeTemp)) {
                        lastUpdatedTime = updatedTimeTemp;
                        WLog.d(sTAG,
                                cursor.getString(cursor.getColumnIndex("cityIndex")) + ". " + cursor.getString(cursor
                                        .getColumnIndex("cityName")) + "'s lastUpdatedTime = " + makeTimeString(lastUpdatedTime));
                    }
                } while (cursor.moveToNext());
            }
        } catch (NumberFormatException nfe) {
            // A malformed value ends the scan. The method then returns the minimum found among the
            // earlier rows, or 0 if there were none.
            nfe.printStackTrace();

            WLog.e(sTAG, "NumberFormatException!! updated time is not well-formed!" +
                    cursor.getString(cursor.getColumnIndex("createdTime")));
        } catch (SQLiteException se) {
            se.printStackTrace();

            WLog.e(sTAG, "SQLiteException occured");
        } catch (Exception e) {
            e.printStackTrace();

            WLog.e(sTAG, "Exception occuers During get lastUpdatedTime");
        } finally {
            // This also runs on the early returns, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastUpdatedTime;
    }

    private static String createWhereStatement(int option) {
        String where;

        switch (option) {
            case sFLAG_CURRENT_CITY: {
                where = " currentLocation = 'true' ";
                break;
            }

            case sFLAG_ALL_CITY: // Fall throw, 
            // A null selection means no filter, so every city row is queried.
            default: {
                where = null;
                break;
            }
        }

        return where;
    }

    /**
     * Before updating, check it whether need or not
     *
     * @param context
     * @param option
     * @return boolean
     */

    public static boolean isUpdateNeed(Context context, int option) {
        long remainedUpdateTime = getRemainedUpdateTime(context, option);
        // While the data is still fresh, the next alarm is re-armed from the remaining time using
        // the user's interval setting, and no update is needed now. When the data is overdue
        // nothing is scheduled here.
        if (remainedUpdateTime >= 0) {
            reNewUpdateAlarmIntent(context, true, SettingUtils.getUpdateInterval(context));
            return false;
        } else {
            return true;
        }
    }

    private static String makeTimeString(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // Calendar months are 0-based, hence + 1. Fields are not zero padded, so March 5 at
        // 07:04:09 prints as 3/5 7:4:9.
        return (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + " " +
                calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":"
                + calendar.get(Calendar.SECOND);
    }

    /**
     * Set update alarm next update
     *
     * @param context context
     * @param useSaveTime
     * @param interval update intervel from setting. If it is 0, that means update only current location.
     */
    public static void reNewUpdateAlarmIntent(Context context, boolean useSaveTime, int interval) {
        WLog.d(sTAG, "setNextUpdate alarm");
        // An interval of 0 means only the current location is refreshed. That alarm is armed only
        // when another app uses current-location data; otherwise no alarm is set or cancelled
        // here.
        if (interval == 0) {
            if (new ThirdPartyAppManager(context).isOtherAppsUsingCurrentInfo()) {
                setUpdateOnlyCurrent(context, useSaveTime);
            }
        } else {
            // interval is in hours and is converted to milliseconds inside calculateTriggerTime.
            long alarmTime = calculateTriggerTime(context, interval, useSaveTime);
            setAutoUpdate(context, alarmTime);
        }
    }

    /**
     * Calculate next update interval for all locations.
     */
    private static long calculateTriggerTime(Context context, long interval, boolean useRemainedTime){
        long alarmTime = System.currentTimeMillis();
        if(useRemainedTime) {
            // With saved time the alarm follows the oldest stored update: last update 10:00,
            // interval 3 and now 12:30 give now + 30 min = 13:00.
            alarmTime += getRemainedUpdateTime(context, interval * HOUR_IN_MILLIS);
        } else {
            alarmTime += interval * HOUR_IN_MILLIS;
        }
        return alarmTime;
    }

}
