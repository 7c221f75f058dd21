/*
 * Runs one city-weather request on its own looper thread and drives it as a chain of handler
 * messages. run picks a starting step from the location ID and any saved provider coordinates. It
 * allocates a provider-specific RequestCityStep that shares the handler and the WeatherInfoForDB
 * record, then loops. Each step posts the next state, and a failed location lookup falls back to
 * the stored current-location ID. Terminal states report to the listener and quit the looper,
 * which ends run.
 */
package com.lge.sizechangable.weather.platform.request;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.lge.sizechangable.weather.export.WeatherIntent;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

public class RequestCityThread extends Thread {
    private static final String TAG = "ReqCityThr";

    private final String mPOST_FIX_WHOLE_UPDATE = "_update";
    private final String mPOST_FIX_SINGLE_UPDATE = "_single";
    /**
     * "NA" means there is no known location ID, so run starts from the device location; the second
     * constructor leaves this field at that value.
     */
    private String mLocationID = "NA";
    private RequestThreadType.ThreadType mUpdateType = RequestThreadType.ThreadType.REQUEST_TYPE_SINGLE_UPDATE;
    Context mContext = null;

    WeatherInfoForDB wInfo = null;

    InternalRequestCityListener mListener = null;
    Handler mRequestStepHandler = null;
    RequestCityStep mRequestStep = null;
    private String mLat;
    private String mLon;
    private String mCpName;
    /**
     * When true, a failed location lookup ends the request instead of falling back to the stored
     * current-location ID.
     */
    boolean mCurrentUpdateType = false;

    public RequestCityThread(Context context, RequestThreadType.ThreadType updateType, String locationId, String lat,
            String lon, String cpName, InternalRequestCityListener listener) {

        if (listener == null || context == null)
            throw new NullPointerException("mListener == null || mContext == null");

        mUpdateType = updateType;
        mLocationID = locationId;
        mContext = context;
        mListener = listener;
        setName("request city thread - " + getId());
        mLat = lat;
        mLon = lon;
        mCpName = cpName;
    }

    public RequestCityThread(Context context, RequestThreadType.ThreadType updateType, boolean currentUpdateType,
            InternalRequestCityListener listener) {

        if (listener == null || context == null)
            throw new NullPointerException("mListener == null || mContext == null");

        mUpdateType = updateType;
        mContext = context;
        mListener = listener;
        mCurrentUpdateType = currentUpdateType;
        setName("request city thread - " + getId());

    }

    String getMatchedPostFix() {
        String postFix = "";

        // Types other than single and whole update get an empty postfix, so the steps' response
        // file names then carry no suffix.
        switch (mUpdateType) {
        case REQUEST_TYPE_SINGLE_UPDATE:
            postFix = mPOST_FIX_SINGLE_UPDATE;
            break;

        case REQUEST_TYPE_WHOLE_UPDATE:
            postFix = mPOST_FIX_WHOLE_UPDATE;
            break;

        default:
            break;
        }
        return postFix;
    }

    private void allocateRequestStep(WeatherInfoForDB wInfo) {

        if (mContext != null) {

            String postFix = getMatchedPostFix();

            // Any provider other than the two matched cases gets the Accu step. The handler passed
            // in must already exist, which run ensures by creating it before calling this method.
            switch (Utils.getWeatherCP(mContext)) {
            case WEATHER_CP_KWN:
                mRequestStep = new RequestCityStepForKWeather(mContext, postFix, mListener, mRequestStepHandler, wInfo);
                break;
            case WEATHER_CP_WN:
                mRequestStep = new RequestCityStepForWNews(mContext, postFix, mListener, mRequestStepHandler, wInfo);
                break;
            default:
                mRequestStep = new RequestCityStepForAccu(mContext, postFix, mListener, mRequestStepHandler, wInfo);
                break;
            }
        }
    }

    @Override
    public void run() {

        WLog.d(TAG, "Request City thread is running!");
        // Prepares this thread's looper so the handler created next binds to it; messages sent
        // before Looper.loop are queued and handled once the loop starts.
        Looper.prepare();

        /* Handler for request city */
        mRequestStepHandler = new RequestStepHandler();

        /* If there is no location ID, start using geo-location code */
        if (mLocationID.equalsIgnoreCase("NA")) {
            wInfo = new WeatherInfoForDB(Long.toString(System.currentTimeMillis()),
                    Utils.getAccuSupportedLanguageString(mContext));
            allocateRequestStep(wInfo);
            mRequestStepHandler.sendEmptyMessage(RequestCityStep.STEP1_START_BY_GEO_LOCATION);
        } else {
            wInfo = new WeatherInfoForDB(mLocationID, Long.toString(System.currentTimeMillis()),
                    Utils.getAccuSupportedLanguageString(mContext));
            allocateRequestStep(wInfo);
            // Without a saved provider name and both coordinates, the ID is used as is; with them,
            // startRequestEtc decides whether the ID still fits the current provider.
            if (mCpName == null || mLat == null || mLon == null) {
                mRequestStepHandler.sendEmptyMessage(RequestCityStep.STEP2_START_BY_LOCATION_ID);
            } else {
                startRequestEtc();
            }
        }

        // Blocks until a terminal state calls stopThread.
        Looper.loop();
        WLog.d(TAG, "Request City thread is finished!");
        super.run();
    }

