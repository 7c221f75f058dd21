/*
 * Checks how registering a package as a user of current-location weather affects the alarm that
 * updates only the current city. The same listener writes each result code into one AtomicInteger.
 * Results are asserted right after each call, so the service reports before the binder call
 * returns. With auto update on, no current-only alarm is set. With manual update, registering sets
 * one, and unregistering the package removes it again. A null package name is rejected by both
 * calls.
 */
package com.lge.sizechangable.weather.platform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.IWeatherServiceCommonListener;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicInteger;

/** Job 8: registering and unregistering a package that uses the current-location weather. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationUserTest {

    @Test
    public void registSetsAndUnregistCancelsTheCurrentOnlyAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        IWeatherService service = IWeatherService.Stub.asInterface(Host.serveWeatherPlatform());
        AtomicInteger result = new AtomicInteger();
        IWeatherServiceCommonListener listener = Host.listener(result);

        // Auto update on (the default 3 hours): the all-cities alarm covers the current city too.
        service.registPackageToUsingCurrentLocationList(listener, "com.example.widget");
        // 100 is the success code; the value is read at once, without waiting.
        assertEquals(100, result.get());
        // Null means no alarm with the current-only action is scheduled.
        assertNull(Host.alarm(UpdateAlarmManager.ACTION_UPDATE_ONLY_CURRENT));

        // Manual update, as the settings screen stores it: the current-only alarm replaces the
        // all-cities one.
        Host.setUpdateInterval("0");
        service.registPackageToUsingCurrentLocationList(listener, "com.example.widget");
        ShadowAlarmManager.ScheduledAlarm alarm = Host.alarm(UpdateAlarmManager.ACTION_UPDATE_ONLY_CURRENT);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // A count of exactly one shows that the all-cities alarm was removed, not kept beside the
        // new alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The package was the only registered one, so unregistering it takes the current-only
        // alarm away.
        service.unRegistPackageFromUsingCurrentLocationList(listener, "com.example.widget");
        assertEquals(100, result.get());
        assertNull(Host.alarm(UpdateAlarmManager.ACTION_UPDATE_ONLY_CURRENT));

        service.registPackageToUsingCurrentLocationList(listener, null);
        // 700 is the code both calls give for a missing package name.
        assertEquals(700, result.get());
        service.unRegistPackageFromUsingCurrentLocationList(listener, null);
        assertEquals(700, result.get());
    }
}
