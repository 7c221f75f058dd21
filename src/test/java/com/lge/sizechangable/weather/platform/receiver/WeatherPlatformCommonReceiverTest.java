/*
 * Drives the common receiver and the update services with broadcasts sent through Host, then
 * checks what is visible: which service starts with which action, city rows rewritten from the
 * weather servers that Host runs, alarms armed, broadcasts sent to the widget package, and a
 * location used for the current city. The static helpers store and read city rows, take the next
 * start of a service class from the shadow application's queue, create and start that service once
 * its start appears, and report whether both update workers are idle. The other receiver tests
 * import these helpers. Tests wait with Host.waitFor while the workers run.
 */
package com.lge.sizechangable.weather.platform.receiver;

import static com.lge.sizechangable.weather.platform.Host.alarm;
import static com.lge.sizechangable.weather.platform.Host.fixOnceAsked;
import static com.lge.sizechangable.weather.platform.Host.send;
import static com.lge.sizechangable.weather.platform.Host.setHome;
import static com.lge.sizechangable.weather.platform.Host.setUpdateInterval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorker;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorkerOnlyCurrent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Broadcasts the manifest gives WeatherPlatformCommonReceiver, delivered as the host delivers them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPlatformCommonReceiverTest {
    /**
     * Prefix of the app's own actions; tests append ALARM_UPDATE, autoupdate, update.currentonly
     * and others.
     */
    static final String ACTION = "com.lge.sizechangable.weather.action.";
    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    static final long HOUR = 3600000L;

    /**
     * A JUnit rule from Host around each test; the update tests read city names from what these
     * servers answer.
     */
    @Rule
    public final TestRule mServers = Host.weatherServers();

    @Before
    public void setUp() {
        // Set before every test; this home package counts as one without weather on the home
        // screen, which the from-elsewhere autoupdate case relies on.
        setHome("com.lge.launcher3");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A stored city as the app keeps it: a stand-in city id, the current-location flag, its last update. */
    static void store(String id, boolean current, long createdTime) {
        // The current-location city gets cityIndex "0" and every other city "1", so two
        // non-current cities share index 1.
        Host.storeCity("cityIndex", current ? "0" : "1", "CPName", Utils.getWeatherCPStr(app()), "locationID", id,
                "currentLocation", Boolean.toString(current), "createdTime", Long.toString(createdTime));
    }

    static String read(String column, String where, String... args) {
        try (Cursor c = app().getContentResolver().query(WeatherProvider.WEATHER_PLATFORM_URI,
                new String[] {column}, where, args, null)) {
            // Gives null both when no row matches and when the column holds null, so reading
            // currentTemp tells whether an update has written the row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The next start of a service of this class (earlier starts of other services are dropped), or null. */
    static Intent started(Class<?> cls) {
        // getNextStartedService removes each intent it returns, so starts of other classes skipped
        // here are lost to later calls.
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Once the service is started, the host creates it and hands it its intent. */
    static <T extends Service> T run(Class<T> cls) {
        // Polls for up to 20000 ms over all started services without consuming them, because the
        // start can come after the broadcast returns.
        assertTrue(cls.getSimpleName() + " started", Host.waitFor(() -> shadowOf(app()).getAllStartedServices()
                .stream().anyMatch(i -> cls.getName().equals(i.getComponent().getClassName())), 20000));
        // started() then takes the intent off the queue, and the service is created and handed it
        // as start id 1.
        return Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1).get();
    }

    /**
     * True only when the WeatherUpdateWorker flag and the current-only worker's private static
     * sIsOnProcessing, read by reflection, are both false. Tests pair this with a row check, so
     * they end only after the worker that wrote the row has finished.
     */
    static boolean workersIdle() {
        return !WeatherUpdateWorker.isOnProcessing()
                && !(Boolean) ReflectionHelpers.getStaticField(WeatherUpdateWorkerOnlyCurrent.class, "sIsOnProcessing");
    }

    @Test
    public void alarmUpdateRefreshesEveryStoredCityFromTheServer() {
        // Both cities are non-current with createdTime 1000 ms, so any larger value shows that the
        // row was rewritten.
        store("20101", false, 1000);
        store("40101", false, 1000);
        send(new Intent(ACTION + "ALARM_UPDATE"));
        run(WeatherUpdateService.class);
        // Waits for the second city's temperature and idle workers; each id then has the name the
        // servers give it: 20101 Sydney, 40101 London.
        assertTrue(Host.waitFor(() -> read("currentTemp", "locationID = ?", "40101") != null && workersIdle(), 30000));
        assertEquals("Sydney", read("cityName", "locationID = ?", "20101"));
        assertEquals("London", read("cityName", "locationID = ?", "40101"));
        // A createdTime above 1000 shows the update rewrote the row's time.
        assertTrue(Long.parseLong(read("createdTime", "locationID = ?", "20101")) > 1000);
        // The next update is set an interval (3 hours by default) later.
        assertTrue(alarm(ACTION + "autoupdate").triggerAtTime > System.currentTimeMillis() + 2 * HOUR);
    }

    @Test
    public void forceCurrentOnlyUpdatesTheCurrentCityFromTheFix() {
        // Grants the location permissions; without them a current-location city blocks updates, as
        // updateRequestsChooseWhatToUpdate shows.
        Host.grantLocation();
        store("10101", true, 1000);
        store("20101", false, 1000);
        send(new Intent(ACTION + "force.update.currentonly"));
        run(WeatherUpdateService.class);
        // Answers the single location request with these coordinates; the current row must then
        // hold Tokyo and id 50101 in place of 10101.
        fixOnceAsked(35.6762, 139.6503);
        assertTrue(Host.waitFor(() -> "Tokyo".equals(read("cityName", "currentLocation = ?", "true")) && workersIdle(), 30000));
        assertEquals("50101", read("locationID", "currentLocation = ?", "true"));
        // The forced current-only update leaves the non-current city 20101 unwritten.
        assertNull(read("currentTemp", "locationID = ?", "20101"));
    }

    @Test
    public void withoutAFixOnlyThePlainCurrentOnlyUpdateFallsBackToTheStoredCity() {
        Host.grantLocation();
        // With the GPS provider off, no location is delivered.
        Host.location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        store("10101", true, 1000);
        send(new Intent(ACTION + "force.update.currentonly"));
        WeatherUpdateService forced = run(WeatherUpdateService.class);
        // The forced request stops the service by itself without writing the current city.
        assertTrue(Host.waitFor(() -> shadowOf(forced).isStoppedBySelf() && workersIdle(), 30000));
        assertNull(read("currentTemp", "currentLocation = ?", "true"));

        // The plain request instead updates the stored city 10101, which the servers name
        // Jongno-gu.
        send(new Intent(ACTION + "update.currentonly"));
        run(WeatherUpdateService.class);
        assertTrue(Host.waitFor(() -> "Jongno-gu".equals(read("cityName", "currentLocation = ?", "true")) && workersIdle(), 30000));
    }

    @Test
    public void updateRequestsChooseWhatToUpdate() {
        // UPDATE_KEY_BY_USER true marks the request as the user's own.
        Intent byUser = new Intent(ACTION + "autoupdate").putExtra("UPDATE_KEY_BY_USER", true);
        send(byUser);
        Intent service = started(WeatherUpdateService.class);
        assertEquals(WeatherUpdateService.sACTION_UPDATE_ALL, service.getAction());
        assertEquals(4, service.getIntExtra("UPDATE_ACTION_TYPE", -1)); // a failure is shown as a toast

        send(new Intent(ACTION + "update.currentonly"));
        assertEquals(WeatherUpdateService.sACTION_UPDATE_CURRENT, started(WeatherUpdateService.class).getAction());

        // From the app: all cities while auto update is on, nothing while it is off.
        Intent fromApp = new Intent(ACTION + "autoupdate").putExtra("UPDATE_KEY_FROM_WHERE", "WeatherApp");
        send(fromApp);
        assertEquals(WeatherUpdateService.sACTION_UPDATE_ALL, started(WeatherUpdateService.class).getAction());
        // An interval of "0" turns auto update off, so the same app intent then starts nothing.
        setUpdateInterval("0");
        send(fromApp);
        assertNull(started(WeatherUpdateService.class));

        // From elsewhere, with no weather on the home screen: the current city only if another app uses it.
        Intent other = new Intent(ACTION + "autoupdate").putExtra("UPDATE_KEY_FROM_WHERE", "other");
        send(other);
        assertNull(started(WeatherUpdateService.class));
        // Registering a package as using the weather info is what lets the request from elsewhere
        // start a current-only update.
        new ThirdPartyAppManager(app()).setPackageUsingWeatherInfo("com.example.clock", true);
        send(other);
        assertEquals(WeatherUpdateService.sACTION_UPDATE_CURRENT, started(WeatherUpdateService.class).getAction());

        // A current-location city without the location permissions: no update until they are granted.
        store("10101", true, 1000);
        send(new Intent(ACTION + "ALARM_UPDATE"));
        send(byUser);
        assertNull(started(WeatherUpdateService.class));
        assertNull(shadowOf(app()).getNextStartedActivity()); // noticeui marks no permission mandatory
        Host.grantLocation();
        send(byUser);
        // After the grant, the same user request starts update-all.
        assertEquals(WeatherUpdateService.sACTION_UPDATE_ALL, started(WeatherUpdateService.class).getAction());
    }

    @Test
    public void systemEventsRearmTheAlarmUpdateAndTellTheWeatherApps() {
        long lastUpdate = System.currentTimeMillis() - HOUR;
        // The stored city's createdTime is what the alarm counts from after boot: lastUpdate + 3 *
        // HOUR, about 2 hours ahead.
        store("20101", false, lastUpdate);
        // Alarms do not outlive a reboot: the update alarm comes back, an interval after the last update.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(lastUpdate + 3 * HOUR, alarm(ACTION + "autoupdate").triggerAtTime, 1000);

        // While auto update is on, each of these five events starts update-all; started() consumes
        // each start, so each iteration sees only its own.
        for (String action : new String[] {Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, WeatherPlatformCommonReceiver.NETWORK_CONNECTED_ACTION}) {
            send(new Intent(action));
            assertEquals(action, WeatherUpdateService.sACTION_UPDATE_ALL, started(WeatherUpdateService.class).getAction());
        }
        // With auto update off, a locale change still starts a current-only update.
        setUpdateInterval("0");
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(WeatherUpdateService.sACTION_UPDATE_CURRENT, started(WeatherUpdateService.class).getAction());

        // Robolectric registers a manifest receiver with its actions but not the filter's package: scheme, so
        // the host hands this one, which carries the package's URI, to the receiver itself.
        new WeatherPlatformCommonReceiver().onReceive(app(),
                new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.lge.sizechangable.weather")));
        // The data-cleared notice is sent with an explicit component, the widget class.
        assertSent("com.lge.sizechangable.weather.action.data_cleared_by_user",
                "com.lge.sizechangable.weather.layout.WeatherWidget");

        // Replacing the app's own package starts PackageAddedCheckerService; once it runs, adding
        // the main weather package sends the package-added action to the boot receiver class.
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        run(PackageAddedCheckerService.class);
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lge.sizechangable.weather")));
        assertSent("com.lge.sizechangable.weather.weather_main_package_added",
                "com.lge.sizechangable.weather.layout.WeatherBootReceiver");
    }

    /**
     * Takes the first sent broadcast with the action and requires its explicit component to be the
     * given class; fails when no broadcast carried the action.
     */
    static void assertSent(String action, String receiverClass) {
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                assertEquals(receiverClass, sent.getComponent().getClassName());
                return;
            }
        }
        throw new AssertionError(action + " not sent");
    }

    @Test
    public void setupWizardAddsTheCurrentCityWhenLocationWasAgreed() throws Exception {
        // Location is on, but no agreement file exists yet, so finishing setup starts no update.
        Host.locationOn();
        Intent finished = new Intent("com.lge.setup_wizard.AUTORUNON");
        send(finished);
        assertNull(started(WeatherUpdateService.class));

        // The setup wizard keeps the user's answers in the device's file; the last one counts.
        File agreement = new File("/data/misc/user/0/agree_location");
        // Walks up to the highest missing ancestor of the file. Trace: if /data exists but
        // /data/misc does not, top becomes /data/misc and made is true; if all directories exist,
        // top is the file's own directory and made is false.
        File top = agreement.getParentFile();
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        boolean made = !top.exists();
        agreement.getParentFile().mkdirs();
        // The last answer here is Y, so the user agreed.
        Files.write(agreement.toPath(), "N,Y".getBytes());
        try {
            send(finished);
        } finally {
            agreement.delete();
            // Runs only when made is true, deleting from the file's directory up to and including
            // top, so only directories this test created are removed.
            for (File dir = agreement.getParentFile(); made && !dir.equals(top.getParentFile()); dir = dir.getParentFile()) {
                dir.delete();
            }
        }
        // The start was queued by the broadcast inside the try, while the file existed.
        run(WeatherUpdateService.class);
        // These coordinates resolve to London for the current city.
        fixOnceAsked(51.5074, -0.1278);
        assertTrue(Host.waitFor(() -> "London".equals(read("cityName", "currentLocation = ?", "true")) && workersIdle(), 30000));
    }

    @Test
    public void registeringAPackageArmsTheCurrentOnlyAlarmWhileAutoUpdateIsOff() {
        long lastUpdate = System.currentTimeMillis() - HOUR;
        store("10101", true, lastUpdate);
        // The intent names a package and whether it uses the weather info.
        Intent regist = new Intent("com.lge.sizechangable.weather.platform.action.regist.use_weather_info")
                .putExtra("packageName", "com.example.clock").putExtra("isUsing", true);
        send(regist);
        assertTrue(new ThirdPartyAppManager(app()).isOtherAppsUsingCurrentInfo());
        assertNull(alarm(ACTION + "update.currentonly")); // auto update on: the periodic update covers it

        setUpdateInterval("0");
        send(regist);
        // With auto update off, the current-only alarm is armed an interval after the current
        // city's last update: one hour ago plus 3 hours.
        assertEquals(lastUpdate + 3 * HOUR, alarm(ACTION + "update.currentonly").triggerAtTime, 1000);

        // Unregistering the only package clears the flag and removes the current-only alarm.
        send(regist.putExtra("isUsing", false));
        assertFalse(new ThirdPartyAppManager(app()).isOtherAppsUsingCurrentInfo());
        assertNull(alarm(ACTION + "update.currentonly"));
    }
}
