/*
 * Receives city search results: one overload takes a single query string, the other a query array,
 * each with matched cities and a status code.
 */
package com.lge.sizechangable.weather.platform.search;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;

import java.util.ArrayList;

public abstract class InternalSearchListener {
	
	public abstract void onResult(final String queryStr, final ArrayList<SimpleCityInfo> wInfoList, final int resultCode);
	
	public abstract void onResult(final String[] queryStr, final ArrayList<SimpleCityInfo> wInfoList, final int resultCode);

}
