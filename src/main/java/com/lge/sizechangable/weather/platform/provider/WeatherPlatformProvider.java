/*
 * Serves one SQLite table of weather data through the Android ContentProvider interface. The inner
 * open helper builds the wide table schema for a new database file, adds missing columns when an
 * older file is opened, and closes and reopens the file when a static reload flag is set. Each
 * public data method first fetches the writable database again, which gives a pending reload its
 * chance to run, and then acts on the WeatherPlatform table whatever the Uri path is. After a
 * write, observers are notified and a last-changed time is written to the settings Uri. During
 * applyBatch all operations share one transaction and their notifications collapse into a single
 * one, sent after the transaction ends.
 */
package com.lge.sizechangable.weather.platform.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.ArrayList;

/**
 * Content provider for the weather platform data table.
 */
public class WeatherPlatformProvider extends ContentProvider {

    /**
     * Tag passed to WLog in every log call in this provider.
     */
    private static final String sTAG = "Provider";

    /**
     * Schema version markers in ascending order; onUpgrade compares the stored version with each
     * marker to pick which ALTER TABLE blocks to run, so their values must keep increasing in
     * declaration order.
     */
    private static final int DATABASE_VERSION_WITH_PRESSURE = 11;

    private static final int DATABASE_VERSION_WITH_PM2_5 = 12;

    private static final int DATABASE_VERSION_WITH_JUDY = 13;

    private static final int DATABASE_VERSION_WITH_STORM = 14;

    private static final int DATABASE_VERSION_WITH_GEO_LOCATION_UPDATE = 15;

    private static final int DATABASE_VERSION_WITH_MH2 = 16;

    /**
     * Version handed to the helper: a new file gets onCreate, and any stored version below 16 gets
     * onUpgrade with that stored version.
     */
    private static final int DATABASE_VERSION = DATABASE_VERSION_WITH_MH2;

    private static final String DATABASE_NAME = "WEATHER_SERVICE.db";

    /**
     * True only while applyBatch is running; delayedNotifyChange reads it to queue instead of
     * notifying. It is instance-wide, so a write from any thread during a batch is queued too.
     */
    private volatile boolean mIsApplyBatch = false;

    /**
     * Pending notifications, guarded by synchronizing on the list itself. Only
     * WEATHER_PLATFORM_URI is ever added, and only if absent, so it holds zero or one entries.
     */
    private ArrayList<Uri> mDelayedNotificationsUris = new ArrayList<Uri>();

    /**
     * Static, so it is shared by every instance in the process; set through setRequestReload and
     * consumed by the next getWritableDatabase or getReadableDatabase call on the helper.
     */
    private static boolean sNeedReload = false;

    /**
     * Refreshed from the helper at the start of every operation, so after a reload it points at
     * the reopened database.
     */
    private SQLiteDatabase mDatabase = null;

    private WeatherPlatformDBHelper mWeatherPlatformDBHelper;


    /**
     * Open helper for the database file; creates and migrates the single table and adds the reload
     * check to both database getters.
     */
    private class WeatherPlatformDBHelper extends SQLiteOpenHelper {

        public WeatherPlatformDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is TEXT except the autoincrement _id. The table ends up with 817
            // columns: 50 appended here, 5 special report, 48 life index, 90 day and 624 hour
            // columns.
            StringBuilder weatherPlatformTable = new StringBuilder();

