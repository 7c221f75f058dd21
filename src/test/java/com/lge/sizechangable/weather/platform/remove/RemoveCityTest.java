/*
 * Checks city removal through the IWeatherService binder that Host serves, starting from four
 * stored rows where only Seoul, at index 0, is the current location. Each call gets a listener
 * that writes its code into an AtomicInteger. The test waits until that value is non-zero, then
 * reads the provider ordered by cityIndex to see which rows remain and how they were renumbered.
 * The first test also checks the last broadcast the application sent.
 */
package com.lge.sizechangable.weather.platform.remove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 6: removeCity and removeCurrentCity through the bound IWeatherService. */
@RunWith(RobolectricTestRunner.class)
public class RemoveCityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mCr = mApp.getContentResolver();
    private IWeatherService mService;

    @Before
    public void setUp() {
        // Each test gets a fresh binder and four rows, so the two tests do not depend on each
        // other's deletions.
        mService = IWeatherService.Stub.asInterface(Host.serveWeatherPlatform());
        String[] names = { "Seoul", "Sydney", "London", "Tokyo" };
        for (int i = 0; i < names.length; i++) {
            // Arguments alternate column name and value; only i == 0 gets "true", so
            // removeCurrentCity has exactly one row to match.
            Host.storeCity("cityIndex", Integer.toString(i), "cityName", names[i],
                    "currentLocation", i == 0 ? "true" : "false");
        }
    }

    /**
     * Zero means no result yet, so this only works for calls that report a non-zero code; the
     * assertion fails if none arrives within 10 seconds.
     */
    private int await(AtomicInteger result) {
        assertTrue(Host.waitFor(() -> result.get() != 0, 10000));
        return result.get();
    }

    private String cities() {
        StringBuilder sb = new StringBuilder();
        // Ordering by cityIndex gives a stable text such as "0:Seoul 1:Tokyo"; trim drops the
        // trailing space, and an empty table gives "".
        try (Cursor c = mCr.query(WeatherProvider.WEATHER_PLATFORM_URI, null, null, null, "cityIndex")) {
            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndex("cityIndex"))).append(':')
                        .append(c.getString(c.getColumnIndex("cityName"))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void removeCityDeletesRowsRenumbersTheRestAndBroadcasts() throws Exception {
        AtomicInteger result = new AtomicInteger();
        mService.removeCity(Host.listener(result), new int[] { 1, 2 }, "widget");
        // 1001 is the code for a removal that deleted rows; 1002, asserted in the next test, is
        // the code for one that matched nothing.
        assertEquals(1001, await(result));
        // Indexes 1 and 2 (Sydney, London) are gone and Tokyo moves from 3 down to 1, so indexes
        // stay contiguous from 0.
        assertEquals("0:Seoul 1:Tokyo", cities());

        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The remove broadcast is taken as the last one sent, after any others the removal
        // produced.
        Intent remove = sent.get(sent.size() - 1);
        assertEquals("com.lge.sizechangable.weather.platform.action.city.remove", remove.getAction());
        assertEquals("com.lge.sizechangable.weather", remove.getPackage());
        // One slot for each former row: a removed row's slot holds its old index and a kept row's
        // slot holds -1, so {-1, 1, 2, -1} for removing 1 and 2 out of four.
        assertArrayEquals(new int[] { -1, 1, 2, -1 }, remove.getIntArrayExtra("key_indexes_to_remove"));
    }

    @Test
    public void removeCurrentCityThenNothingLeftToMatch() throws Exception {
        AtomicInteger result = new AtomicInteger();
        mService.removeCurrentCity(Host.listener(result), "widget");
        assertEquals(1001, await(result));
        // Removing Seoul at index 0 shifts each remaining city down by one.
        assertEquals("0:Sydney 1:London 2:Tokyo", cities());

        // No current-location row any more, and index 7 is beyond the list: nothing is deleted.
        result.set(0);
        mService.removeCurrentCity(Host.listener(result), "widget");
        assertEquals(1002, await(result));
        // The reset is needed before each call because await only waits for a non-zero value and
        // would otherwise return the previous code at once.
        result.set(0);
        mService.removeCity(Host.listener(result), new int[] { 7 }, "widget");
        assertEquals(1002, await(result));
        assertEquals("0:Sydney 1:London 2:Tokyo", cities());
    }
}
