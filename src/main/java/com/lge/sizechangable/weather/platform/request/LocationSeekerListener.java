package com.lge.sizechangable.weather.platform.request;

import android.location.Location;

/**
 * Receives the result on the seeker's thread. A null location means none could be found.
 */
public abstract class LocationSeekerListener {

    /**
     * Callback that called when location changed.
     * if location is null, cannot find location.
     */
    public abstract void onLocationChanged(Location loc);

}
