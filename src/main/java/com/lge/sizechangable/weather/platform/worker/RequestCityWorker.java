/*
 * Runs one weather request for a single city, either the current location or a stored location ID,
 * and reports the outcome to a RequestCityListener. A caller builds the worker and calls
 * startHandlerByOption. processByStatus then either returns the data already in the provider, or
 * checks device state and list capacity before starting a RequestCityThread. The thread reports
 * back through mInternalListener, which stores valid data and forwards a code to the caller's
 * listener.
 */
package com.lge.sizechangable.weather.platform.worker;

import android.content.Context;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;
import com.lge.sizechangable.weather.platform.request.InternalRequestCityListener;
import com.lge.sizechangable.weather.platform.request.RequestCityThread;
import com.lge.sizechangable.weather.platform.request.RequestThreadType;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

public class RequestCityWorker {
    private static final String TAG = "ReqCityWork";

    /**
     * Steps understood by processByStatus; CHECK_CONDITION leads to START_QUERY_TO_CP when all
     * checks pass.
     */
    private static final int CHECK_CONDITION = 100;

    private static final int RETURN_RECENT_INFO = 102;

    private static final int START_QUERY_TO_CP = 103;

    private static final int CANCEL = 104;

    protected Context mContext = null;

    protected RequestCityListener mListener = null;

    protected WeatherPlatformProviderUtils mProviderUtils = null;

    private RequestCityThread mRequestCityThread = null;

    /**
     * Passed unchanged to RequestCityThread; constructors without a type keep single update.
     */
    private RequestThreadType.ThreadType mRequestType = RequestThreadType.ThreadType.REQUEST_TYPE_SINGLE_UPDATE;

    /**
     * Set by processCancel and never cleared, so the worker cannot be restarted after cancel.
     */
    private boolean mIsCanceled = false;

    /**
     * The value "NA" marks a current-location request; constructors that take no ID keep it, so
     * isCurrentCity is true for them.
     */
    private String mLocationID = "NA";

    /**
     * Only given to the thread built for a current-location request.
     */
    private boolean mCurrentUpdateType = false;
    
    /**
     * Only given to the thread for a stored location; null when the worker was built without them.
     */
    private String mLat = null;
    private String mLon = null;
    private String mCpName = null;

    public RequestCityWorker(Context context, RequestThreadType.ThreadType type, RequestCityListener l) {
        mContext = context;
        mListener = l;
        mProviderUtils = new WeatherPlatformProviderUtils(context);
        mRequestType = type;
    }

    public RequestCityWorker(Context context, RequestThreadType.ThreadType type, String locID, RequestCityListener l) {
        mContext = context;
        mListener = l;
        mLocationID = locID;
        mProviderUtils = new WeatherPlatformProviderUtils(context);
        mRequestType = type;
    }

    public RequestCityWorker(Context context, RequestThreadType.ThreadType type, String locID, String lat, String lon, String cpname, RequestCityListener l) {
        mContext = context;
        mListener = l;
        mLocationID = locID;
        mProviderUtils = new WeatherPlatformProviderUtils(context);
        mRequestType = type;
        mLat = lat;
        mLon = lon;
        mCpName = cpname;
    }
    
    public RequestCityWorker(Context context, RequestCityListener l) {
        mContext = context;
        mListener = l;
        mProviderUtils = new WeatherPlatformProviderUtils(context);
    }
    
    public RequestCityWorker(Context context, boolean currentUpdateType, RequestCityListener l) {
        mContext = context;
        mListener = l;
        mCurrentUpdateType = currentUpdateType; 
        mProviderUtils = new WeatherPlatformProviderUtils(context);
    }

    /**
     * If this API is called, start update process.
     * 
     * @param checkRecentData : If this parameter is true, call callback when
     *            getting recent data.
     */
    public void startHandlerByOption(boolean checkRecentData) {
        // true reads stored data and reports it without any device check or network query; false
        // goes through the checks and may start the thread.
        if (checkRecentData) {
            processByStatus(RETURN_RECENT_INFO);
        } else {
            processByStatus(CHECK_CONDITION);
        }
    }

    public void cancel() {
        processByStatus(CANCEL);
    }

    public String getLocationID() {
        return mLocationID;
    }

    public boolean isCurrentCity() {
        return mLocationID.equalsIgnoreCase("NA");
    }

    /**
     * Comes straight from the provider; null means no stored data and is reported as
     * NO_RECENT_WEATHER_INFO.
     */
    private WeatherInfoForDB getLagacyWeatherInfo() {
        return mProviderUtils.makeWeatherInfoFromProvider(mContext);
    }

    private void saveWeatherInfo(WeatherInfoForDB winfo) {
        if (winfo != null) {
            mProviderUtils.saveWeatherInfoIntoProvider(winfo, mContext);
        }
    }

