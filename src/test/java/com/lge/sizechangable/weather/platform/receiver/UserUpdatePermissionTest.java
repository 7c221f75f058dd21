package com.lge.sizechangable.weather.platform.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lge.sizechangable.weather.platform.Host;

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
        Host.storeCity("cityIndex", "0", "CPName", "ACCU", "cityName", "Seoul", "locationID", "226081",
                "currentLocation", "true");
        // The host's home screen, which the update asks for.
        Host.setHome("com.android.launcher3");
        shadowOf(app).clearStartedServices();

        Intent byUser = new Intent("com.lge.sizechangable.weather.action.autoupdate").putExtra("UPDATE_KEY_BY_USER", true);
        Host.send(byUser);
        // noticeui's default provider marks no permission mandatory, so no notice screen opens either.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        Host.grantLocation();
        Host.send(byUser);
        assertEquals("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                shadowOf(app).getNextStartedService().getAction());
    }
}
