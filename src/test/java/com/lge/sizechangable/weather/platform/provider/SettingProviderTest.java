/*
 * Checks the settings content provider through the app's ContentResolver and through the provider
 * itself. The first test reads the single settings row and the single update-status row with the
 * row helper, updates each, and reads it back; a path under the same authority matches neither
 * table. The second test writes a version 1 database file whose setting table already has every
 * column, builds the provider directly, and expects it to serve one update-status row.
 */
package com.lge.sizechangable.weather.platform.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lge.sizechangable.weather.export.WeatherProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the settings provider's two tables, as a widget app reads and writes them. */
@RunWith(RobolectricTestRunner.class)
public class SettingProviderTest {
    /**
     * Every query and update in the first test goes through this resolver, which routes the
     * provider URIs by their authority.
     */
    private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queries the URI for just the named columns and joins their string values with single spaces.
     * It asserts the table holds exactly one row, so a second row would fail here rather than be
     * ignored. Example: tempUnit and windUnit holding C and m/s give "C m/s".
     */
    private String row(Uri uri, String... columns) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = mCr.query(uri, columns, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            for (int i = 0; i < columns.length; i++) {
                sb.append(c.getString(i)).append(' ');
            }
        }
        // trim drops the space appended after the last value.
        return sb.toString().trim();
    }

    @Test
    public void queryAndUpdateBothTables() {
        // Filled at first start from the app's preferences: 3 hours, Celsius, m/s.
        assertEquals("3 C m/s 0", row(WeatherProvider.SETTING_URI, "updateInterval", "tempUnit", "windUnit",
                "lastChangedTime"));
        // The update-status row starts with isOnProcessing stored as the text "false".
        assertEquals("false", row(WeatherProvider.UPDATE_STATUS_URI, "isOnProcessing"));

        ContentValues values = new ContentValues();
        values.put("isOnProcessing", "true");
        // With a null selection, update returns the number of rows changed; 1 means the single row
        // was written, and row() then shows the new text.
        assertEquals(1, mCr.update(WeatherProvider.UPDATE_STATUS_URI, values, null, null));
        assertEquals("true", row(WeatherProvider.UPDATE_STATUS_URI, "isOnProcessing"));
        values = new ContentValues();
        values.put("tempUnit", "F");
        // This ContentValues holds only tempUnit, so the other setting columns keep their values.
        assertEquals(1, mCr.update(WeatherProvider.SETTING_URI, values, null, null));
        assertEquals("F", row(WeatherProvider.SETTING_URI, "tempUnit"));

        // Other paths match neither table.
        Uri other = Uri.parse("content://" + WeatherProvider.SETTING_AUTHORITY + "/other");
        // An unmatched path gives a null cursor rather than an empty one, and update returns 0;
        // the tempUnit values are reused only so there is something to write.
        assertNull(mCr.query(other, null, null, null, null));
        assertEquals(0, mCr.update(other, values, null, null));
    }

    @Test
    public void upgradeFromVersion1RecreatesBothTablesWhenTheColumnCannotBeAdded() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first makes openOrCreateDatabase build a new file, so only the two tables below
        // exist and the version is the one set here.
        context.deleteDatabase("WEATHER_SETTING.db");
        // A version 1 file whose setting table already has the column that the upgrade adds.
        try (SQLiteDatabase db = context.openOrCreateDatabase("WEATHER_SETTING.db", Context.MODE_PRIVATE, null)) {
            db.execSQL("CREATE TABLE weatherSetting (_id integer primary key autoincrement, updateInterval TEXT, "
                    + "tempUnit TEXT, windUnit TEXT, lastChangedTime TEXT)");
            db.execSQL("CREATE TABLE weatherUpdate (_id integer primary key autoincrement, isOnProcessing TEXT)");
            // try-with-resources closes this handle before the provider opens the same file.
            db.setVersion(1);
        }
        // Building the provider runs its onCreate; the query below goes to this instance, not
        // through the resolver.
        SettingProvider provider = Robolectric.buildContentProvider(SettingProvider.class).create().get();
        try (Cursor c = provider.query(WeatherProvider.UPDATE_STATUS_URI, null, null, null, null)) {
            // The file was made with an empty update-status table, so a count of 1 shows the
            // provider filled that row while opening the old file.
            assertEquals(1, c.getCount());
        }
    }
}
