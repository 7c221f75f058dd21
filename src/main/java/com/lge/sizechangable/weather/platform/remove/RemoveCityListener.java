/*
 * Callback receiving RemoveCityThread's result, WeatherStatus.REMOVE_OK or REMOVE_NG.
 */
package com.lge.sizechangable.weather.platform.remove;

public interface RemoveCityListener {

    public void onResult(int state);
}
