/*
 * Lists integer result codes for weather operations, grouped roughly by hundreds, plus an
 * invalid-index sentinel.
 */
package com.lge.sizechangable.weather.export;

public class WeatherStatus {
    /* Status Code */
    public static final int OK = 100;
    /**
     * The 2xx codes are location failures, with separate codes for the ID fallback and for missing
     * permission.
     */
    public static final int LOCATION_FAIL = 201;
    public static final int LOCATION_FAIL_USE_ID = 202;
    public static final int LOCATION_FAIL_NO_PERMISSION = 203;
    public static final int LOCATION_FAIL_USE_ID_NO_PERMISSION = 204;
    /**
     * The 4xx codes cover unavailable network, unavailable location settings, low memory and a
     * full list.
     */
    public static final int NETWORK_UNAVAILABLE = 401;
    public static final int LOCATION_SETTING_UNAVAILABLE = 402;
    public static final int LOW_MEMORY_STATUS = 403;
    public static final int LIST_FULL_STATUS = 404;
    @Deprecated
    public static final int FIND_LOCATION_UNAVAILABLE = 501;
    public static final int SERVER_UNAVAILABLE = 502;
    public static final int ALREADY_ON_PROCESS = 601;
    public static final int DATA_SAVER_ON = 603;

    /**
     * Results of a remove request, kept apart from the other codes at 1001 and 1002.
     */
    public static final int REMOVE_OK = 1001;
    public static final int REMOVE_NG = 1002;

    /**
     * 602 falls numerically between ALREADY_ON_PROCESS and DATA_SAVER_ON even though it is
     * declared separately.
     */
    public static final int SCREEN_OFF = 602;

    public static final int CANCELED = 800;
    public static final int UNKNOWN = 700;

    /**
     * Not a status code; it is -1, an invalid city index, so it cannot clash with any code above.
     */
    public static final int sINVALID_CITY_INDEX = -1;

    // Weather error status
    public static final int NO_RECENT_WEATHER_INFO = 600;

}