    private void startRequestEtc() {
        wInfo.CPName = mCpName;
        wInfo.mLatitude = mLat;
        wInfo.mLongitude = mLon;
        // When the saved provider matches the current one, weather is fetched by the ID directly;
        // otherwise a new ID is looked up from the saved latitude and longitude.
        if (mCpName.equals(Utils.getWeatherCPStr(mContext))) {
            mRequestStepHandler.sendEmptyMessage(RequestCityStep.STEP2_START_BY_LOCATION_ID);
        } else {
            mRequestStepHandler.sendEmptyMessage(RequestCityStep.STEP1_2_GET_LOCID_WITH_GEOINFO);
        }
    }

    void stopThread() {
        // Quits the looper of the calling thread, so it ends this request only when called from
        // the handler on this thread, as the terminal states do.
        Looper.myLooper().quit();
    }

    private void amIInterrupted(Message msg) {
        // Rewriting what to STATE_CANCEL sends any message handled after an interrupt into the
        // cancel branch, whatever step it was.
        if (this.isInterrupted()) {
            if (msg != null)
                msg.what = RequestCityStep.STATE_CANCEL;
        }
    }

    private class RequestStepHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            amIInterrupted(msg);

            switch (msg.what) {

            case RequestCityStep.STEP1_START_BY_GEO_LOCATION:
                getGeoLocationCode();
                break;

            case RequestCityStep.STEP1_2_GET_LOCID_WITH_GEOINFO:
                mRequestStep.getLocationIdWithGeoLocation();
                // The step call posts its next message before returning, and that message is
                // handled only after this flag is set.
                wInfo.mIsUpdatedByGeoLocation = "true";
                break;

            case RequestCityStep.STEP2_START_BY_LOCATION_ID:
                // Reads the mLocationID field, not the record. When the ID came from the stored
                // current location, mLocationID is still "NA", so no add-city broadcast is sent.
                sendCityAddIntent();
                mRequestStep.getWeatherInfoWithLocationId();
                wInfo.mIsUpdatedByGeoLocation = "false";
                break;

            // Falls through: both location failures use the same fallback and differ only in the
            // status codes chosen.
            case RequestCityStep.STATE_FAIL_TO_GET_LOCATION:

            case RequestCityStep.STATE_FAIL_TO_GET_LOCATION_NO_PERMISSION:
                updateCurrentLocationWithExLocationID(msg.what);
                wInfo.mIsUpdatedByGeoLocation = "false";
                break;

            case RequestCityStep.STATE_SUCCESS:
                WLog.d(TAG, "STATE_SUCCESS");
                // Every terminal state reports once and quits the looper, which ends run.
                mListener.onResult(wInfo, WeatherStatus.OK);
                stopThread();
                break;

            case RequestCityStep.STATE_FAIL:
                WLog.d(TAG, "STATE_FAIL");
                // Passes a null record with the status taken from arg1, for example
                // SERVER_UNAVAILABLE from a step or a LOCATION_FAIL code from the fallback.
                mListener.onResult(null, msg.arg1);
                stopThread();
                break;

            case RequestCityStep.STATE_CANCEL:
                WLog.d(TAG, "STATE_CANCEL");
                mListener.onResult(null, WeatherStatus.CANCELED);
                stopThread();
                break;

            default:
                break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * @ Description : Get current location code with geo-location
     * @ Parameter : None
     * @ Return value : None
     */

    private void getGeoLocationCode() {

        /* Get permission (normal) */

        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // This branch is reached only when both coarse and fine location permissions are
            // granted; otherwise the no-permission failure starts the fallback. The listener posts
            // back through the handler, so the next step runs on this thread. A null location
            // takes the ordinary location-failure path.
            LocationSeeker seeker = new LocationSeeker(mContext, new LocationSeekerListener() {
                public void onLocationChanged(Location location) {
                    if (location == null) {
                        mRequestStepHandler.sendEmptyMessage(RequestCityStep.STATE_FAIL_TO_GET_LOCATION);
                    } else {
                        // Coordinates are stored as decimal strings, the form
                        // RequestCityStepForWNews joins into its request URL.
                        wInfo.mLatitude = Double.toString(location.getLatitude());
                        wInfo.mLongitude = Double.toString(location.getLongitude());
                        sendCurrentCityAddIntent(location.getLongitude(), location.getLatitude());
                        mRequestStepHandler.sendEmptyMessage(RequestCityStep.STEP1_2_GET_LOCID_WITH_GEOINFO);
                    }
                }
            }, 15);
            seeker.start();
            /* Get permission (abnormal) -> use last city */
        } else {
            mRequestStepHandler.sendEmptyMessage(RequestCityStep.STATE_FAIL_TO_GET_LOCATION_NO_PERMISSION);
        }
    }

