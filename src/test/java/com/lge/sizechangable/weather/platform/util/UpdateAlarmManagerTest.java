/*
 * Sends the set-alarm broadcast and checks the alarm that updates every city. With the weather
 * cast on and a time given, the update is scheduled 300000 ms (five minutes) before that time.
 * Firing the alarm starts WeatherUpdateService with the update-all action. Turning the cast off,
 * or sending it without a time, removes the alarm.
 */
package com.lge.sizechangable.weather.platform.util;

import static com.lge.sizechangable.weather.platform.Host.alarm;
import static com.lge.sizechangable.weather.platform.Host.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lge.sizechangable.weather.platform.receiver.WeatherUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAlarmManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void weatherCastBroadcastSetsTheUpdateFiveMinutesBeforeTheCastOrCancelsIt() throws Exception {
        // The cast is one hour ahead, so the expected trigger is now + 3600000 - 300000 = now +
        // 3300000 ms.
        long cast = System.currentTimeMillis() + 3600000L;
        Intent set = new Intent(UpdateAlarmManager.ACTION_SET_ALARM).setPackage(mApp.getPackageName())
                .putExtra("setWeatherCast", true).putExtra("alarmTime", cast);
        send(set);
        assertEquals(cast - 300000L, alarm(UpdateAlarmManager.ACTION_UPDATE_BY_ALARM).triggerAtTime);

        // The host fires it: the update of every city starts.
        alarm(UpdateAlarmManager.ACTION_UPDATE_BY_ALARM).operation.send();
        // Idling the main looper runs the work posted by the fired PendingIntent before the
        // started service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WeatherUpdateService.sACTION_UPDATE_ALL, shadowOf(mApp).getNextStartedService().getAction());

        // Cast off, or on without a time: the alarm goes.
        send(new Intent(set).putExtra("setWeatherCast", false));
        assertNull(alarm(UpdateAlarmManager.ACTION_UPDATE_BY_ALARM));
        // The alarm is set again first, so the null below shows that the missing time removed an
        // existing alarm.
        send(set);
        set.removeExtra("alarmTime");
        send(set);
        assertNull(alarm(UpdateAlarmManager.ACTION_UPDATE_BY_ALARM));
    }
}
