package com.lge.sizechangable.weather.platform.request;

import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;

/**
 * This class is the Listener for nested logic of request.
 *
 */
public abstract class InternalRequestCityListener {

    /**
     * Receives the weather data from a nested request step, with its state.
     */
    public abstract void onResult(WeatherInfoForDB weatherInfo, int state);

    public abstract void onGetLocation(int mLocId);

}
