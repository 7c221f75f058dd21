/*
 * Stores three cities through Host, binds the weather service as IWeatherService, and calls
 * reArrangeCities twice. A rotation must report 100 and leave the rows reordered by cityIndex; a
 * null order must report 700. The listener is built on result, and the test polls that value until
 * it becomes nonzero.
 */
package com.lge.sizechangable.weather.platform.rearrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.IWeatherServiceCommonListener;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** Job 7: reArrangeCities through the bound IWeatherService. */
@RunWith(RobolectricTestRunner.class)
public class ReArrangeCityTest {

    @Test
    public void reArrangeCitiesReordersRowsOrReports700() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Stored with cityIndex 0, 1 and 2 in this order.
        String[] names = { "Seoul", "Sydney", "London" };
        for (int i = 0; i < names.length; i++) {
            Host.storeCity("cityIndex", Integer.toString(i), "cityName", names[i]);
        }
        IWeatherService service = IWeatherService.Stub.asInterface(Host.serveWeatherPlatform());
        AtomicInteger result = new AtomicInteger();
        IWeatherServiceCommonListener listener = Host.listener(result);

        // Position i takes the city that was at index order[i]: a rotation, so every row moves.
        service.reArrangeCities(listener, new int[] { 2, 0, 1 }, "widget");
        // The code arrives later through the listener, so waitFor polls for up to 10000 ms until
        // result is nonzero; 100 means success.
        assertTrue(Host.waitFor(() -> result.get() != 0, 10000));
        assertEquals(100, result.get());
        StringBuilder order = new StringBuilder();
        try (Cursor c = cr.query(WeatherProvider.WEATHER_PLATFORM_URI, null, null, null, "cityIndex")) {
            while (c.moveToNext()) {
                order.append(c.getString(c.getColumnIndex("cityName"))).append(' ');
            }
        }
        // Trace: order {2, 0, 1} puts London (index 2) first, Seoul (0) second and Sydney (1)
        // third.
        assertEquals("London Seoul Sydney", order.toString().trim());

        // Reset to 0 so that the next wait sees only the second call's code.
        result.set(0);
        service.reArrangeCities(listener, null, "widget");
        assertTrue(Host.waitFor(() -> result.get() != 0, 10000));
        // A null order array is reported through the listener as 700 rather than thrown.
        assertEquals(700, result.get());
    }
}