            weatherPlatformTable.append("CREATE TABLE ")
                    .append("WeatherPlatform").append(" (")
                    .append("_id integer primary key autoincrement, ")
                    .append("cityIndex TEXT, ")
                    .append("currentLocation TEXT, ")
                    .append("isUpdatedbyGeoLocation TEXT, ")
                    .append("CPName TEXT, ")
                    .append("createdTime TEXT, ")
                    .append("observationTime TEXT, ")
                    .append("language TEXT, ")
                    .append("unitTemp TEXT, ")
                    .append("unitSpeed TEXT, ")
                    .append("locationID TEXT, ")
                    .append("cityName TEXT, ")
                    .append("district TEXT, ")
                    .append("adminArea TEXT, ")
                    .append("country TEXT, ")
                    .append("latitude TEXT, ")
                    .append("longitude TEXT, ")
                    .append("GMTOffset TEXT, ")
                    .append("GMTOffset_raw TEXT, ")
                    .append("locale TEXT, ")
                    .append("isDaylightSaving TEXT, ")
                    .append("dayNight TEXT, ")
                    .append("weatherText TEXT, ")
                    .append("iconNumberFromCP TEXT, ")
                    .append("iconNumberFromService TEXT, ")
                    .append("currentTemp TEXT, ")
                    .append("currentRealTemp TEXT, ")
                    .append("currentMaxTemp TEXT, ")
                    .append("currentMinTemp TEXT, ")
                    .append("currentWindSpeed TEXT, ")
                    .append("currentWindDirection TEXT, ")
                    .append("currentHumidity TEXT, ")
                    .append("currentRainFall TEXT, ")
                    .append("currentSnowFall TEXT, ")
                    .append("currentPressure TEXT, ")
                    .append("sunRise TEXT, ")
                    .append("sunSet TEXT, ")
                    .append("pm10 TEXT, ")
                    .append("pm2_5 TEXT, ")
                    .append("o3 TEXT, ")
                    .append("co TEXT, ")
                    .append("so2 TEXT, ")
                    .append("no2 TEXT, ")
                    .append("currentDayIcon TEXT, ")
                    .append("currentNightIcon TEXT, ")
                    .append("currentDayWeatherText TEXT, ")
                    .append("currentNightWeatherText TEXT, ")
                    .append("currentWeatherWebLinkURL TEXT, ")
                    .append("currentWebLinkURL TEXT, ")
                    .append("extendedWebLinkURL TEXT, ");

            // Every attach helper ends its columns with ", " except attachHour, so attachHour must
            // stay last, just before the closing parenthesis.
            attachSpecialReport(weatherPlatformTable);

            attachLifeIndices(weatherPlatformTable);

            attachDay(weatherPlatformTable);

            attachHour(weatherPlatformTable);

            weatherPlatformTable.append(")");

            // Runs only for a new database file; this schema already holds every column that
            // onUpgrade adds, so a fresh install never goes through onUpgrade.
            db.execSQL(weatherPlatformTable.toString());
        }

        /**
         * Five special report columns; older databases get them in the version 13 upgrade block.
         */
        private void attachSpecialReport(StringBuilder weatherPlatformTable) {
            weatherPlatformTable
                    .append("specialReport_count TEXT, ")
                    .append("specialReport_title TEXT, ")
                    .append("specialReport_summary TEXT, ")
                    .append("specialReport_mobileLink TEXT, ")
                    .append("specialReport_endTime TEXT, ");
        }

        /**
         * Forty-eight life index columns. Most indices have value, Name, Text and Link columns;
         * several have no Link column. The Link columns reach older databases only through the
         * version 16 upgrade block.
         */
        private void attachLifeIndices(StringBuilder weatherPlatformTable) {
            weatherPlatformTable
                    .append("currentUV TEXT, ")
                    .append("currentUVName TEXT, ")
                    .append("currentUVText TEXT, ")
                    .append("currentUVLink TEXT, ")
                    .append("currentJogging TEXT, ")
                    .append("currentJoggingName TEXT, ")
                    .append("currentJoggingText TEXT, ")
                    .append("currentJoggingLink TEXT, ")
                    .append("currentOutdoorActivity TEXT, ")
                    .append("currentOutdoorActivityName TEXT, ")
                    .append("currentOutdoorActivityText TEXT, ")
                    .append("currentOutdoorActivityLink TEXT, ")
                    .append("currentMosquitoActivity TEXT, ")
                    .append("currentMosquitoActivityName TEXT, ")
                    .append("currentMosquitoActivityText TEXT, ")
                    .append("currentMosquitoActivityLink TEXT, ")
                    .append("currentStargazing TEXT, ")
                    .append("currentStargazingName TEXT, ")
                    .append("currentStargazingText TEXT, ")
                    .append("currentStargazingLink TEXT, ")
                    .append("currentDogWalkingComfort TEXT, ")
                    .append("currentDogWalkingComfortName TEXT, ")
                    .append("currentDogWalkingComfortText TEXT, ")
                    .append("currentDogWalkingComfortLink TEXT, ")
                    .append("currentCommonCold TEXT, ")
                    .append("currentCommonColdName TEXT, ")
                    .append("currentCommonColdText TEXT, ")
                    .append("currentCommonColdLink TEXT, ")
                    .append("currentDiscomfort TEXT, ")
                    .append("currentDiscomfortName TEXT, ")
                    .append("currentDiscomfortText TEXT, ")
                    .append("currentFoodPoisoning TEXT, ")
                    .append("currentFoodPoisoningName TEXT, ")
                    .append("currentFoodPoisoningText TEXT, ")
                    .append("currentRiskOfFrozenPipeBurst TEXT, ")
                    .append("currentRiskOfFrozenPipeBurstName TEXT, ")
                    .append("currentRiskOfFrozenPipeBurstText TEXT, ")
                    .append("currentPinePollen TEXT, ")
                    .append("currentPinePollenName TEXT, ")
                    .append("currentPinePollenText TEXT, ")
                    .append("currentTreePollen TEXT, ")
                    .append("currentTreePollenName TEXT, ")
                    .append("currentTreePollenText TEXT, ")
                    .append("currentWeedPollen TEXT, ")
                    .append("currentWeedPollenName TEXT, ")
                    .append("currentWeedPollenText TEXT, ")
                    .append("kmaLink TEXT, ")
                    .append("mobileLink TEXT, ");
        }