    /**
     * Checks run in the order network, location settings, low memory, and the first failure wins:
     * offline with location off gives NETWORK_UNAVAILABLE. Location settings matter only for a
     * current-location request. 700 is none of the three rejection codes, so processByStatus goes
     * on.
     */
    protected int checkDeviceStatus() {
        // +++ Gps, Network Status.
        if (!Utils.isNetworkAvailable(mContext)) {
            return WeatherStatus.NETWORK_UNAVAILABLE;
        } else if (isCurrentCity()) {
            if (!Utils.isLocationAccuracyEnabled(mContext) || Utils.isLocationModeAvailable(mContext) == false) {
                return WeatherStatus.LOCATION_SETTING_UNAVAILABLE;
            }
        }
        // --- GPS, Network Status

        // +++ Storage Status.
        if (Utils.getStateLowMemory()) {
            return WeatherStatus.LOW_MEMORY_STATUS;
        }
        // --- Storage Status.

        return 700;
    }

    /**
     * A full list only blocks a request for a city not yet stored; when the current location or
     * this ID already exists, false is returned and the request goes ahead.
     */
    protected boolean isListFull() {
        if (mProviderUtils.isFull()) {
            if (isCurrentCity()) {
                if (mProviderUtils.isCurrentLocationExist()) {
                    return false;
                }
            } else {
                if (mProviderUtils.isExist(mLocationID)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private void processByStatus(int what) {
        // After cancel every step, including a second cancel, only reports CANCELED, so the
        // listener can receive it more than once.
        if (mIsCanceled == true) {
            mListener.onResult(null, WeatherStatus.CANCELED);
            return;
        }

        switch (what) {
            case CHECK_CONDITION:
                int ret = checkDeviceStatus();
                // Only these three codes reject; any other value from an overriding
                // checkDeviceStatus lets the request continue.
                if (ret == WeatherStatus.NETWORK_UNAVAILABLE
                        || ret == WeatherStatus.LOCATION_SETTING_UNAVAILABLE
                        || ret == WeatherStatus.LOW_MEMORY_STATUS) {
                    WLog.d(TAG, "Reject! Device status is off. / code : " + ret);
                    mListener.onResult(null, ret);

                    return;
                }

                if (isListFull()) {
                    // 리스트가 꽉 차서 리퀘스트를 날리지 않고 콜백 함수를 부른다.
                    mListener.onResult(null, WeatherStatus.LIST_FULL_STATUS);
                } else {
                    processByStatus(START_QUERY_TO_CP);
                }
                break;
            case RETURN_RECENT_INFO:
                WeatherInfoForDB winfo = getLagacyWeatherInfo();
                if (winfo == null) {
                    mListener.onResult(null, WeatherStatus.NO_RECENT_WEATHER_INFO);
                } else {
                    // 레거시 데이터를 넘겨주고 Listener에 있는 callback함수 콜
                    mListener.onResult(winfo, WeatherStatus.OK);
                }
                break;
            case START_QUERY_TO_CP:
                // The current-location thread takes the update flag; a stored-city thread takes
                // the ID, coordinates and provider name, which may be null.
                if (isCurrentCity()) {
                    mRequestCityThread = new RequestCityThread(mContext, mRequestType, mCurrentUpdateType, mInternalListener);
                } else {
                    mRequestCityThread = new RequestCityThread(mContext, mRequestType, mLocationID, mLat, mLon, mCpName, mInternalListener);
                }
                mRequestCityThread.start();
                break;
            case CANCEL:
                processCancel();
                break;
            default:
                break;
        }
    }

    private void processCancel() {
        // Before START_QUERY_TO_CP no thread exists, so cancel then only sets the flag.
        if (mRequestCityThread != null) {
            mRequestCityThread.interrupt();
        }
        mIsCanceled = true;
    }
    
    /**
     * Replaceable by subclasses; the thread is built with whatever this field holds when
     * START_QUERY_TO_CP runs.
     */
    protected InternalRequestCityListener mInternalListener = new InternalRequestCityListener() {
        @Override
        public void onResult(WeatherInfoForDB winfo, int code) {
            // Valid data is written to the provider before the caller's listener sees it.
            if (winfo != null && winfo.isValid()) {
                saveWeatherInfo(winfo);
                mListener.onResult(winfo, code);
            } else {
                if (code == WeatherStatus.OK) {
                    // a success code without valid data is reported as a failure
                    mListener.onResult(null, WeatherStatus.SERVER_UNAVAILABLE);
                } else {
                    mListener.onResult(null, code);
                }
            }
        }
        @Override
        public void onGetLocation(int errorCode) {
            mListener.onGetLocation(errorCode);
        }
    };
}
