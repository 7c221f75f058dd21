/*
 * Contract for parsing an input stream into a caller-supplied city list, given a result code.
 */
package com.lge.sizechangable.weather.platform.search;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;

import java.io.InputStream;
import java.util.ArrayList;

public interface SearchParser {
	
	public void parseData(InputStream is, ArrayList<SimpleCityInfo> wInfo, int resultCode);
}
