/*
 * Sends the board-state broadcast through Host and checks that only the switched-on state starts
 * WeatherUpdateService with the update-all action and check type 2. The started intent is then run
 * with a city updated an hour earlier. The service stops itself without fetching and only arms the
 * autoupdate alarm for the end of the 3-hour default interval.
 */
package com.lge.sizechangable.weather.platform.receiver;

import static com.lge.sizechangable.weather.platform.Host.alarm;
import static com.lge.sizechangable.weather.platform.Host.send;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.ACTION;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.HOUR;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.read;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.started;
import static com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiverTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lge.sizechangable.weather.platform.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateRequestReceiverTest {

    @Test
    public void boardSwitchedOnStartsTheUpdate() {
        // A home package is set first; with state false no update service starts.
        Host.setHome("com.lge.launcher3");
        Intent board = new Intent("com.lge.mrg.service.BOARD_STATE_CHANGED")
                .putExtra("category", "com.lge.intent.category.CONCIERGE").putExtra("state", false);
        send(board);
        // started() drains the queue of started services, so null means WeatherUpdateService was
        // not started at all.
        assertNull(started(WeatherUpdateService.class));

        // putExtra replaces the state on the same intent object.
        send(board.putExtra("state", true));
        Intent update = started(WeatherUpdateService.class);
        assertEquals(WeatherUpdateService.sACTION_UPDATE_ALL, update.getAction());
        assertEquals(2, update.getIntExtra("UPDATE_CHECK_TYPE", -1));

        // Updated an hour ago: the service only sets the alarm for the end of the interval.
        long lastUpdate = System.currentTimeMillis() - HOUR;
        store("20101", false, lastUpdate);
        // startCommand(0, 1) passes flags 0 and start id 1.
        WeatherUpdateService service = Robolectric.buildService(WeatherUpdateService.class, update).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(read("currentTemp", "locationID = ?", "20101"));
        // Trace: last update one hour ago plus 3 hours gives an alarm about 2 hours ahead; the
        // 1000 ms delta allows for time passing between store and scheduling.
        assertEquals(lastUpdate + 3 * HOUR, alarm(ACTION + "autoupdate").triggerAtTime, 1000);
    }
}
