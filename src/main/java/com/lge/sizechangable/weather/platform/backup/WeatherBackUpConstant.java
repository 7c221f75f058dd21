/*
 * Holds the fixed names that the backup agent and receiver join into paths: the database file
 * suffixes, the preferences file path, the backup request action and the database base names.
 */
package com.lge.sizechangable.weather.platform.backup;

public class WeatherBackUpConstant {

    public static final String sPACKAGE_PATH = "data/data/com.lge.sizechangable.weather.platform";
    public static final String sWEATHER_DATABASE_NAME = ".db";
    public static final String sWEATHER_DATABASE_NAME_SHM = ".db-shm";
    public static final String sWEATHER_DATABASE_NAME_WAL = ".db-wal";

    /** Under the app's data dir (ApplicationInfo.dataDir), which differs per user. */
    public static final String sPREFERENCE_FILE_PATH =
            "/shared_prefs/com.lge.sizechangable.weather.platform_preferences.xml";

    public static final String sWEATHER_REQUEST_WEATHER_INTENT =
            "com.lge.bnr.intent.action.REQUEST_com.lge.sizechangable.weather.platform";

    /**
     * Each base name is joined to the databases folder and to each of the three suffixes, giving a
     * main, WAL and SHM file per database.
     */
    public static final String[] BACKUP_DB = new String[] {
            "WEATHER_SERVICE", "WEATHER_SETTING"
    };

}
