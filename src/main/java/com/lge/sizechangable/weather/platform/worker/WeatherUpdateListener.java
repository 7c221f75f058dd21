/*
 * Callback for a weather update: a result code and location errors.
 */
package com.lge.sizechangable.weather.platform.worker;

public abstract class WeatherUpdateListener {
    public abstract void onResult(int errorCode);
    
    public abstract void onGetLocation(int errorCode);
}
