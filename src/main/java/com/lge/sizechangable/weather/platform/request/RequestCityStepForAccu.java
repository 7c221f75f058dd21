/*
 * Runs one city request against a JSON weather web service, with two entry points. One resolves a
 * location key from mWInfo's latitude and longitude and then loads the weather; the other loads
 * the weather for a location key already held in mWInfo. Each step builds a URL, has StreamFetcher
 * save the response to a file named from a label and mPostFix, then reads that file back and lets
 * RequestParserForAccu fill mWInfo. The outcome reaches the handler as STATE_SUCCESS, as
 * STATE_FAIL carrying SERVER_UNAVAILABLE, or as STATE_FAIL_TO_GET_LOCATION.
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

public class RequestCityStepForAccu implements RequestCityStep {

    private static final String TAG = "RequestCityStepForAccu";
    /**
     * Appended to every cache file name. Instances with different postfixes keep separate files,
     * while instances with the same postfix overwrite each other's.
     */
    private String mPostFix;

    /**
     * Serves as both input and output. Requests read its coordinates, location ID and language,
     * the parser writes results into it, and sendResult sets its CPName.
     */
    private WeatherInfoForDB mWInfo = null;
    private InternalRequestCityListener mListener = null;
    private Handler mRequestStepHandler = null;
    private Context mContext = null;

    public RequestCityStepForAccu(Context context, String postFix, InternalRequestCityListener reqCityListener,
            Handler handler, WeatherInfoForDB wInfo) {
        mPostFix = postFix;
        mWInfo = wInfo;
        mListener = reqCityListener;
        mRequestStepHandler = handler;
        mContext = context;
    }

    @Override
    public void getLocationIdWithGeoLocation() {
        // The query ends in '&' because makeAccuUrl appends apikey right after it. Example:
        // latitude 37.5 and longitude 127.0 give q=37.5,127.0&.
        if (fetch("/locations/v1/cities/geoposition/search.json", "q=" + mWInfo.mLatitude + ","
                + mWInfo.mLongitude + "&", "geoLocation")) {
            // Called once the geo lookup has been fetched, before parsing and before any weather
            // request. A later weather failure still ends in STATE_FAIL after the listener was
            // told OK.
            mListener.onGetLocation(WeatherStatus.OK);
            // getWeatherInfo reads mWInfo.mLocationID right after this parse, so every path it
            // builds uses whatever key the parse left there.
            parse("geoLocation", RequestParserForAccu.TYPE_GET_CURRENT_LOCATION_ID);
            sendResult(getWeatherInfo());
        } else {
            // No weather request is made on this branch, and STATE_FAIL is not sent; only the
            // location failure is reported.
            mRequestStepHandler.sendEmptyMessage(STATE_FAIL_TO_GET_LOCATION);
        }
    }

    @Override
    public void getWeatherInfoWithLocationId() {
        // && short-circuits here. If the location lookup fails, getWeatherInfo never runs and
        // sendResult(false) sends STATE_FAIL.
        sendResult(fetchAndParse("/locations/v1/" + mWInfo.mLocationID + ".json", "", "locationID",
                RequestParserForAccu.TYPE_GET_LOCATION_ID) && getWeatherInfo());
    }

    /**
     * Fetches and parses, in this order, the current conditions, the daily and hourly forecasts,
     * the air quality, the indices and the alerts of mWInfo.mLocationID. Stops at the first
     * failed fetch.
     */
    private boolean getWeatherInfo() {
        String key = mWInfo.mLocationID;
        // A parse problem does not stop the chain, because fetchAndParse returns true as soon as
        // the fetch succeeds, whatever parse does.
        boolean result = fetchAndParse("/currentconditions/v1/" + key + ".json", "details=true&", "current",
                RequestParserForAccu.TYPE_GET_CURRENT_CITY_INFO)
                && fetchAndParse("/forecasts/v1/daily/10day/" + key + ".json", "details=true&", "daily",
                        RequestParserForAccu.TYPE_GET_CURRENT_CITY_FORECAST)
                && fetchAndParse("/forecasts/v1/hourly/24hour/" + key + ".json", "details=true&", "hourly",
                        RequestParserForAccu.TYPE_GET_CURRENT_CITY_HOURLY_FORECAST)
                && fetchAndParse("/airquality/v1/observations/" + key + ".json", "", "airQuality",
                        RequestParserForAccu.TYPE_GET_CURRENT_CITY_AIR_QUALITY)
                && fetchAndParse("/indices/v1/daily/1day/" + key + ".json", "", "indices",
                        RequestParserForAccu.TYPE_GET_CURRENT_CITY_INDICES_AW);
        // The two extra index requests run only when the first five succeeded and
        // Utils.isTargetedAtTheKorea() is true. Otherwise result stays as it was and the alerts
        // request follows.
        if (result && Utils.isTargetedAtTheKorea()) {
            result = fetchAndParse("/indices/v1/daily/1day/" + key + "/groups/kma.json", "", "indicesKMA",
                    RequestParserForAccu.TYPE_GET_CURRENT_CITY_INDICES_KMA)
                    && fetchAndParse("/indices/v1/hourly/24hour/" + key + "/groups/kma.json", "", "indicesKMA24",
                            RequestParserForAccu.TYPE_GET_CURRENT_CITY_INDICES_KMA_24HOUR);
        }
        // A failure of this last request fails the whole call, even though earlier results are
        // already written into mWInfo.
        return result && fetchAndParse("/alerts/v1/" + key + ".json", "details=true&", "alert",
                RequestParserForAccu.TYPE_GET_CURRENT_CITY_ALERT);
    }

    private void sendResult(boolean success) {
        if (success) {
            // CPName is set before the message is sent, so whatever handles STATE_SUCCESS finds it
            // filled in.
            mWInfo.CPName = Utils.WeatherCP.WEATHER_CP_ACCU.getCPName();
            mRequestStepHandler.sendEmptyMessage(STATE_SUCCESS);
            WLog.dh(TAG, "LocationID: " + mWInfo.mLocationID);
        } else {
            // Every kind of failure is reported the same way: arg1 is SERVER_UNAVAILABLE and arg2
            // is 0.
            mRequestStepHandler.sendMessage(mRequestStepHandler.obtainMessage(STATE_FAIL, WeatherStatus.SERVER_UNAVAILABLE, 0));
        }
    }

    private boolean fetchAndParse(String path, String query, String name, int type) {
        // parse runs only after a successful fetch, so it reads the file this fetch has just
        // written.
        if (fetch(path, query, name)) {
            parse(name, type);
            return true;
        }
        return false;
    }

    /**
     * query is empty or ends with '&'; the api key and language follow it.
     */
    private boolean fetch(String path, String query, String name) {
        StreamFetcherStatus fetcherStatus = StreamFetcherStatus.FAIL;
        URL accuURL = makeAccuUrl(path, query);

        // A null URL, from a malformed address, counts as a failed fetch, and no connection is
        // attempted.
        if (accuURL != null)
            fetcherStatus = StreamFetcher.fetchStreamFromServer(mContext, accuURL, makeFileName(name));

        return fetcherStatus == StreamFetcherStatus.SUCCESS;
    }

    private void parse(String name, int type) {
        InputStream inputStream = StreamFetcher.getInputStreamFromFile(mContext, makeFileName(name));
        // If the file cannot be opened, parsing is skipped silently, and the caller has already
        // treated the step as successful.
        if (inputStream != null) {
            RequestParser requestParser = new RequestParserForAccu(mContext);
            requestParser.parseData(inputStream, mWInfo, type);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String makeFileName(String name) {
        // Example: name current with postfix _1 gives RequestCityStepAccu_current_1.json.
        return "RequestCityStepAccu_" + name + mPostFix + ".json";
    }

    private URL makeAccuUrl(String path, String query) {
        URL resultURL = null;
        // Example: path /alerts/v1/K.json with query details=true& becomes
        // /alerts/v1/K.json?details=true&apikey=…&language=… after the host. An empty query puts
        // apikey straight after '?'.
        String RequestUrl = "http://api.accuweather.com" + path + "?" + query + "apikey=" + Utils.ACCUWEATHER_API_KEY
                + "&language=" + mWInfo.mLanguage;

        try {
            resultURL = new URL(RequestUrl);
        } catch (MalformedURLException e) {
            WLog.e(TAG, "MalformedURLException occurs!");
            e.printStackTrace();
        }
        return resultURL;
    }

}
