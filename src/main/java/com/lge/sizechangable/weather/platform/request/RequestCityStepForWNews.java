/*
 * Resolves a location and its weather through one provider's HTTP endpoint for RequestCityThread,
 * and writes the results into the shared WeatherInfoForDB record. Each step builds a URL and has
 * StreamFetcher save the response to a file named by step and postfix. It then reads that file
 * back, parses it into the record and reports the outcome as a message on the thread's handler.
 * The geo step fills in the location ID that the location-ID step uses later, and both steps run
 * on the thread that owns the handler.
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

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestCityStepForWNews implements RequestCityStep {

    private static final String TAG = "RequestCityStepForWNews";
    private String mPostFix;

    private WeatherInfoForDB mWInfo = null;
    /**
     * Kept across calls: when a URL cannot be built the fetch is skipped and this field keeps
     * whatever value it already holds, which is FAIL if no fetch has succeeded yet.
     */
    private StreamFetcherStatus mFetcherStatus = StreamFetcherStatus.FAIL;
    private InternalRequestCityListener mListener = null;
    private Handler mRequestStepHandler = null;
    private Context mContext = null;

    public RequestCityStepForWNews(Context context, String postFix, InternalRequestCityListener reqCityListener,
            Handler handler, WeatherInfoForDB wInfo) {
        mPostFix = postFix;
        mWInfo = wInfo;
        mListener = reqCityListener;
        mRequestStepHandler = handler;
        mContext = context;
    }

    @Override
    public void getLocationIdWithGeoLocation() {
        URL wnURL = makeWNUrlWithGeoLocation(mWInfo.mLatitude, mWInfo.mLongitude, Utils.getDefaultLanguageInt());

        if (wnURL != null)
            mFetcherStatus = StreamFetcher.fetchStreamFromServer(mContext, wnURL, "RequestCityStepWN2_geoLocation"
                    + mPostFix + ".xml");

        if (mFetcherStatus == StreamFetcherStatus.SUCCESS) {
            // Reports location success to the listener before the response is parsed, so the
            // listener hears OK before the location ID is filled in.
            mListener.onGetLocation(WeatherStatus.OK);

            InputStream inputStream = StreamFetcher.getInputStreamFromFile(mContext,
                    "RequestCityStepWN2_geoLocation" + mPostFix + ".xml");
            RequestParser requestParser = new RequestParserForWNews(mContext);
            requestParser.parseData(inputStream, mWInfo, 0);
            mWInfo.CPName = Utils.WeatherCP.WEATHER_CP_WN.getCPName();
            mRequestStepHandler.sendEmptyMessage(STATE_SUCCESS);
            WLog.dh(TAG, "LocationID: " + mWInfo.mLocationID);
        } else {
            // The thread handles this state by falling back to a stored current-location ID, not
            // by ending with an error.
            mRequestStepHandler.sendEmptyMessage(STATE_FAIL_TO_GET_LOCATION);
        }
    }

    @Override
    public void getWeatherInfoWithLocationId() {
        URL wnURL = makeWNUrlWithLocationId(mWInfo.mLocationID, Utils.getDefaultLanguageInt());

        if (wnURL != null)
            mFetcherStatus = StreamFetcher.fetchStreamFromServer(mContext, wnURL, "RequestCityStepWN2_locationID"
                    + mPostFix + ".xml");

        if (mFetcherStatus == StreamFetcherStatus.SUCCESS) {
            InputStream inputStream = StreamFetcher.getInputStreamFromFile(mContext,
                    "RequestCityStepWN2_locationID" + mPostFix + ".xml");
            RequestParser requestParser = new RequestParserForWNews(mContext);
            requestParser.parseData(inputStream, mWInfo, 0);
            mWInfo.CPName = Utils.WeatherCP.WEATHER_CP_WN.getCPName();
            mRequestStepHandler.sendEmptyMessage(STATE_SUCCESS);
            WLog.dh(TAG, "LocationID: " + mWInfo.mLocationID);
        } else {
            // arg1 carries the status code that the thread passes on to the listener as the
            // result.
            mRequestStepHandler.sendMessage(mRequestStepHandler.obtainMessage(STATE_FAIL, WeatherStatus.SERVER_UNAVAILABLE, 0));
        }
    }

    private URL makeWNUrlWithGeoLocation(String latitude, String longitude, int langId) {
        URL resultURL = null;
        // Coordinates are joined into the query as given, without URL encoding; a
        // MalformedURLException yields null, and the callers then skip the fetch.
        String RequestUrl = "http://weathernews.jp/v/LG/weather.cgi?slat=" + latitude + "&slon=" + longitude
                + "&langid=" + langId;

        try {
            resultURL = new URL(RequestUrl);
        } catch (MalformedURLException e) {
            WLog.e(TAG, "MalformedURLException occurs!");
            e.printStackTrace();
        }
        return resultURL;
    }

    private URL makeWNUrlWithLocationId(String locationId, int langId) {
        URL resultURL = null;
        String RequestUrl = "http://weathernews.jp/v/LG/weather.cgi?location=cityid%3A" + locationId + "&langid="
                + langId;

        try {
            resultURL = new URL(RequestUrl);
        } catch (MalformedURLException e) {
            WLog.e(TAG, "MalformedURLException occurs!");
            e.printStackTrace();
        }
        return resultURL;
    }

}
