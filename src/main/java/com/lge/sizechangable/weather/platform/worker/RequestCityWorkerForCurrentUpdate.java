/*
 * Variant of RequestCityWorker for a current-location refresh: the flag goes to the thread,
 * location settings are not checked before querying, and a full list never blocks the request.
 */
package com.lge.sizechangable.weather.platform.worker;

import android.content.Context;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.util.Utils;

public class RequestCityWorkerForCurrentUpdate extends RequestCityWorker {

    public RequestCityWorkerForCurrentUpdate(Context context, boolean checkCurrentUpdateType,
            RequestCityListener l) {
        super(context, checkCurrentUpdateType, l);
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

    /**
     * Always false, so the query starts whenever network and memory checks pass.
     */
    @Override
    protected boolean isListFull() {
        return false;
    }

}
