/*
 * Holds the package, component and action names and the extra keys that apps use in intents to
 * reach the weather platform, such as adding or removing cities and signalling update start and
 * end.
 */
package com.lge.sizechangable.weather.export;

public class WeatherIntent {
    public static final String WEATHER_MAIN_PACKAGE = "com.lge.sizechangable.weather";

    /**
     * Private prefix for the action strings below, so callers use the full constants rather than
     * building names from it.
     */
    private static final String WEATHER_INTENT_ACTION = "com.lge.sizechangable.weather.platform.action";

    public static final String WEATHER_PLATFORM_PACKAGE = "com.lge.sizechangable.weather.platform";
    /**
     * Composed from the platform package name, which gives
     * "com.lge.sizechangable.weather.platform.service.WeatherPlatform".
     */
    public static final String WEATHER_PLATFORM_SERVICE = WEATHER_PLATFORM_PACKAGE
            + ".service.WeatherPlatform";
    public static final String WEATHER_PLATFORM_SERVICE_SEARCHING = WEATHER_PLATFORM_PACKAGE
            + ".service.WeatherPlatform.searching";
    public static final String CURRENT_LOCATION_WEATHER = WEATHER_PLATFORM_PACKAGE
            + ".WeatherPlatformService.CurrentLocationWeather";
    public static final String WEAHTER_WIDGET_BOOTRECEIVER = "com.lge.sizechangable.weather.layout.WeatherBootReceiver";
    public static final String WEATHER_WIDGET_RECEIVER = "com.lge.sizechangable.weather.layout.WeatherWidget";
    public static final String WEATHER_APP_SERVICE = WEATHER_PLATFORM_PACKAGE
            + ".WeatherPlatformService.WeatherAppUses";

    public static final String WEATHER_MAIN_PACKAG_ADDED = "com.lge.sizechangable.weather.weather_main_package_added";

    public static final String WEATHER_INTENT_ADD_CITY = WEATHER_INTENT_ACTION + ".city.add";
    /**
     * These extra keys go with WEATHER_INTENT_ADD_CITY; the latitude and longitude keys relate to
     * adding the current location.
     */
    public static final String WEATHER_KEY_ID_TO_ADD = "key_IDs_to_add";
    public static final String WEATHER_KEY_CURRENT_LAT = "key_current_location_latitude";
    public static final String WEATHER_KEY_CURRENT_LON = "key_current_location_longitude";

    /**
     * Builds on the add-city action, so its value is
     * "com.lge.sizechangable.weather.platform.action.city.add.current".
     */
    public static final String WEATHER_INTENT_ADD_CURRENT_CITY = WEATHER_INTENT_ADD_CITY
            + ".current";

    public static final String DATA_CLEARED_BY_USER = "com.lge.sizechangable.weather.action.data_cleared_by_user";

    public static final String WEATHER_INTENT_REMOVE_CITY = WEATHER_INTENT_ACTION + ".city.remove";
    public static final String WEATHER_KEY_INDEXES_TO_REMOVE = "key_indexes_to_remove";

    public static final String WEATHER_INTENT_SETTING_CHANGED = WEATHER_INTENT_ACTION
            + ".setting.changed";

    public static final String WEATHER_INTENT_USING_CURRENT_INFO = WEATHER_INTENT_ACTION
            + ".regist.use_weather_info";

    public static final String WEATHER_INTENT_UPDATE_START = WEATHER_INTENT_ACTION + ".update.start";

    public static final String WEATHER_INTENT_UPDATE_END = WEATHER_INTENT_ACTION + ".update.end";

}
