/*
 * Checks WeatherPlatformSettings' preference list: the update interval's alarm and stored value,
 * unit conversion of stored cities, and the city order row, which depends on the weather app being
 * installed. setUp stores one city in Celsius and m/s before building the screen. Tests act
 * through choose and tapRow on the preference fragment's list and read results back from the
 * setting and weather platform URIs through read.
 */
package com.lge.sizechangable.weather.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 22: update interval, units and the city order entry. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPlatformSettingsTest {
    /**
     * Positions in the preference list, in the order the fragment shows them. Reordering the
     * preferences would shift every one of these.
     */
    private static final int INTERVAL = 0;
    private static final int TEMP = 1;
    private static final int WIND = 2;
    private static final int CITY_ORDER = 3;

    private ActivityController<WeatherPlatformSettings> mController;
    private WeatherPlatformSettings mScreen;

    @Before
    public void setUp() {
        // A single city at 20 °C with 10 m/s wind, so the conversion results can be worked out by
        // hand.
        Host.storeCity("cityIndex", "0", "cityName", "Seoul", "locationID", "10101", "unitTemp", "C",
                "currentTemp", "20", "currentRealTemp", "20", "currentMaxTemp", "25", "currentMinTemp", "15",
                "unitSpeed", "m/s", "currentWindSpeed", "10");
        mController = Robolectric.buildActivity(WeatherPlatformSettings.class).setup();
        mScreen = mController.get();
    }

    @Test
    public void updateIntervalArmsOrCancelsTheUpdateAlarmAndIsStored() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mScreen.getSystemService(Context.ALARM_SERVICE));
        // "1 hour" stores "1" and schedules an alarm whose intent has the autoupdate action.
        choose(INTERVAL, "1 hour");
        assertEquals("1", setting("updateInterval"));
        assertEquals("com.lge.sizechangable.weather.action.autoupdate",
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals("1 hour", preference(INTERVAL).getSummary().toString());

        // "Manual" stores "0" and cancels the alarm, so none is left scheduled.
        choose(INTERVAL, "Manual");
        assertEquals("0", setting("updateInterval"));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void unitsAreStoredAndEveryStoredCityIsConverted() {
        // Picking the unit already in use converts nothing.
        choose(TEMP, "°C");
        // The current temperature stays "20", unchanged.
        assertEquals("20", city("currentTemp"));

        choose(TEMP, "°F");
        assertEquals("F", setting("tempUnit"));
        assertEquals("F", city("unitTemp"));
        // 20 °C × 9/5 + 32 = 68 °F.
        assertEquals(68.0, Double.parseDouble(city("currentTemp")), 0.01);

        choose(WIND, "mi/h");
        assertEquals("mi/h", setting("windUnit"));
        assertEquals("mi/h", city("unitSpeed"));
        // 10 m/s × 3600 / 1609.344 ≈ 22.369 mi/h, within 0.01 of 22.37.
        assertEquals(22.37, Double.parseDouble(city("currentWindSpeed")), 0.01);
    }

    @Test
    public void cityOrderIsEnabledOnlyWhenTheWeatherAppIsInstalled() {
        // Disabled while no package named com.lge.sizechangable.weather is installed.
        assertFalse(preference(CITY_ORDER).isEnabled());

        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.lge.sizechangable.weather";
        shadowOf(mScreen.getPackageManager()).installPackage(weather);
        // Pausing and resuming makes the screen check installed packages again.
        mController.pause().resume();
        assertTrue(preference(CITY_ORDER).isEnabled());
        tapRow(CITY_ORDER);
        // The tap starts the weather app's reorder activity, named by its class.
        Intent reorder = shadowOf(mScreen).getNextStartedActivity();
        assertEquals("com.lge.sizechangable.weather.activity.WeatherActivity_Reorder",
                reorder.getComponent().getClassName());
    }

    /** Taps the preference row and, once its dialog is drawn, picks an entry in it. */
    private void choose(int row, String entry) {
        tapRow(row);
        // The list dialog is drawn only after posted work runs, so the clock moves on 100 ms
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Each entry's text is compared as a CharSequence; an entry that matches nothing leaves
        // the dialog open, and the assertion below then fails.
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.contentEquals((CharSequence) items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
            }
        }
        // Idling lets the click's dismissal run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private void tapRow(int row) {
        // android.R.id.list inside the preferences fragment is the list that holds the preference
        // rows.
        ListView list = mScreen.getFragmentManager().findFragmentById(R.id.fragment_preferances)
                .getView().findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
    }

    private Preference preference(int row) {
        ListView list = mScreen.getFragmentManager().findFragmentById(R.id.fragment_preferances)
                .getView().findViewById(android.R.id.list);
        // The adapter's items are the Preference objects themselves.
        return (Preference) list.getItemAtPosition(row);
    }

    private String setting(String column) {
        return read(WeatherProvider.SETTING_URI, column);
    }

    private String city(String column) {
        return read(WeatherProvider.WEATHER_PLATFORM_URI, column);
    }

    private String read(Uri uri, String column) {
        // Only the first row is read, so each value comes from the one stored city or the single
        // settings row.
        try (Cursor c = mScreen.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
