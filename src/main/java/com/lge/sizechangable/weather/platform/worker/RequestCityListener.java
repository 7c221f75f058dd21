/*
 * Callback for a city weather request: data with a status code, or a location error code.
 */
package com.lge.sizechangable.weather.platform.worker;

import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;

public abstract class RequestCityListener {
    public abstract void onResult(WeatherInfoForDB data, int code);
    
    public abstract void onGetLocation(int errorCode);
}
