/*
 * Drives RemoveCityActivity against three cities stored through Host, checking row selection, the
 * select-all box, the confirm-then-delete flow and unbinding after the platform service dies.
 * setUp stores the cities before building the activity, so its list is filled on creation. Each
 * test reads the screen through the helpers at the bottom, which inflate adapter rows directly
 * instead of reading laid-out children. The delete test then queries the provider to see which
 * rows survived and how they were renumbered.
 */
package com.lge.sizechangable.weather.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: checking stored cities, confirming and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class RemoveCityActivityTest {
    /**
     * Kept so the service test can take the activity through pause, stop and destroy itself.
     */
    private ActivityController<RemoveCityActivity> mController;
    private RemoveCityActivity mScreen;
    private ListView mList;

    @Before
    public void setUp() {
        // Must run before the activity is built, because the service test expects the screen to
        // have bound a connection by the time it looks.
        Host.serveWeatherPlatform();
        String[] names = {"Seoul", "Tokyo", "London"};
        for (int i = 0; i < names.length; i++) {
            // Rows get cityIndex 0, 1, 2 and locationID 100, 101, 102 in array order, so list row
            // 0 is Seoul, row 1 Tokyo and row 2 London.
            Host.storeCity("cityIndex", Integer.toString(i), "cityName", names[i], "district", names[i],
                    "locationID", Integer.toString(100 + i), "currentLocation", "false");
        }
        // setup() runs create, start and resume, so the list adapter is populated before any test
        // touches it.
        mController = Robolectric.buildActivity(RemoveCityActivity.class).setup();
        mScreen = mController.get();
        mList = mScreen.findViewById(R.id.weather_activity_delete_list);
    }

    @Test
    public void checkedCitiesAreDeletedAfterTheConfirmation() {
        // With no row checked, the done button starts disabled.
        assertFalse("nothing checked, nothing to confirm", done().isEnabled());
        // Checking rows 0 and 2 (Seoul and London) leaves Tokyo as the only unchecked row.
        tapRow(0);
        tapRow(2);
        assertEquals("2 selected", count());
        done().performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete selected cities?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The deletion finishes the activity asynchronously, so isFinishing is polled for up to
        // five seconds instead of being asserted at once.
        assertTrue(Host.waitFor(mScreen::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(mScreen).getResultCode());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Only Tokyo remains, and its cityIndex reads "0" although it was stored as "1", so
        // deleting also renumbers the surviving cities from zero.
        try (Cursor c = mScreen.getContentResolver().query(WeatherProvider.WEATHER_PLATFORM_URI,
                new String[] {"cityName", "cityIndex"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Tokyo", c.getString(0));
            assertEquals("0", c.getString(1));
        }
    }

    @Test
    public void selectAllBoxChecksEveryRowAndUncheckingClearsThem() {
        // The select-all box lives in the action bar's custom view, not in the activity's content
        // view.
        CheckBox all = mScreen.getActionBar().getCustomView()
                .findViewById(R.id.weather_activity_delete_actionbar_select_all_checkbox);
        all.performClick();
        assertEquals("3 selected", count());
        assertTrue(done().isEnabled());
        // rowCheck inflates a new row for each position, so the checked state it shows must come
        // from the adapter's data.
        for (int i = 0; i < 3; i++) {
            assertTrue(rowCheck(i).isChecked());
        }
        // A second click unchecks every row: the counter returns to zero and done is disabled
        // again.
        all.performClick();
        assertEquals("0 selected", count());
        assertFalse(done().isEnabled());
        assertFalse(rowCheck(1).isChecked());
    }

    @Test
    public void serviceDeathThenCloseDoesNotUnbindAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling the main looper lets the pending bind complete, so a connection is recorded
        // before the test reaches for index 0.
        shadowOf(Looper.getMainLooper()).idle();
        // The host kills the service; a second unbind of the connection throws, as on a device.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, WeatherPlatform.class));
        // From here any further unbind throws IllegalArgumentException. Destroy must therefore
        // finish without that exception escaping, with exactly one recorded unbind.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        mController.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private void tapRow(int position) {
        // The position doubles as the row id, and the view passed is a newly inflated row, because
        // the list is never measured or laid out.
        mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, position);
    }

    private CheckBox rowCheck(int position) {
        // Inflates a new row, as tapRow does, and returns its check box.
        return mList.getAdapter().getView(position, null, mList).findViewById(R.id.weather_activity_delete_item_check);
    }

    private android.view.View done() {
        return mScreen.findViewById(R.id.weather_activity_delete_button_done);
    }

    private String count() {
        // Reads the "N selected" counter from the action bar's custom view.
        return ((TextView) mScreen.getActionBar().getCustomView()
                .findViewById(R.id.weather_activity_delete_actionbar_number)).getText().toString();
    }
}
