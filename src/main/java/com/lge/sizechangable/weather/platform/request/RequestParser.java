/*
 * Contract for parsing a fetched response stream into a WeatherInfoForDB record.
 */
package com.lge.sizechangable.weather.platform.request;

import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;

import java.io.InputStream;

public interface RequestParser {
    public void parseData(InputStream is, WeatherInfoForDB wInfo, int index);
}
