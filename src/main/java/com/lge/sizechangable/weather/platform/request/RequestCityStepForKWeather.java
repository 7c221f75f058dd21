/*
 * Runs one city request against an XML weather web service, with the same two entry points,
 * handler messages and listener call as RequestCityStepForAccu, but with a single weather request
 * per city. A geo lookup fetches locations near mWInfo's coordinates and parses a location ID out
 * of them; the weather request then uses mWInfo.mLocationID. Each response is saved to a file
 * named from a label and mPostFix, read back, and parsed into mWInfo by RequestParserForKWeather.
 */
package com.lge.sizechangable.weather.platform.request;

import android.content.Context;
import android.os.Handler;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.fetcher.StreamFetcher;
import com.lge.sizechangable.weather.platform.fetcher.StreamFetcherStatus;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestCityStepForKWeather implements RequestCityStep {

    private static final String TAG = "RequestCityStepForKWeather";
    private String mPostFix;

    private WeatherInfoForDB mWInfo = null;
    private InternalRequestCityListener mListener = null;
    private Handler mRequestStepHandler = null;
    private Context mContext = null;

    public RequestCityStepForKWeather(Context context, String postFix, InternalRequestCityListener reqCityListener,
            Handler handler, WeatherInfoForDB wInfo) {
        mPostFix = postFix;
        mWInfo = wInfo;
        mListener = reqCityListener;
        mRequestStepHandler = handler;
        mContext = context;
    }

    /**
     * The nearest locations come first; the parser keeps the first one's region_id.
     */
    @Override
    public void getLocationIdWithGeoLocation() {
        // The request already contains '?' because makeKWUrl joins the key with '&'. Example:
        // latitude 37.5 and longitude 127.0 give searchlocation.fcgi?lat=37.5&lon=127.0.
        if (fetch("searchlocation.fcgi?lat=" + mWInfo.mLatitude + "&lon=" + mWInfo.mLongitude, "geoLocation")) {
            // Called before the ID is parsed and before the weather is fetched, so OK here does
            // not mean the weather request will succeed.
            mListener.onGetLocation(WeatherStatus.OK);
            parse("geoLocation", RequestParserForKWeather.TYPE_GET_LOCATION_ID);
            // After a geo lookup the same weather response is parsed as TYPE_GET_DETAIL_INFO,
            // while the ID-only path parses it as TYPE_GET_INFOS_BY_ID.
            sendResult(fetchWeather(RequestParserForKWeather.TYPE_GET_DETAIL_INFO));
        } else {
            mRequestStepHandler.sendEmptyMessage(STATE_FAIL_TO_GET_LOCATION);
        }
    }

    @Override
    public void getWeatherInfoWithLocationId() {
        sendResult(fetchWeather(RequestParserForKWeather.TYPE_GET_INFOS_BY_ID));
    }

    /**
     * Both entry points share this request and its cache file, locationID; only the parse type
     * differs.
     */
    private boolean fetchWeather(int type) {
        if (fetch("weather.fcgi?region_id=" + mWInfo.mLocationID, "locationID")) {
            parse("locationID", type);
            return true;
        }
        return false;
    }

    private void sendResult(boolean success) {
        if (success) {
            mWInfo.CPName = Utils.WeatherCP.WEATHER_CP_KWN.getCPName();
            mRequestStepHandler.sendEmptyMessage(STATE_SUCCESS);
            WLog.dh(TAG, "LocationID: " + mWInfo.mLocationID);
        } else {
            // Every kind of failure is reported the same way: arg1 is SERVER_UNAVAILABLE and arg2
            // is 0.
            mRequestStepHandler.sendMessage(mRequestStepHandler.obtainMessage(STATE_FAIL, WeatherStatus.SERVER_UNAVAILABLE, 0));
        }
    }

    private boolean fetch(String request, String name) {
        StreamFetcherStatus fetcherStatus = StreamFetcherStatus.FAIL;
        URL kwURL = makeKWUrl(request);

        // A null URL counts as a failed fetch, and no connection is attempted.
        if (kwURL != null)
            fetcherStatus = StreamFetcher.fetchStreamFromServer(mContext, kwURL, makeFileName(name));

        return fetcherStatus == StreamFetcherStatus.SUCCESS;
    }

    private void parse(String name, int type) {
        InputStream inputStream = StreamFetcher.getInputStreamFromFile(mContext, makeFileName(name));
        if (inputStream != null) {
            RequestParser requestParser = new RequestParserForKWeather(mContext);
            requestParser.parseData(inputStream, mWInfo, type);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String makeFileName(String name) {
        // Example: name geoLocation with postfix _1 gives RequestCityStepKW_geoLocation_1.xml.
        return "RequestCityStepKW_" + name + mPostFix + ".xml";
    }

    private URL makeKWUrl(String request) {
        URL resultURL = null;
        // The key is joined with '&', so every request passed in must already carry its own '?'
        // and parameters.
        String RequestUrl = "http://api-lg.wni.com/LGE/" + request + "&API_KEY=" + "YOUR_WNI_API_KEY";

        try {
            resultURL = new URL(RequestUrl);
        } catch (MalformedURLException e) {
            WLog.e(TAG, "MalformedURLException occurs!");
            e.printStackTrace();
        }
        return resultURL;
    }

}
