package com.lge.sizechangable.weather.platform.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The host's part for the screens: location on and permitted, a fix, the target country. */
final class ScreenHost {
    private ScreenHost() {
    }

    static void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** True once a location request is waiting for a fix. */
    static boolean isSeeking() {
        return !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty();
    }

    static void sendFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** The country the device build is made for, read by Utils.getTarget_country(). */
    static void targetCountry(String country) {
        ShadowSystemProperties.override("ro.vendor.lge.build.target_country", country);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }
}
