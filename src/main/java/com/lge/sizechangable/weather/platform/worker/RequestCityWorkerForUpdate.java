/*
 * Variant of RequestCityWorker whose four constructors each swap in InternalListener after the
 * superclass constructor, so the thread started later reports to it. Each valid result is appended
 * to a list the caller supplies and keeps, then forwarded to the caller's listener; invalid or
 * failed results get the same code handling as in the base worker. Only network and memory are
 * checked before querying.
 */
package com.lge.sizechangable.weather.platform.worker;

import android.content.Context;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.request.InternalRequestCityListener;
import com.lge.sizechangable.weather.platform.request.RequestThreadType;
import com.lge.sizechangable.weather.platform.util.Utils;

import java.util.ArrayList;

/**
 * RequestCityWorker for Update.
 * Valid results are added to the given list instead of being saved to the provider.
 */
public class RequestCityWorkerForUpdate extends RequestCityWorker {

    /**
     * Owned by the caller and shared; every valid result of this worker is appended, nothing is
     * removed.
     */
    private ArrayList<WeatherInfoForDB> mWinfoList = null;
    
    public RequestCityWorkerForUpdate(Context context, RequestThreadType.ThreadType type, 
            String locID, 
            String lat, String lon, String cpname, 
            ArrayList<WeatherInfoForDB> winfoList, 
            RequestCityListener l) {
        super(context, type, locID, lat, lon, cpname, l);
        // Replacing the field here takes effect because the base worker reads it only when
        // START_QUERY_TO_CP builds the thread, after construction.
        mInternalListener = new InternalListener();
        mWinfoList = winfoList;
    }
    
    public RequestCityWorkerForUpdate(Context context, RequestThreadType.ThreadType type, 
            String locID, ArrayList<WeatherInfoForDB> winfoList, 
            RequestCityListener l) {
        super(context, type, locID, l);
        mInternalListener = new InternalListener();
        mWinfoList = winfoList;
    }

    public RequestCityWorkerForUpdate(Context context, RequestThreadType.ThreadType type,
            ArrayList<WeatherInfoForDB> winfoList,
            RequestCityListener l) {
        super(context, type, l);
        mInternalListener = new InternalListener();
        mWinfoList = winfoList;
    }
    
    public RequestCityWorkerForUpdate(Context context, ArrayList<WeatherInfoForDB> winfoList,
            RequestCityListener l) {
        super(context, l);
        mInternalListener = new InternalListener();
        mWinfoList = winfoList;
    }

    @Override
    protected int checkDeviceStatus() {
        if (!Utils.isNetworkAvailable(mContext)) {
            return WeatherStatus.NETWORK_UNAVAILABLE;
        }

        if (Utils.getStateLowMemory()) {
            return WeatherStatus.LOW_MEMORY_STATUS;
        }

        return 700;
    }

    @Override
    protected boolean isListFull() {
        // A full provider list never blocks this worker.
        return false;
    }

    private void addToWeatherInfoList(WeatherInfoForDB winfo) {
        if (winfo != null) {
            mWinfoList.add(winfo);
        }
    }
    
    private class InternalListener extends InternalRequestCityListener {
        @Override
        public void onResult(WeatherInfoForDB winfo, int code) {
            if (winfo != null && winfo.isValid()) {
                // The result goes to the list, not the provider, before the caller's listener is
                // told.
                addToWeatherInfoList(winfo);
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
    }
}
