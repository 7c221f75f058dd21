package com.lge.sizechangable.weather.platform.rearrange;

/**
 * Receives WeatherStatus.OK when the reorder batch was applied and WeatherStatus.UNKNOWN when it
 * was not.
 */
public interface ReArrangeCityListener {
    void onResult(int result);
}
