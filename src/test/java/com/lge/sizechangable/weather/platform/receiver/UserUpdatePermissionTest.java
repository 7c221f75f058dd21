package com.lge.sizechangable.weather.platform.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user update broadcast while a current-location city is stored and the location permissions are missing. */
@RunWith(RobolectricTestRunner.class)
public class UserUpdatePermissionTest {

    @Test
    public void userUpdateWaitsForTheLocationPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("cityIndex", "0");
        row.put("CPName", "ACCU");
        row.put("cityName", "Seoul");
        row.put("locationID", "226081");
        row.put("currentLocation", "true");
        app.getContentResolver().insert(WeatherProvider.WEATHER_PLATFORM_URI, row);
        // The host's home screen, which the update asks for.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app).clearStartedServices();

        Intent byUser = new Intent("com.lge.sizechangable.weather.action.autoupdate").putExtra("UPDATE_KEY_BY_USER", true);
        app.sendBroadcast(byUser);
        shadowOf(Looper.getMainLooper()).idle();
        // noticeui's default provider marks no permission mandatory, so no notice screen opens either.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(WeatherPlatform.sPermissions);
        app.sendBroadcast(byUser);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                shadowOf(app).getNextStartedService().getAction());
    }
}