        /**
         * Appends 13 columns for each of hours 1 to 48, 624 in all, named "hour" plus the number
         * plus a suffix, for example hour7_temp.
         */
        private void attachHour(StringBuilder weatherPlatformTable) {
            for (int index = 1; index <= 48; index++) {
                String strIndex = Integer.toString(index);
                weatherPlatformTable
                        .append("hour" + strIndex + "_date TEXT, ")
                        .append("hour" + strIndex + "_time TEXT, ")
                        .append("hour" + strIndex + "_icon TEXT, ")
                        .append("hour" + strIndex + "_iconFromCP TEXT, ")
                        .append("hour" + strIndex + "_rainProb TEXT, ")
                        .append("hour" + strIndex + "_rainfall TEXT, ")
                        .append("hour" + strIndex + "_snowfall TEXT, ")
                        .append("hour" + strIndex + "_temp TEXT, ")
                        .append("hour" + strIndex + "_windDirection TEXT, ")
                        .append("hour" + strIndex + "_windSpeed TEXT, ")
                        .append("hour" + strIndex + "_humidity TEXT, ")
                        .append("hour" + strIndex + "_weatherText TEXT, ")
                        .append("hour" + strIndex + "_observationtime TEXT");
                // Skips the separator after the final hour. Index 47 ends with
                // "hour47_observationtime TEXT, ", index 48 ends with "hour48_observationtime
                // TEXT", and onCreate then appends ")" to close a valid column list.
                if (index != 48) {
                    weatherPlatformTable.append(", ");
                }
            }
        }

        /**
         * Appends 15 columns for each of days 1 to 6, 90 in all. Each column ends with ", "
         * because attachHour still follows.
         */
        private void attachDay(StringBuilder weatherPlatformTable) {
            for (int index = 1; index <= 6; index++) {
                String strIndex = Integer.toString(index);
                weatherPlatformTable
                        .append("day" + strIndex + "_date TEXT, ")

                        .append("day" + strIndex + "_weatherText TEXT, ")

                        .append("day" + strIndex + "_icon TEXT, ")
                        .append("day" + strIndex + "_nightIcon TEXT, ")

                        .append("day" + strIndex + "_iconFromCP TEXT, ")
                        .append("day" + strIndex + "_nightWeatherText TEXT, ")

                        .append("day" + strIndex + "_maxTemp TEXT, ")
                        .append("day" + strIndex + "_minTemp TEXT, ")

                        .append("day" + strIndex + "_sunRise TEXT, ")
                        .append("day" + strIndex + "_sunSet TEXT, ")

                        .append("day" + strIndex + "_url TEXT, ")
                        .append("day" + strIndex + "_dayRainProb TEXT, ")
                        .append("day" + strIndex + "_dayRainFall TEXT, ")
                        .append("day" + strIndex + "_nightRainProb TEXT, ")
                        .append("day" + strIndex + "_nightRainFall TEXT, ");
            }
        }

        /**
         * If a reload was requested, the flag is cleared before close() so that only one caller
         * closes the database. super.getWritableDatabase then opens the file fresh, for example
         * after setRequestReload(true) the next query gets a newly opened database.
         */
        @Override
        public SQLiteDatabase getWritableDatabase() {
            if (isNeedReload()) {
                setRequestReload(false);
                close();
            }
            return super.getWritableDatabase();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Mirrors getWritableDatabase so that either access path honours a pending reload;
            // whichever runs first consumes the flag.
            if (isNeedReload()) {
                setRequestReload(false);
                close();
            }
            return super.getReadableDatabase();
        }

