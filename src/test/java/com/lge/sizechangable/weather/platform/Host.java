package com.lge.sizechangable.weather.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.lge.sizechangable.weather.export.IWeatherServiceCommonListener;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.search.RequestDbSearchRunnable;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.stub.WeatherServerStub;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric: it creates the WeatherPlatform service that a screen binds,
 * delivers broadcasts, grants location and gives fixes, and sets up the device and app state the
 * tests start from.
 */
public final class Host {
    public static final String SERVICE_ACTION = "com.lge.sizechangable.weather.platform.service.WeatherPlatform";

    private Host() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent a client binds the WeatherPlatform service with. */
    public static Intent serviceIntent() {
        return new Intent(SERVICE_ACTION).setClassName(app(), WeatherPlatform.class.getName());
    }

    /** Creates the service, binds it as the system would for {@code intent}, and answers every bind with it. */
    public static IBinder serveWeatherPlatform(Intent intent) {
        Application app = app();
        WeatherPlatform service = Robolectric.buildService(WeatherPlatform.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherPlatform.class), binder);
        return binder;
    }

    public static IBinder serveWeatherPlatform() {
        return serveWeatherPlatform(serviceIntent());
    }

    /** Runs the main looper until {@code done} holds or the time is up; worker threads post back to it. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The weather servers' stand-in, running on loopback for each test of the class that holds this rule. */
    public static TestRule weatherServers() {
        return new ExternalResource() {
            @Override
            protected void before() {
                WeatherServerStub.start();
            }

            @Override
            protected void after() {
                WeatherServerStub.stop();
            }
        };
    }

    /** Sends a broadcast to the app's package and lets the main looper deliver it to the manifest's receivers. */
    public static void send(Intent intent) {
        app().sendBroadcast(intent.setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm set for a broadcast of this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** The user grants the app's location permissions. */
    public static void grantLocation() {
        shadowOf(app()).grantPermissions(WeatherPlatform.sPermissions);
    }

    /** Location permissions granted, and location with both its providers switched on. */
    public static void locationOn() {
        grantLocation();
        location().setLocationEnabled(true);
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static ShadowLocationManager location() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** True once every enabled provider but passive has a location request waiting for a fix. */
    public static boolean isSeeking() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        boolean asked = !location().getLocationUpdateListeners().isEmpty();
        for (String provider : lm.getProviders(true)) {
            asked &= LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || !location().getLocationRequests(provider).isEmpty();
        }
        return asked;
    }

    public static void sendFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        location().simulateLocation(fix);
    }

    /** The host's location fix, given once the app has asked for updates. */
    public static void fixOnceAsked(double lat, double lon) {
        assertTrue(waitFor(Host::isSeeking, 20000));
        sendFix(lat, lon);
    }

    /** The country the device build is made for, read by Utils.getTarget_country(). */
    public static void targetCountry(String country) {
        ShadowSystemProperties.override("ro.vendor.lge.build.target_country", country);
    }

    /** The host's home screen app. */
    public static void setHome(String packageName) {
        ResolveInfo home = new ResolveInfo();
        home.isDefault = true;
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = packageName + ".Home";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Utils keeps the weather provider in a static field, which outlives a test: moves it on to {@code cp}. */
    public static void useProvider(Utils.WeatherCP cp) {
        while (Utils.getWeatherCP(app()) != cp) {
            Utils.changeCP();
        }
    }

    /** The update interval in hours ("0": manual), stored as the settings screen stores it. */
    public static void setUpdateInterval(String hours) {
        app().getSharedPreferences(SettingUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingUtils.REFRESH_PERIOD_KEY, hours).commit();
    }

    /** Stores a city row through the weather provider: column names and their values, in pairs. */
    public static void storeCity(String... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app().getContentResolver().insert(WeatherProvider.WEATHER_PLATFORM_URI, row);
    }

    /** A widget's listener that keeps the result code it is told. */
    public static IWeatherServiceCommonListener listener(AtomicInteger result) {
        return new IWeatherServiceCommonListener.Stub() {
            @Override
            public void onResult(int code) {
                result.set(code);
            }
        };
    }

    /**
     * Robolectric keeps the app's statics from test to test, while each test starts with empty app
     * data: the "city database copied" flag is set back to how a new process starts it.
     */
    public static void newProcessCityDatabase() throws ReflectiveOperationException {
        cityDatabaseCopied().setBoolean(null, false);
    }

    /** True once the bundled city database has been copied into the app's data. */
    public static boolean isCityDatabaseReady() {
        try {
            return cityDatabaseCopied().getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field cityDatabaseCopied() throws NoSuchFieldException {
        Field copied = RequestDbSearchRunnable.class.getDeclaredField("sDbPrepared");
        copied.setAccessible(true);
        return copied;
    }
}
