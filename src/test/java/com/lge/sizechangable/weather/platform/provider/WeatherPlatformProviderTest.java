/*
 * Exercises the weather content provider through the resolver, as a widget app would use it. One
 * test inserts, queries, updates and deletes city rows while an observer on the base URI records
 * each notification, and checks that lastChangedTime in the settings table moves off its initial
 * value. Another runs applyBatch: a failing step rolls the whole batch back, and a successful
 * batch notifies once. Two more tests read a stored city twice through
 * WeatherPlatformProviderUtils, expecting fixed slot counts, and call CryptManager's decrypt
 * twice.
 */
package com.lge.sizechangable.weather.platform.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 9: the weather content provider as a widget app uses it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPlatformProviderTest {
    /**
     * All helpers query through this resolver, and each cursor is closed by try-with-resources.
     */
    private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Filled by the observer's callback in arrival order; tests compare its size before and after
     * each operation.
     */
    private final List<Uri> mChanges = new ArrayList<>();

    /**
     * cityIndex is stored as text, such as "1"; names() sorts on that column.
     */
    private ContentValues city(String index, String name) {
        ContentValues row = new ContentValues();
        row.put("cityIndex", index);
        row.put("cityName", name);
        return row;
    }

    /**
     * Sorting on cityIndex makes the order follow the index, so after the batch moves Seoul to
     * index 2 the result reads "Sydney Seoul".
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = mCr.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] { "cityName" }, null, null,
                "cityIndex")) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Reads the first settings row; SettingProviderTest shows it starts as "0", so any other value
     * means a city change wrote it.
     */
    private String lastChangedTime() {
        try (Cursor c = mCr.query(WeatherProvider.SETTING_URI, new String[] { "lastChangedTime" }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * notifyForDescendants true lets URIs with an appended id, such as the one insert returns,
     * reach this observer as well.
     */
    private void observe() {
        mCr.registerContentObserver(WeatherProvider.WEATHER_PLATFORM_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                mChanges.add(uri);
            }
        });
    }

    @Test
    public void insertQueryUpdateDeleteNotifyObservers() {
        observe();
        Uri seoul = mCr.insert(WeatherProvider.WEATHER_PLATFORM_URI, city("0", "Seoul"));
        // The returned URI is the base URI with the new row id appended, so rebuilding it from
        // parseId gives the same URI.
        assertEquals(seoul, ContentUris.withAppendedId(WeatherProvider.WEATHER_PLATFORM_URI, ContentUris.parseId(seoul)));
        mCr.insert(WeatherProvider.WEATHER_PLATFORM_URI, city("1", "Sydney"));
        assertEquals("Seoul Sydney", names());
        // The first notification carries the inserted row's URI, not the base URI.
        assertEquals(seoul, mChanges.get(0));
        assertNotEquals("0", lastChangedTime());

        ContentValues rename = new ContentValues();
        rename.put("cityName", "London");
        assertEquals(1, mCr.update(WeatherProvider.WEATHER_PLATFORM_URI, rename, "cityIndex = ?", new String[] { "1" }));
        assertEquals("Seoul London", names());
        // Three notifications so far: one for each insert and one for the update.
        assertEquals(3, mChanges.size());

        // A delete that removes nothing does not notify; one that removes rows does.
        assertEquals(0, mCr.delete(WeatherProvider.WEATHER_PLATFORM_URI, "cityIndex = ?", new String[] { "5" }));
        assertEquals(3, mChanges.size());
        assertEquals(1, mCr.delete(WeatherProvider.WEATHER_PLATFORM_URI, "cityName = ?", new String[] { "Seoul" }));
        assertEquals("London", names());
        // The delete that removed Seoul added the fourth notification.
        assertEquals(4, mChanges.size());
    }

    @Test
    public void weatherInfoReadAgainHasItsSlotsOnce() {
        Uri seoul = mCr.insert(WeatherProvider.WEATHER_PLATFORM_URI, city("0", "Seoul"));
        WeatherPlatformProviderUtils utils = new WeatherPlatformProviderUtils(RuntimeEnvironment.getApplication());
        // The first read's result is discarded; reading the same id a second time must not add
        // slots again, so the lists hold 48 hours and 6 days rather than 96 and 12.
        utils.makeWeatherInfoFromProvider((int) ContentUris.parseId(seoul), RuntimeEnvironment.getApplication());
        WeatherInfoForDB info = utils.makeWeatherInfoFromProvider((int) ContentUris.parseId(seoul),
                RuntimeEnvironment.getApplication());
        assertEquals(48, info.Hours.size());
        assertEquals(6, info.Days.size());
    }

    @Test
    public void decryptWithoutAKeyFailsEveryTimeWithoutThrowing() {
        // The host has no Android keystore, so no key can be made and each decrypt gives null.
        CryptManager crypt = new CryptManager(RuntimeEnvironment.getApplication());
        // The same input is decrypted twice: a failed attempt must leave the manager usable,
        // returning null again instead of throwing.
        assertNull(crypt.decryptData("AAAAAAAAAAAAAAAAAAAAAA=="));
        assertNull(crypt.decryptData("AAAAAAAAAAAAAAAAAAAAAA=="));
    }

    @Test
    public void applyBatchIsAtomicAndNotifiesOnce() throws Exception {
        // Seoul is inserted before observe(), so its notification is not recorded.
        mCr.insert(WeatherProvider.WEATHER_PLATFORM_URI, city("0", "Seoul"));
        observe();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(WeatherProvider.WEATHER_PLATFORM_URI)
                .withValues(city("1", "Sydney")).build());
        ops.add(ContentProviderOperation.newUpdate(WeatherProvider.WEATHER_PLATFORM_URI)
                .withSelection("cityName = ?", new String[] { "Seoul" }).withValue("cityIndex", "2").build());
        // withExpectedCount(1) makes applyBatch throw OperationApplicationException when the
        // delete removes another number of rows; no Tokyo row exists, so it removes 0.
        ops.add(ContentProviderOperation.newDelete(WeatherProvider.WEATHER_PLATFORM_URI)
                .withSelection("cityName = ?", new String[] { "Tokyo" }).withExpectedCount(1).build());
        // A restore has asked for the database to be reopened.
        WeatherPlatformProvider.setRequestReload(true);
        try {
            mCr.applyBatch(WeatherProvider.AUTHORITY, ops);
            fail("the delete matched no row");
        } catch (OperationApplicationException expected) {
        }
        // Only Seoul remains: the Sydney insert and the index change, made before the failing
        // delete, were rolled back.
        assertEquals("Seoul", names());

        // Removing the delete leaves the insert and the update; clearing mChanges leaves only this
        // batch's notifications to check.
        ops.remove(2);
        mChanges.clear();
        // applyBatch returns one result per operation, so 2 here.
        assertEquals(2, mCr.applyBatch(WeatherProvider.AUTHORITY, ops).length);
        assertEquals("Sydney Seoul", names());
        // Exactly one notification, with the base URI rather than the inserted row's URI, and not
        // one per operation.
        assertEquals(Collections.singletonList(WeatherProvider.WEATHER_PLATFORM_URI), mChanges);
    }
}
