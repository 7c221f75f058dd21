package com.lge.sizechangable.weather.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** FindCity's current-location button while the location permissions are missing, and the bind it makes. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationPermissionTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Intent mBind = Host.serviceIntent().putExtra("calling_for", 1);

    /** Serves the service, opens FindCity, taps the current-location button and agrees to the consent dialog. */
    private WeatherActivity_FindCity tapCurrentLocation() {
        Host.serveWeatherPlatform(mBind);
        WeatherActivity_FindCity findCity = Robolectric.setupActivity(WeatherActivity_FindCity.class);
        findCity.findViewById(R.id.findcity_btn_current_location).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return findCity;
    }

    @Test
    public void withPermissionsGrantedTheBindGetsTheServiceBinder() throws Exception {
        Host.grantLocation();
        assertEquals(IWeatherService.class.getName(), Host.serveWeatherPlatform(mBind).getInterfaceDescriptor());
    }

    /** The app's provider marks no permission mandatory, so noticeui lets the bind through to the service. */
    @Test
    public void withPermissionsDeniedTheBindConnectsAsNoticeUiDecides() throws Exception {
        WeatherActivity_FindCity findCity = tapCurrentLocation();
        assertTrue(findCity.isPermissionAccepted);
        assertEquals(IWeatherService.class.getName(), findCity.mBindedWeatherServiceForLocation.asBinder().getInterfaceDescriptor());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * COARSE was requested before and the system shows no rationale: the helper records the request
     * and, as no permission is mandatory for the app's provider, shows no popup or toast.
     */
    @Test
    public void forceDeniedLocationRecordsTheRequestAndShowsNothing() {
        SharedPreferences history = mApp.getSharedPreferences("com.lge.app.permission.request_history", 0);
        history.edit().putBoolean(Manifest.permission.ACCESS_COARSE_LOCATION, true).commit();
        WeatherActivity_FindCity findCity = tapCurrentLocation();
        assertTrue(history.getBoolean(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false));
        assertNull(findCity.mBindedWeatherServiceForLocation);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
