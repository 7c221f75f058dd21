/*
 * Names the integer codes for weather icon kinds, from 0 through 17, as compile-time constants,
 * and serves only as a holder for them.
 */
package com.lge.sizechangable.weather.export;

public class WeatherIcon
{
    /**
     * Zero is reserved for this constant, so icon kinds start at 1.
     */
    public static final int NULL_DATA = 0;
    public static final int WEATHER_ICON_CLEAR_DAY = 1;
    public static final int WEATHER_ICON_HOT = 2;
    public static final int WEATHER_ICON_CLEAR_NIGHT = 3;
    public static final int WEATHER_ICON_PARTIAL_DAY = 4;
    public static final int WEATHER_ICON_PARTIAL_NIGHT = 5;
    public static final int WEATHER_ICON_CLOUDY_DARK = 6;
    public static final int WEATHER_ICON_CLOUDY_LIGHT = 7;
    public static final int WEATHER_ICON_WINDY = 8;
    public static final int WEATHER_ICON_RAIN = 9;
    public static final int WEATHER_ICON_SNOWY_RAIN = 10;
    public static final int WEATHER_ICON_SNOWY = 11;
    public static final int WEATHER_ICON_RAIN_SUNNY = 12;
    public static final int WEATHER_ICON_SNOWY_SUNNY = 13;
    public static final int WEATHER_ICON_SNOWY_RAIN_SUNNY = 14;
    public static final int WEATHER_ICON_SNOWY_ICE = 15;
    public static final int WEATHER_ICON_COLD = 16;
    public static final int WEATHER_ICON_THUNDER = 17;

    /**
     * Private so the constant holder cannot be instantiated or subclassed from outside.
     */
    private WeatherIcon()
    {
    }
}
