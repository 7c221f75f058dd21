/*
 * City search callbacks: the String overload answers a query string, the String[] overload a
 * trigger array, each with a status code.
 */
package com.lge.sizechangable.weather.platform.worker;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;

import java.util.ArrayList;

public abstract class RequestSearchListener {
    public abstract void onResult(String trigger, ArrayList<SimpleCityInfo> infoList, int error);
    
    public abstract void onResult(String[] trigger, ArrayList<SimpleCityInfo> infoList, int error);
}
