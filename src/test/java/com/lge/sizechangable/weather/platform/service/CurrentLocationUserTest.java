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
import com.lge.sizechangable.weather.platform.util.SettingUtils;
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
        IWeatherServiceCommonListener listener = new IWeatherServiceCommonListener.Stub() {
            @Override
            public void onResult(int code) {
                result.set(code);
            }
        };

        // Auto update on (the default 3 hours): the all-cities alarm covers the current city too.
        service.registPackageToUsingCurrentLocationList(listener, "com.example.widget");
        assertEquals(100, result.get());
        assertNull(currentOnlyAlarm(alarms));

        // Manual update, as the settings screen stores it: the current-only alarm replaces the
        // all-cities one.
        app.getSharedPreferences(SettingUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingUtils.REFRESH_PERIOD_KEY, "0").commit();
        service.registPackageToUsingCurrentLocationList(listener, "com.example.widget");
        ShadowAlarmManager.ScheduledAlarm alarm = currentOnlyAlarm(alarms);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(1, alarms.getScheduledAlarms().size());

        service.unRegistPackageFromUsingCurrentLocationList(listener, "com.example.widget");
        assertEquals(100, result.get());
        assertNull(currentOnlyAlarm(alarms));

        service.registPackageToUsingCurrentLocationList(listener, null);
        assertEquals(700, result.get());
        service.unRegistPackageFromUsingCurrentLocationList(listener, null);
        assertEquals(700, result.get());
    }

    private static ShadowAlarmManager.ScheduledAlarm currentOnlyAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (UpdateAlarmManager.ACTION_UPDATE_ONLY_CURRENT.equals(
                    shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }
}