        /**
         * The checks are independent ifs, not else-ifs, so an old database passes through every
         * later step in order. For example, stored version 13 runs the 14, 15 and 16 blocks,
         * adding 25, 1 and 9 columns. Existing rows get NULL in each new column. ALTER TABLE ADD
         * fails if the column already exists, so each column must appear in exactly one block and
         * also in the onCreate schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < DATABASE_VERSION_WITH_PRESSURE) {
                WLog.d(sTAG, "onUpgrade : alter table");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentPressure TEXT");
            }
            if (oldVersion < DATABASE_VERSION_WITH_PM2_5) {
                WLog.d(sTAG, "onUpgrade : alter table");
                db.execSQL("ALTER TABLE WeatherPlatform ADD pm2_5 TEXT");
            }
            // Version 13 adds the air quality, special report and life index value, Name and Text
            // columns, plus mobileLink.
            if (oldVersion < DATABASE_VERSION_WITH_JUDY) {
                WLog.d(sTAG, "onUpgrade : alter table");

                db.execSQL("ALTER TABLE WeatherPlatform ADD o3 TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD co TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD so2 TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD no2 TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD specialReport_count TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD specialReport_title TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD specialReport_summary TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD specialReport_mobileLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD specialReport_endTime TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD currentUV TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentUVName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentUVText TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD currentJogging TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentJoggingName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentJoggingText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentOutdoorActivity TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentOutdoorActivityName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentOutdoorActivityText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentMosquitoActivity TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentMosquitoActivityName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentMosquitoActivityText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentStargazing TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentStargazingName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentStargazingText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDogWalkingComfort TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDogWalkingComfortName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDogWalkingComfortText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentCommonCold TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentCommonColdName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentCommonColdText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDiscomfort TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDiscomfortName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDiscomfortText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentFoodPoisoning TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentFoodPoisoningName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentFoodPoisoningText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentRiskOfFrozenPipeBurst TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentRiskOfFrozenPipeBurstName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentRiskOfFrozenPipeBurstText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentPinePollen TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentPinePollenName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentPinePollenText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentTreePollen TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentTreePollenName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentTreePollenText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentWeedPollen TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentWeedPollenName TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentWeedPollenText TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD mobileLink TEXT");

            }
            // Version 14 adds extendedWebLinkURL and the last four day columns for each of days 1
            // to 6, the same columns that attachDay ends with.
            if (oldVersion < DATABASE_VERSION_WITH_STORM) {
                WLog.d(sTAG, "onUpgrade : alter table");

                db.execSQL("ALTER TABLE WeatherPlatform ADD extendedWebLinkURL TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD day1_dayRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day1_dayRainFall TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day1_nightRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day1_nightRainFall TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD day2_dayRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day2_dayRainFall TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day2_nightRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day2_nightRainFall TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD day3_dayRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day3_dayRainFall TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day3_nightRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day3_nightRainFall TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD day4_dayRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day4_dayRainFall TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day4_nightRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day4_nightRainFall TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD day5_dayRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day5_dayRainFall TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day5_nightRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day5_nightRainFall TEXT");

                db.execSQL("ALTER TABLE WeatherPlatform ADD day6_dayRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day6_dayRainFall TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day6_nightRainProb TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD day6_nightRainFall TEXT");
            }
            if (oldVersion < DATABASE_VERSION_WITH_GEO_LOCATION_UPDATE) {
                WLog.d(sTAG, "onUpgrade : alter table");
                db.execSQL("ALTER TABLE WeatherPlatform ADD isUpdatedbyGeoLocation TEXT");
            }
            // Version 16 adds currentWeatherWebLinkURL, kmaLink and the life index Link columns.
            if (oldVersion < DATABASE_VERSION_WITH_MH2) {
                WLog.d(sTAG, "onUpgrade : alter table");

                db.execSQL("ALTER TABLE WeatherPlatform ADD currentWeatherWebLinkURL TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD kmaLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentUVLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentJoggingLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentOutdoorActivityLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentMosquitoActivityLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentStargazingLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentDogWalkingComfortLink TEXT");
                db.execSQL("ALTER TABLE WeatherPlatform ADD currentCommonColdLink TEXT");
            }
        }
    }

    @Override
    public boolean onCreate() {
        mWeatherPlatformDBHelper = new WeatherPlatformDBHelper(getContext(), DATABASE_NAME, null,
                DATABASE_VERSION);
        mDatabase = mWeatherPlatformDBHelper.getWritableDatabase();
        if (mDatabase == null) {
            throw new NullPointerException("mDatabase == null!");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Ignores the Uri and queries the one table; grouping and having are always null. The
        // cursor is returned straight from SQLiteDatabase.query.
        mDatabase = mWeatherPlatformDBHelper.getWritableDatabase();
        return mDatabase
                .query("WeatherPlatform", projection, selection, selectionArgs,
                        null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every Uri, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. That value is
        // appended as it is, both to the Uri that is notified and to the Uri that is returned.
        mDatabase = mWeatherPlatformDBHelper.getWritableDatabase();
        long id = mDatabase.insert("WeatherPlatform", null, values);
        delayedNotifyChange(ContentUris.withAppendedId(WeatherProvider.WEATHER_PLATFORM_URI, id));
        return ContentUris.withAppendedId(WeatherProvider.WEATHER_PLATFORM_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mDatabase = mWeatherPlatformDBHelper.getWritableDatabase();
        // The notification is sent for the caller's Uri even when the update changed no rows.
        int status = mDatabase
                .update("WeatherPlatform", values, selection, selectionArgs);
        delayedNotifyChange(uri);
        return status;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mDatabase = mWeatherPlatformDBHelper.getWritableDatabase();
        int result = mDatabase
                .delete("WeatherPlatform", selection, selectionArgs);
        // Notifies only when at least one row was removed, so a delete that matched nothing raises
        // no change event.
        if (result != 0) {
            delayedNotifyChange(uri);
        }
        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // ContentProvider.applyBatch runs each operation through this provider's insert, update
        // and delete. Those calls therefore share mDatabase's open transaction, and their
        // notifications land in the queue.
        final ContentProviderResult[] result;

        // Fetched here, so a pending reload happens before the transaction and not inside it.
        mDatabase = mWeatherPlatformDBHelper.getWritableDatabase();
        mDatabase.beginTransaction();
        // Set after the transaction begins, so each queued write happens inside it.
        mIsApplyBatch = true;
        try {
            result = super.applyBatch(operations);
            mDatabase.setTransactionSuccessful();
        } catch (OperationApplicationException ex) {
            // Rethrown unchanged. setTransactionSuccessful is skipped on this path and on any
            // runtime exception, so endTransaction rolls back every operation in the batch.
            throw ex;
        } finally {
            // Cleared before the transaction ends, so writes after this point notify immediately
            // again.
            mIsApplyBatch = false;
            mDatabase.endTransaction();
            // Send the notifications collected while the batch was running
            synchronized (mDelayedNotificationsUris) {
                // Runs in the finally block, so the queued notification is sent even when the
                // batch failed and was rolled back.
                for (Uri uri : mDelayedNotificationsUris) {
                    WLog.dh(sTAG, "Notify Uri : " + uri);
                    // The last-changed time is written before observers are told of each queued
                    // Uri.
                    setLastChangedTime();

                    getContext().getContentResolver().notifyChange(uri, null);
                }
                mDelayedNotificationsUris.clear();
            }
        }

        return result;
    }

    /**
     * Outside a batch, notifies the caller's exact Uri right away: the id-appended Uri for insert,
     * and the incoming Uri for update and delete. Inside a batch, it queues the table Uri instead.
     */
    private void delayedNotifyChange(Uri uri) {
        if (mIsApplyBatch) {
            synchronized (mDelayedNotificationsUris) {
                // The Uri passed in is ignored during a batch. For example, a batch of ten inserts
                // produces one notification for WEATHER_PLATFORM_URI rather than ten id-specific
                // ones.
                if (!mDelayedNotificationsUris
                        .contains(WeatherProvider.WEATHER_PLATFORM_URI)) {
                    mDelayedNotificationsUris.add(WeatherProvider.WEATHER_PLATFORM_URI);
                }
            }
        } else {
            WLog.dh(sTAG, "Notify Uri : " + uri);
            setLastChangedTime();
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Writes the current time in milliseconds under lastChangedTime through ContentResolver.update
     * on SETTING_URI, with no selection, and logs the number of rows reported.
     */
    private void setLastChangedTime() {
        ContentResolver cr = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("lastChangedTime", Long.valueOf(System.currentTimeMillis()));

        int result = cr.update(WeatherProvider.SETTING_URI, values, null, null);

        WLog.d(sTAG, "set last changed time result : " + result);
    }

    /**
     * Takes effect on the next database fetch, which each data method and applyBatch perform
     * before touching the table.
     */
    public static void setRequestReload(boolean isNeededReload) {
        sNeedReload = isNeededReload;
    }

    /**
     * Reports the shared flag that the helper's getters check and clear.
     */
    public static boolean isNeedReload() {
        return sNeedReload;
    }
}
