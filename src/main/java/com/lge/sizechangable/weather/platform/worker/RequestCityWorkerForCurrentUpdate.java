package com.lge.sizechangable.weather.platform.worker;

import android.content.Context;

import com.lge.sizechangable.weather.platform.util.Utils;

/**
 * Skips the location-settings and list-full checks, so only network (401) or low memory (403) can
 * block the request.
 */
public class RequestCityWorkerForCurrentUpdate extends RequestCityWorker {

    public RequestCityWorkerForCurrentUpdate(Context context, boolean checkCurrentUpdateType,
            RequestCityListener l) {
        super(context, checkCurrentUpdateType, l);
    }
    
    @Override
    protected int checkDeviceStatus() {
        if (!Utils.isNetworkAvailable(mContext)) {
            return 401;
        }

        if (Utils.getStateLowMemory()) {
            return 403;
        }

        return 700;
    }

    @Override
    protected boolean isListFull() {
        return false;
    }

}
