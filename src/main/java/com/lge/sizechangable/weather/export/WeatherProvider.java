package com.lge.sizechangable.weather.export;

import android.net.Uri;

public class WeatherProvider {
    /**
     * To use CP
     */
    public static final String AUTHORITY = "com.lge.sizechangable.weather.platform.provider";

    /**
     * Table name
     */
    public static final String WEATHER_PLATFORM_TABLE_NAME = "WeatherPlatform";

    public static final Uri WEATHER_PLATFORM_URI = Uri.parse("content://" + AUTHORITY + "/"
            + WEATHER_PLATFORM_TABLE_NAME);

    public static final String SETTING_AUTHORITY = "com.lge.sizechangable.weather.platform.setting";
    public static final String SETTING_TABLE_NAME = "weatherSetting";
    public static final Uri SETTING_URI = Uri.parse("content://" + SETTING_AUTHORITY + "/"
            + SETTING_TABLE_NAME);

    public static final String UPDATE_STATUS_TABLE = "weatherUpdate";
    /**
     * Uses SETTING_AUTHORITY rather than AUTHORITY, so the update status table is served under the
     * settings authority.
     */
    public static final Uri UPDATE_STATUS_URI = Uri.parse("content://" + SETTING_AUTHORITY + "/"
            + UPDATE_STATUS_TABLE);

    public static final String CLWEATHER_TABLE_NAME = "clweather";
    /**
     * Shares AUTHORITY with WEATHER_PLATFORM_URI and differs only in its table segment.
     */
    public static final Uri CLWEATHER_URI = Uri.parse("content://" + AUTHORITY + "/"
            + CLWEATHER_TABLE_NAME);
}