    private void updateCurrentLocationWithExLocationID(int state) {

        int locationFail = WeatherStatus.LOCATION_FAIL;
        int locationFailUseId = WeatherStatus.LOCATION_FAIL_USE_ID;

        // For example, the no-permission state swaps in LOCATION_FAIL_NO_PERMISSION and
        // LOCATION_FAIL_USE_ID_NO_PERMISSION, so both the listener callback and the final result
        // carry the no-permission variant.
        if (state == RequestCityStep.STATE_FAIL_TO_GET_LOCATION_NO_PERMISSION) {
            locationFail = WeatherStatus.LOCATION_FAIL_NO_PERMISSION;
            locationFailUseId = WeatherStatus.LOCATION_FAIL_USE_ID_NO_PERMISSION;
        }

        if (mCurrentUpdateType) {
            mListener.onGetLocation(locationFail);
            mRequestStepHandler.sendMessage(mRequestStepHandler.obtainMessage(RequestCityStep.STATE_FAIL, locationFail, 0));
        } else {
            ContentResolver cr = mContext.getContentResolver();
            // Looks for the saved row flagged as the current location; only the first match's
            // locationID is used.
            Cursor cursor = cr.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] { "locationID" }, " "
                    + "currentLocation" + " = 'true' ", null, null);

            if (cursor == null) {
                mListener.onGetLocation(locationFail);
                mRequestStepHandler.sendMessage(mRequestStepHandler.obtainMessage(RequestCityStep.STATE_FAIL, locationFail, 0));
            } else {
                // A found ID is reported as a fallback use and fetched through STEP2; a null or
                // empty cursor ends the request with the failure code.
                if (cursor.moveToFirst()) {
                    wInfo.mLocationID = cursor.getString(cursor.getColumnIndex("locationID"));
                    mListener.onGetLocation(locationFailUseId);
                    mRequestStepHandler.sendEmptyMessage(RequestCityStep.STEP2_START_BY_LOCATION_ID);
                } else {
                    mListener.onGetLocation(locationFail);
                    mRequestStepHandler.sendMessage(mRequestStepHandler.obtainMessage(RequestCityStep.STATE_FAIL, locationFail, 0));
                }
                // Closed only when non-null, after the ID string has been read from it.
                cursor.close();
            }
        }
    }

    void sendCurrentCityAddIntent(double longitude, double latitude) {
        // Only whole updates broadcast the new coordinates to the main package; the parameters
        // arrive longitude first.
        if (mUpdateType == RequestThreadType.ThreadType.REQUEST_TYPE_WHOLE_UPDATE) {
            Intent intent = new Intent(WeatherIntent.WEATHER_INTENT_ADD_CURRENT_CITY);
            intent.setPackage(WeatherIntent.WEATHER_MAIN_PACKAGE);
            intent.putExtra(WeatherIntent.WEATHER_KEY_CURRENT_LAT, latitude);
            intent.putExtra(WeatherIntent.WEATHER_KEY_CURRENT_LON, longitude);
            mContext.sendBroadcast(intent);
        }
    }

    void sendCityAddIntent() {
        // Broadcasts only for a real ID during a whole update.
        if (!mLocationID.equalsIgnoreCase("NA") && mUpdateType == RequestThreadType.ThreadType.REQUEST_TYPE_WHOLE_UPDATE) {
            Intent intent = new Intent(WeatherIntent.WEATHER_INTENT_ADD_CITY);
            intent.setPackage(WeatherIntent.WEATHER_MAIN_PACKAGE);
            intent.putExtra(WeatherIntent.WEATHER_KEY_ID_TO_ADD, mLocationID);
            mContext.sendBroadcast(intent);
        }
    }

}
