/*
 * Drives MainActivity under Robolectric against the served WeatherPlatform service and the stubbed
 * weather servers. It covers the Current, provider, update, navigation and unbind buttons, the
 * city list's tap and long-press delete, and results that arrive off the main thread or after the
 * service dies. setUp serves the service and sets up a new activity for each test. tapCurrent
 * turns location on and waits until the service asks for a fix, after which Host.sendFix completes
 * the request. rowCount reads row counts back through the provider.
 */
package com.lge.sizechangable.weather.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.sizechangable.weather.export.IWeatherInfoListener;
import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 18: the launcher test screen, its buttons, its city list and the details screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestRule mServers = Host.weatherServers();

    private MainActivity mActivity;

    /**
     * Runs before each test: the service is served first, so any bind the screen makes is answered
     * with its binder.
     */
    @Before
    public void setUp() {
        Host.serveWeatherPlatform();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void buttonsAddTheCurrentCityAndOpenEachScreen() {
        // While the request runs the button reads cancel; the fix then lets the service resolve
        // and store the current city, and the button returns to Current.
        Button current = tapCurrent();
        assertEquals("cancel", current.getText().toString());
        Host.sendFix(37.5735, 126.9788);
        assertTrue(Host.waitFor(() -> "Current".contentEquals(current.getText()), 15000));
        assertEquals("unbind ok!", text(R.id.status_textview));
        assertTrue(text(R.id.test_binding).contains("Jongno-gu(true)"));
        ListView list = mActivity.findViewById(R.id.listView);
        // Two items: the header, and the stored current city at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Jongno-gu", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.name)).getText().toString());

        Button cp = mActivity.findViewById(R.id.changeCP);
        cp.performClick();
        // One tap shows WN; two more taps come round to Acc.
        assertEquals("WN", cp.getText().toString());
        cp.performClick();
        cp.performClick();
        assertEquals("Acc", cp.getText().toString());

        mActivity.findViewById(R.id.update).performClick();
        // Update sends the auto-update broadcast flagged as asked for by the user.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lge.sizechangable.weather.action.autoupdate".equals(i.getAction())
                        && i.getBooleanExtra("UPDATE_KEY_BY_USER", false)));

        mActivity.findViewById(R.id.getCityByID).performClick();
        // Each button starts its screen; nextScreen pops the recorded start, so each check sees
        // the latest tap's screen.
        assertEquals(WeatherActivity_FindCity.class.getName(), nextScreen());
        mActivity.findViewById(R.id.remove).performClick();
        assertEquals(RemoveCityActivity.class.getName(), nextScreen());
        mActivity.findViewById(R.id.settings).performClick();
        assertEquals(WeatherPlatformSettings.class.getName(), nextScreen());
    }

    @Test
    public void currentTappedAgainWhileRequestingCancelsTheRequest() {
        Button current = tapCurrent();
        current.performClick();
        assertEquals("onCancel", current.getText().toString());
        // The tap cancels through the bound service; it does not bind a second time.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // The fix arrives after the cancel: the request ends with 800 and stores nothing.
        Host.sendFix(37.5735, 126.9788);
        assertTrue(Host.waitFor(() -> "Current".contentEquals(current.getText()), 15000));
        // The cancelled request reports failure with a toast and stores no row.
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowCount());
    }

    @Test
    public void tappedCityShowsItsDetailsAndLongPressDeletesThePressedCity() {
        // Two rows; the header occupies list position 0, so Seoul is at 1 and Tokyo at 2.
        storeCity("0", "Seoul", "10101");
        storeCity("1", "Tokyo", "50101");
        ListView list = mActivity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The details screen is built from the intent the tap started, and it shows the tapped
        // city's fields.
        ShowDetailActivity detail = Robolectric.buildActivity(ShowDetailActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.status_textview)).getText().toString()
                .contains("cityName : Seoul"));

        // Deleting before the service is bound only asks to bind first.
        longPress(list, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Binding service, first."), 2000));

        Button current = tapCurrent();
        // After binding, the long press on position 1 offers to delete Seoul; the dialog's message
        // is that row's locationID, 10101.
        AlertDialog delete = longPress(list, 1);
        assertEquals("10101", shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The provider's change refreshes the list.
        assertTrue(ScreenHost.waitFor(() -> list.getChildCount() == 2, 5000));
        // Only Tokyo remains, now at position 1 after the header.
        assertEquals(1, rowCount());
        assertEquals("Tokyo", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());

        mActivity.findViewById(R.id.unbind).performClick();
        assertTrue(Host.waitFor(() -> "unbind ok!".equals(text(R.id.status_textview)), 2000));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // The current-city request still running in the service is finished by a fix; its result
        // comes after the stored row and the provider's notification.
        Host.sendFix(37.5735, 126.9788);
        assertTrue(Host.waitFor(() -> "Current".contentEquals(current.getText()), 15000));
        // Two rows: Tokyo, and the current city the service stored after the unbind.
        assertEquals(2, rowCount());
    }

    @Test
    public void resultOnABinderThreadIsShownOnTheMainThread() throws Exception {
        // The screen's private listener, which the service calls with the current city, is read by
        // reflection.
        IWeatherInfoListener listener = (IWeatherInfoListener) field("mRequestCurrentlistener");
        WeatherInfo info = new WeatherInfo();
        info.mCityName = "Jongno-gu";
        Throwable[] thrown = {null};
        // A separate thread plays the binder thread. Anything the call throws is kept in thrown,
        // because an exception on another thread would not fail the test.
        Thread binder = new Thread(() -> {
            try {
                listener.onResult(100, info);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        binder.start();
        binder.join();
        assertNull(thrown[0]);
        // waitFor idles the main looper, where the listener's result is shown.
        assertTrue(Host.waitFor(() -> text(R.id.test_binding).contains("Jongno-gu"), 2000));
    }

    @Test
    public void serviceDeathUnbindsOnceAndTheResultAndUnbindDoNotAgain() {
        Button current = tapCurrent();
        // The host kills the service. A device throws on a second unbind of the connection.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(mActivity, WeatherPlatform.class));
        // With the connection already reported lost, the running request still completes and
        // stores its city.
        Host.sendFix(37.5735, 126.9788);
        assertTrue(Host.waitFor(() -> "Current".contentEquals(current.getText()), 15000));
        assertEquals(1, rowCount());
        mActivity.findViewById(R.id.unbind).performClick();
        // The unbind tap after the disconnect records exactly one unbind.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void listWithoutTheProviderShowsOnlyTheHeader() {
        // Clears the provider for the weather authority, so the new screen's query finds none.
        ShadowContentResolver.registerProviderInternal(WeatherProvider.WEATHER_PLATFORM_URI.getAuthority(), null);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One item: the header alone.
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** With location on, taps Current and waits until the service's request asks for a fix. */
    private Button tapCurrent() {
        Host.locationOn();
        Button current = mActivity.findViewById(R.id.current);
        current.performClick();
        assertTrue(Host.waitFor(Host::isSeeking, 5000));
        return current;
    }

    /** Presses the row for a long press and lifts the finger: the Delete dialog, and no details screen. */
    private AlertDialog longPress(ListView list, int position) {
        // Waits until the row at position has been laid out as a child of the list.
        assertTrue(ScreenHost.waitFor(() -> list.getChildCount() > position, 5000));
        View row = list.getChildAt(position);
        // The touch point is 10 pixels in from the row's left edge, at its vertical middle.
        float x = row.getLeft() + 10;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down past the tap and long-press timeouts plus 100 ms, so the long
        // press fires before ACTION_UP and the up does not count as a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press must not also open the details screen.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Stores a row with the given index, name and locationID, marked as not the current location.
     */
    private void storeCity(String cityIndex, String name, String locationId) {
        Host.storeCity("cityIndex", cityIndex, "CPName", "ACCU", "cityName", name, "locationID", locationId,
                "currentLocation", "false", "createdTime", Long.toString(System.currentTimeMillis()));
    }

    private int rowCount() {
        try (Cursor c = mActivity.getContentResolver().query(WeatherProvider.WEATHER_PLATFORM_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a private field of the activity under test.
     */
    private Object field(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mActivity);
    }

    private String nextScreen() {
        return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
    }
}
