/*
 * Finds the device location on its own looper thread, with a timeout fallback. run prepares the
 * looper, schedules the timeout message, registers for updates from each enabled non-passive
 * provider and then loops. The first fix, or at timeout the passive provider's last known location
 * (possibly null), goes through mLocationListener to the caller's listener. Then close cancels the
 * timeout, unregisters and quits the looper so run returns.
 */
package com.lge.sizechangable.weather.platform.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.List;

public class LocationSeeker extends Thread {

    private static final String TAG = "Location";
    private Context mContext = null;
    private LocationSeekerListener mListener = null;
    private TimeoutHandler mTimoutHandler = null;
    /**
     * Timeout in seconds; 0 passed to the constructor means 30.
     */
    private int mTimeOut = 0;

    // consts for LocationSeeker
    private final int mMSG_TIME_OUT = 200;
    private final int mDEFAULT_TIME_OUT_SEC = 30;
    private final int mMIN_DISTANCE_METER = 10;
    private final int mMIN_TIME_SECOND = 10;
    private final int mTIME_MILLIS = 1000;

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location loc) {
            if (loc == null) {
                WLog.d(TAG, "location is null.");
            }
            // The listener is called on the seeker thread; then close stops further updates and
            // ends the loop.
            mListener.onLocationChanged(loc);
            close();
        }
    };

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mMSG_TIME_OUT:
                    LocationManager lm = (LocationManager) mContext.getSystemService(
                            Context.LOCATION_SERVICE);
                    // The timeout reuses the location callback, so the listener gets the last
                    // passive fix or null, and the seeker closes the same way.
                    mLocationListener.onLocationChanged(lm.getLastKnownLocation(
                            LocationManager.PASSIVE_PROVIDER));
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public LocationSeeker(Context context, LocationSeekerListener listener, int timeout) {

        if (listener == null || context == null) {
            throw new NullPointerException("mListener == null || mContext == null !");
        }

        if (timeout < 0) {
            // Negative timeouts are rejected; for example, 0 becomes 30 s and 5 stays 5 s.
            throw new IndexOutOfBoundsException("timeout < 0 sec");
        }

        mContext = context;
        mTimeOut = (timeout == 0) ? mDEFAULT_TIME_OUT_SEC : timeout;
        mListener = listener;
        setName("LocationSeeker - " + getId());
    }

    @Override
    public void run() {
        // The looper must exist before the handler is created, since the handler binds to this
        // thread's looper and the updates are delivered on it.
        Looper.prepare();
        mTimoutHandler = new TimeoutHandler();
        // Seconds to milliseconds: 30 becomes 30000 ms.
        mTimoutHandler.sendEmptyMessageDelayed(mMSG_TIME_OUT, mTimeOut * mTIME_MILLIS);
        request();
        Looper.loop();
        super.run();
    }

    public void cancelSeeker() {
        WLog.d(TAG, "LocationSeeker is canceled.");
        close();
    }

    private void request() {
        boolean isRequested = false;
        LocationManager lm = (LocationManager) mContext.
                getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        for (String provider : providers) {
            // The passive provider is skipped here because it is only consulted at timeout.
            // Updates use a 10 s and 10 m minimum.
            if (!LocationManager.PASSIVE_PROVIDER.equalsIgnoreCase(provider)) {
                WLog.dh(TAG, "request Location Updates : " + provider);
                lm.requestLocationUpdates(provider, mMIN_TIME_SECOND * mTIME_MILLIS,
                        mMIN_DISTANCE_METER, mLocationListener, Looper.myLooper());
                isRequested = true;
            }
        }

        // With no provider to ask, the timeout fires at once instead of waiting the full delay.
        if (!isRequested) {
            WLog.d(TAG, "No any available providers. Call timed out.");
            mTimoutHandler.sendEmptyMessage(mMSG_TIME_OUT);
        }
    }

    private void close() {
        mTimoutHandler.removeMessages(mMSG_TIME_OUT);
        LocationManager lm = (LocationManager) mContext.
                getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(mLocationListener);
        // The seeker's own looper, whichever thread closes it.
        mTimoutHandler.getLooper().quit();
    }
}
