/*
 * Covers updates that cannot run at once. With no network, the update at boot leads to a pending
 * job in ConnectivityJobService and runs once the job starts. With the screen off or data saver
 * on, a checker service waits for the matching broadcast, starts the current-only update again and
 * stops itself. An update the server rejects shows a toast when the user asked for it, and when
 * the periodic alarm fired it shows none but arms a retry about three minutes out. The helpers of
 * WeatherPlatformCommonReceiverTest and the Host server rule are reused.
 */
package com.lge.sizechangable.weather.platform.receiver;

import static com.lge.sizechangable.weather.platform.Host.alarm;
import static com.lge.sizechangable.weather.platform.Host.send;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.ACTION;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.app;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.read;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.run;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.started;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.store;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.workersIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** An update that cannot run now waits for its condition, or is tried again. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateServiceTest {
    @Rule
    public final TestRule mServers = Host.weatherServers();

    @Test
    public void offlineTheUpdateWaitsForTheNetworkJob() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and wifi are marked disconnected, so no network is available.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        store("20101", false, 1000);
        // The boot broadcast's update, made with no network, leads to ConnectivityJobService being
        // started.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ConnectivityJobService jobService = run(ConnectivityJobService.class);
        // Job id 1 must be pending and must require a network of any type.
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // A network comes: the host runs the job.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The test calls onStartJob itself with job id 1; the other arguments are nulls, zeros and
        // false.
        jobService.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));
        // Idling the main looper lets work queued by the job run before the service start is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        run(WeatherUpdateService.class);
        assertTrue(Host.waitFor(() -> "Sydney".equals(read("cityName", "locationID = ?", "20101")) && workersIdle(), 30000));
    }

    @Test
    public void updateWaitsForScreenOnAndForDataSaverOff() {
        Host.setUpdateInterval("0");
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // A non-interactive screen makes the update hand off to ScreenOnCheckerService instead of
        // running.
        shadowOf(pm).setIsInteractive(false);
        Intent update = new Intent(ACTION + "update.currentonly");
        send(update);
        run(WeatherUpdateService.class);
        ScreenOnCheckerService screen = run(ScreenOnCheckerService.class);
        shadowOf(pm).setIsInteractive(true);
        // The screen-on broadcast makes the checker start the current-only update again and stop
        // itself.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(WeatherUpdateService.sACTION_UPDATE_CURRENT, started(WeatherUpdateService.class).getAction());
        assertTrue(shadowOf(screen).isStoppedBySelf());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With data saver on, the same request goes to DataSaverOffCheckerService; turning it off
        // and sending the restrict-background change starts the update again.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        send(update);
        run(WeatherUpdateService.class);
        DataSaverOffCheckerService saver = run(DataSaverOffCheckerService.class);
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        send(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        assertEquals(WeatherUpdateService.sACTION_UPDATE_CURRENT, started(WeatherUpdateService.class).getAction());
        assertTrue(shadowOf(saver).isStoppedBySelf());
    }

    @Test
    public void aFailedUpdateIsToldToTheUserOrTriedAgainByAlarm() throws Exception {
        Host.setHome("com.lge.easyhome"); // weather is on the home screen
        store("99999", false, 1000); // unknown to the server
        send(new Intent(ACTION + "autoupdate").putExtra("UPDATE_KEY_BY_USER", true));
        run(WeatherUpdateService.class);
        // The user's failed update shows exactly one toast, the server-unavailable string.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 1 && workersIdle(), 30000));
        assertEquals(app().getString(R.string.weather_server_unavailable_NORMAL), ShadowToast.getTextOfLatestToast());

        // The periodic alarm's update fails too: no toast, but a retry three minutes later.
        long next = alarm(ACTION + "autoupdate").triggerAtTime;
        // Fires the alarm's PendingIntent as the host would; idling the main looper delivers the
        // broadcast.
        alarm(ACTION + "autoupdate").operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        run(WeatherUpdateService.class);
        // The worker sets the next periodic alarm after reporting; the main thread takes the report afterwards.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (alarm(ACTION + "autoupdate") == null || alarm(ACTION + "autoupdate").triggerAtTime == next); ) {
            // Polls every 20 ms for up to 30 s, until the autoupdate alarm exists with a time
            // other than next.
            Thread.sleep(20);
        }
        assertTrue(Host.waitFor(() -> workersIdle(), 30000));
        ShadowAlarmManager.ScheduledAlarm retry = alarm(ACTION + "autoupdate");
        // The retry is 180000 ms, three minutes, from now, within 10 s.
        assertEquals(System.currentTimeMillis() + 180000L, retry.triggerAtTime, 10000);
        // Still one toast: the alarm-triggered failure shows none.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
