/*
 * Holds string constants naming the weather platform package and the service and activity classes
 * inside it.
 */
package com.lge.sizechangable.weather.platform.util;

public class InternalIntent {

    public InternalIntent() {
    }

    public static final String WEATHER_PLATFORM_PACKAGE = "com.lge.sizechangable.weather.platform";

    /**
     * Each class name is the package constant plus a suffix, so changing the package constant
     * renames all four.
     */
    public static final String WEATHER_PLATFORM_SERVICE = WEATHER_PLATFORM_PACKAGE
            + ".service.WeatherPlatform";

    public static final String WEATHER_ACTIVITY_ADD_CITY = WEATHER_PLATFORM_PACKAGE
            + ".activity.WeatherActivity_FindCity";

    public static final String WEATHER_ACTIVITY_SETTING = WEATHER_PLATFORM_PACKAGE
            + ".activity.WeatherPlatformSettings";

    public static final String WEATHER_ACTIVITY_REMOVE_CITY = WEATHER_PLATFORM_PACKAGE
            + ".activity.RemoveCityActivity";
}
