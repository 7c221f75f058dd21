/*
 * Exposes one permission name as a string constant for use elsewhere in the code.
 */
package com.lge.sizechangable.weather.platform;

public final class Manifest {
    public static final class permission {
        public static final String USE_WEATHER_INFO = "com.lge.sizechangable.weather.platform.permission.USE_WEATHER_INFO";
    }
}
