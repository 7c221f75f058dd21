/*
 * Sends the backup framework's broadcasts through Host.send and checks what WeatherBackupReceiver
 * does with them. The round-trip test backs up a stored city and a Fahrenheit setting, wipes the
 * databases and preferences, then restores. It checks the data, the notice broadcast to the
 * weather app and a newly opened SettingProvider. BNRLastStatus' static fields carry completion
 * from the receiver, so each is reset to null before its broadcast and polled afterwards. The
 * query test compares the reported size with the files on disk.
 */
package com.lge.sizechangable.weather.platform.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lge.bnr.framework.BNRLastStatus;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.provider.SettingProvider;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProvider;
import com.lge.sizechangable.weather.platform.util.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The backup framework's broadcasts to the manifest's WeatherBackupReceiver. */
@RunWith(RobolectricTestRunner.class)
public class WeatherBackupReceiverTest {
    /**
     * The action the receiver handles for both backup and restore; BNR_MODE picks which one.
     */
    private static final String REQUEST = WeatherBackUpConstant.sWEATHER_REQUEST_WEATHER_INTENT;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupThenRestoreOnACleanAppBringsCitiesAndSettingsBack() {
        // createdTime "1" is stored so the restored row can be shown to carry a new value.
        Host.storeCity("cityIndex", "0", "cityName", "Seoul", "createdTime", "1");
        // The settings screen keeps the unit in the preferences and in the setting provider.
        app.getSharedPreferences(SettingUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingUtils.TEMP_UNIT_KEY, "1").commit();
        // The same unit is written to the setting provider, matching what the settings screen
        // keeps.
        ContentValues unit = new ContentValues();
        unit.put("tempUnit", "F");
        app.getContentResolver().update(WeatherProvider.SETTING_URI, unit, null, null);

        // Cleared so the poll below can only be satisfied by this backup.
        BNRLastStatus.backupComplete = null;
        Host.send(new Intent(REQUEST).putExtra("BNR_MODE", 1));
        assertTrue(Host.waitFor(() -> BNRLastStatus.backupComplete != null, 10000));
        // The test expects fail code 0 for a successful backup.
        assertEquals(0, BNRLastStatus.backupComplete.getFailCode());

        // Clear the app's data; the weather provider reopens its database as its reload flag says.
        for (String db : WeatherBackUpConstant.BACKUP_DB) {
            // Deletes every database named in BACKUP_DB, so the restore has to bring them back.
            app.deleteDatabase(db + ".db");
        }
        app.deleteSharedPreferences(SettingUtils.PREFERENCE_NAME);
        // Without the reload flag the provider would keep reading the database it opened before
        // the delete.
        WeatherPlatformProvider.setRequestReload(true);
        assertEquals(0, cities().size());

        BNRLastStatus.restoreComplete = null;
        Host.send(new Intent(REQUEST).putExtra("BNR_MODE", 2));
        assertTrue(Host.waitFor(() -> BNRLastStatus.restoreComplete != null, 10000));
        assertEquals(0, BNRLastStatus.restoreComplete.getFailCode());

        assertEquals("[Seoul]", cities().toString());
        try (Cursor c = query(WeatherProvider.WEATHER_PLATFORM_URI, "createdTime")) {
            c.moveToFirst();
            // The restored row carries a createdTime other than the "1" it was backed up with.
            assertNotEquals("1", c.getString(0));
        }
        assertEquals(SettingUtils.TEMP_UNIT_VALUE_F, SettingUtils.getTempUnit(app));
        // The first broadcast with the restore action must be addressed to the weather app's
        // package.
        Intent told = shadowOf(app).getBroadcastIntents().stream().filter(i ->
                "com.lge.sizechangable.weather.platform.action.bnr.restore".equals(i.getAction()))
                .findFirst().get();
        assertEquals("com.lge.sizechangable.weather", told.getPackage());
        // The setting provider, as a restarted process opens it, reads the restored database.
        Robolectric.setupContentProvider(SettingProvider.class, WeatherProvider.SETTING_AUTHORITY);
        try (Cursor c = query(WeatherProvider.SETTING_URI, "tempUnit")) {
            c.moveToFirst();
            assertEquals("F", c.getString(0));
        }
    }

    @Test
    public void queryAnswersThePackageAndOnlyForABackupTheSizeOfItsFiles() {
        app.getSharedPreferences(SettingUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingUtils.TEMP_UNIT_KEY, "1").commit();
        // The expected size is the preferences file plus every file in the databases directory.
        long size = new File(app.getDataDir(), "shared_prefs/" + SettingUtils.PREFERENCE_NAME + ".xml").length();
        assertTrue(size > 0);
        for (File db : new File(app.getDataDir(), "databases").listFiles()) {
            size += db.length();
        }

        // Mode 1 asks about a backup and mode 2 about a restore; each reply is checked below.
        Host.send(new Intent("com.lge.bnr.intent.action.QUERY").putExtra("BNR_MODE", 1));
        Host.send(new Intent("com.lge.bnr.intent.action.QUERY").putExtra("BNR_MODE", 2));

        // "REPONSE" is matched exactly as the receiver spells the action.
        List<Intent> replies = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.lge.bnr.REPONSE".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(2, replies.size());
        assertEquals(app.getPackageName(), replies.get(0).getStringExtra("sPackageName"));
        assertEquals(size, replies.get(0).getLongExtra("BackupSize", -1));
        assertEquals(app.getPackageName(), replies.get(1).getStringExtra("sPackageName"));
        // The restore reply carries the package name but no BackupSize extra.
        assertFalse(replies.get(1).hasExtra("BackupSize"));
    }

    /**
     * Names of all stored cities in cursor order; empty when the provider has no rows.
     */
    private List<String> cities() {
        List<String> names = new ArrayList<>();
        try (Cursor c = query(WeatherProvider.WEATHER_PLATFORM_URI, "cityName")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * The caller must close the returned cursor, as every use here does with try-with-resources.
     */
    private Cursor query(Uri uri, String column) {
        return app.getContentResolver().query(uri, new String[] {column}, null, null, null);
    }
}
