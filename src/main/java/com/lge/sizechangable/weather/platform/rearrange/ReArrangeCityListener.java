package com.lge.sizechangable.weather.platform.rearrange;

/**
 * Receives 100 when the reorder batch was applied and 700 when it was not.
 */
public interface ReArrangeCityListener {
    void onResult(int result);
}
