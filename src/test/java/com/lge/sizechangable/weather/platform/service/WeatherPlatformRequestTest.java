/*
 * Drives the IWeatherService requests through the bound binder while the rule's weather servers
 * answer the fetches. Results are checked in the listener callbacks and in the rows stored behind
 * WeatherProvider. setUp turns location on, selects the AccuWeather provider and binds a fresh
 * service. Several tests loop three times, calling Utils.changeCP after each pass so that each
 * provider runs once. The provider choice is static, so tearDown sets AccuWeather again to keep it
 * from leaking into the next test. Waits go through Host.waitFor with long bounds, because
 * requests finish on other threads.
 */
package com.lge.sizechangable.weather.platform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.LocationManager;

import com.lge.sizechangable.weather.export.IWeatherInfoListener;
import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.IWeatherServiceCommonListenerWithLocation;
import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.request.LocationSeeker;
import com.lge.sizechangable.weather.platform.request.LocationSeekerListener;
import com.lge.sizechangable.weather.platform.request.RequestParserForKWeather;
import com.lge.sizechangable.weather.platform.request.RequestParserForWNews;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorker;
import com.lge.sizechangable.weather.stub.WeatherServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 1 to 5 of IWeatherService through the bound binder, against the weather stand-in: adding
 * the current location and a city by id, reading the current city, cancelling, updating.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherPlatformRequestTest {

    /**
     * These permissions are denied, and then granted again, in the failure test to reach the
     * no-permission code.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * The failure test stops these servers and points the HTTP proxy at their old port so that
     * every fetch fails.
     */
    @Rule
    public final TestRule mServers = Host.weatherServers();

    private Application mApp;
    private ContentResolver mResolver;
    private IWeatherService mService;

    /** What a widget hears: the onGetLocation codes, then the result. */
    private static class Client extends IWeatherInfoListener.Stub {
        /**
         * A plain list, appended on the callback thread; it is read only after await has seen a
         * result.
         */
        final List<Integer> locations = new ArrayList<>();
        /**
         * Volatile because the callback thread writes it while await polls it from the test
         * thread; null means the request has not finished.
         */
        volatile Integer result;
        WeatherInfo info;

        @Override
        public void onResult(int r, WeatherInfo w) {
            // info is written before the volatile result, so a thread that sees a non-null result
            // also sees this info.
            info = w;
            result = r;
        }

        @Override
        public void onGetLocation(int r) {
            locations.add(r);
        }
    }

    /**
     * Listener for updateCitiesWithLocationListener; only the final code is checked, so the
     * location codes are dropped.
     */
    private static class UpdateClient extends IWeatherServiceCommonListenerWithLocation.Stub {
        volatile Integer result;

        @Override
        public void onResult(int r) {
            result = r;
        }

        @Override
        public void onGetLocation(int r) {
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        Host.locationOn();
        Host.useProvider(Utils.WeatherCP.WEATHER_CP_ACCU);
        mService = IWeatherService.Stub.asInterface(Host.serveWeatherPlatform());
    }

    @After
    public void tearDown() {
        Host.useProvider(Utils.WeatherCP.WEATHER_CP_ACCU);
    }

    /**
     * A null id asks for the current location and any other value asks by id. It returns without
     * waiting, so the caller can act while the request runs, for example by supplying a fix or
     * cancelling.
     */
    private Client request(String locationId) throws Exception {
        Client client = new Client();
        if (locationId == null) {
            mService.requestCityByGeoLocation(client, "test");
        } else {
            mService.requestCityByLocationId(client, locationId, "test");
        }
        return client;
    }

    private static void await(Client client) {
        // A missing result fails the test after 60 seconds instead of letting it hang.
        assertTrue(Host.waitFor(() -> client.result != null, 60000));
    }

    private Client addCurrentLocation(double lat, double lon) throws Exception {
        Client client = request(null);
        // The fix is supplied after the request has started, so the location lookup it triggers is
        // the one that receives it.
        Host.fixOnceAsked(lat, lon);
        await(client);
        return client;
    }

    private Client addCity(String locationId) throws Exception {
        Client client = request(locationId);
        await(client);
        return client;
    }

    /** The stored row of the city, or the current-location row for null. */
    private ContentValues row(String locationId) {
        // For example, row("20101") selects currentLocation = "false" and locationID = "20101",
        // while row(null) selects the single row with currentLocation = "true".
        String where = locationId == null ? "currentLocation = ?" : "currentLocation = ? AND locationID = ?";
        String[] args = locationId == null ? new String[] {"true"} : new String[] {"false", locationId};
        try (Cursor c = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, null, where, args, null)) {
            // More than one match would mean a duplicate row for the same city.
            assertTrue(c.getCount() <= 1);
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    private void clearCities() {
        // A null selection deletes every row, so each provider pass starts from an empty list.
        mResolver.delete(WeatherProvider.WEATHER_PLATFORM_URI, null, null);
    }

    /**
     * Updates every stored city and waits until the worker is done: it reports its result before
     * it applies the batch and clears its flag.
     */
    private int updateAll() throws Exception {
        AtomicInteger result = new AtomicInteger();
        mService.updateCities(Host.listener(result), "test");
        // A non-zero result alone is not enough: the worker may still be writing rows, so the wait
        // also needs its processing flag to be clear.
        assertTrue(Host.waitFor(() -> result.get() != 0 && !WeatherUpdateWorker.isOnProcessing(), 60000));
        return result.get();
    }

    /**
     * key null checks the current-location row. The three temperature checks show that the
     * current, hourly and daily weather were all filled in, not left as "NA".
     */
    private void assertStored(String cpName, String key, String id, String city, String lat) {
        ContentValues row = row(key);
        assertEquals(cpName, row.getAsString("CPName"));
        assertEquals(id, row.getAsString("locationID"));
        assertEquals(city, row.getAsString("cityName"));
        assertEquals(lat, row.getAsString("latitude"));
        assertEquals("C", row.getAsString("unitTemp"));
        assertNotEquals("NA", row.getAsString("currentTemp"));
        assertNotEquals("NA", row.getAsString("hour1_temp"));
        assertNotEquals("NA", row.getAsString("day1_maxTemp"));
    }

    @Test
    public void currentLocationIsAddedForEachProvider() throws Exception {
        // The cp string serves both as the assertion message and as the expected CPName of the
        // stored row.
        for (int i = 0; i < 3; i++, Utils.changeCP()) {
            String cp = Utils.getWeatherCPStr(mApp);
            clearCities();
            // Near Gangnam-gu (10102) in Seoul.
            Client client = addCurrentLocation(37.52, 127.05);
            assertEquals(cp, Integer.valueOf(100), client.result);
            // onGetLocation is called exactly once, with 100, before the result.
            assertEquals(cp, List.of(100), client.locations);
            assertEquals(cp, client.info.CPName);
            assertEquals("10102", client.info.mLocationID);
            assertEquals("true", client.info.mCurrentLocation);
            // The stored latitude is the city's own (37.5172), not the fix it was found from
            // (37.52).
            assertStored(cp, null, "10102", "Gangnam-gu", "37.5172");
            assertEquals("true", row(null).getAsString("isUpdatedbyGeoLocation"));
        }
    }

    @Test
    public void cityIsAddedByIdAndByIdWithPositionForEachProvider() throws Exception {
        for (int i = 0; i < 3; i++, Utils.changeCP()) {
            String cp = Utils.getWeatherCPStr(mApp);
            clearCities();
            Client client = addCity("20101");
            assertEquals(cp, Integer.valueOf(100), client.result);
            assertEquals("Sydney", client.info.mCityName);
            assertStored(cp, "20101", "20101", "Sydney", "-33.8688");

            // Stored under another provider: the city is found again by its position.
            client = addCity("COMBI_LOC_LAT_LON:999:51.5074:-0.1278");
            assertEquals(cp, Integer.valueOf(100), client.result);
            assertStored(cp, "40101", "40101", "London", "51.5074");
            try (Cursor c = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, null, null, null, null)) {
                // Two rows show that London was added next to Sydney instead of replacing it.
                assertEquals(2, c.getCount());
            }
        }
    }

    @Test
    public void koreanTargetAlsoStoresTheKmaIndices() throws Exception {
        addCity("10101");
        // Without a Korean target the KMA index columns stay "NA".
        assertEquals("NA", row("10101").getAsString("currentDiscomfort"));

        Host.targetCountry("KR");
        // Adding the same id again refreshes the stored row, which now gets the KMA indices.
        assertEquals(Integer.valueOf(100), addCity("10101").result);
        ContentValues row = row("10101");
        assertNotEquals("NA", row.getAsString("currentFoodPoisoning"));
        assertNotEquals("NA", row.getAsString("currentDiscomfort"));
    }

    @Test
    public void fullListTakesNoNewCityButRefreshesAStoredOne() throws Exception {
        addCity("10101");
        // Together with the city added first, these rows bring the list to 20 entries, which is
        // full.
        for (int i = 1; i < 20; i++) {
            Host.storeCity("cityIndex", Integer.toString(i), "locationID", "9" + i, "currentLocation", "false");
        }
        // 404 refuses a new city when the list is full, while a city already stored is still
        // refreshed with 100.
        assertEquals(Integer.valueOf(404), addCity("10102").result);
        assertEquals(Integer.valueOf(100), addCity("10101").result);
        assertNull(row("10102"));
    }

    @Test
    public void currentCityInfoIsReadFromTheDatabase() throws Exception {
        Client client = new Client();
        mService.getCurrentCityInfoFromDB(client, "test");
        // 600 with null info is the answer when no current-location row exists.
        assertEquals(Integer.valueOf(600), client.result);
        assertNull(client.info);

        addCity("50101");
        addCurrentLocation(35.16, 129.16);
        client = new Client();
        mService.getCurrentCityInfoFromDB(client, "test");
        assertEquals(Integer.valueOf(100), client.result);
        // Only the current-location row is returned: the fix near Haeundae-gu (10201), not the
        // Tokyo city (50101) stored before it.
        assertEquals("10201", client.info.mLocationID);
        assertEquals("Haeundae-gu", client.info.mCityName);
        assertEquals("true", client.info.mCurrentLocation);
    }

    @Test
    public void runningRequestIsCancelledAndASecondOneIsBusy() throws Exception {
        Client first = request(null);
        // Waiting until the location lookup is active guarantees that the first request is still
        // running when the second arrives, which is answered 601.
        assertTrue(Host.waitFor(Host::isSeeking, 20000));
        Client second = addCity("10101");
        assertEquals(Integer.valueOf(601), second.result);

        mService.cancelRequest();
        // The fix arrives after the cancel, so 800 and the missing row show that the cancelled
        // request stored nothing.
        Host.fixOnceAsked(37.57, 126.98);
        await(first);
        assertEquals(Integer.valueOf(800), first.result);
        assertNull(row(null));

        // The cancelled request no longer blocks the next one.
        assertEquals(Integer.valueOf(100), addCity("10101").result);
    }

    @Test
    public void seekerCancelledFromTheMainThreadStops() throws Exception {
        LocationSeeker seeker = new LocationSeeker(mApp, new LocationSeekerListener() {
            @Override
            public void onLocationChanged(android.location.Location loc) {
            }
        }, 15);
        // The seeker runs as its own thread, so it is started directly and joined after
        // cancelling.
        seeker.start();
        assertTrue(Host.waitFor(Host::isSeeking, 20000));
        seeker.cancelSeeker();
        seeker.join(5000);
        assertFalse(seeker.isAlive());
        // The thread ended and no location listener remains registered, so cancelling also
        // unregisters the updates.
        assertTrue(Host.location().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void parsersKeepALinkWithAnEscapedAmpersandWhole() {
        String url = "http://weather.example/detail?id=10101&amp;lang=en";
        WeatherInfoForDB info = new WeatherInfoForDB();
        // Each parser must turn "&amp;" into a single "&" and keep the link as one value, giving
        // "...id=10101&lang=en".
        new RequestParserForKWeather(mApp).parseData(new ByteArrayInputStream(
                ("<weather><today_data><url>" + url + "</url></today_data></weather>").getBytes(StandardCharsets.UTF_8)),
                info, RequestParserForKWeather.TYPE_GET_INFOS_BY_ID);
        assertEquals("http://weather.example/detail?id=10101&lang=en", info.mCurrentWebLinkURL);
        info = new WeatherInfoForDB();
        new RequestParserForWNews(mApp).parseData(new ByteArrayInputStream(
                ("<weather><currentConditions><url>" + url + "</url></currentConditions></weather>")
                        .getBytes(StandardCharsets.UTF_8)), info, 0);
        assertEquals("http://weather.example/detail?id=10101&lang=en", info.mCurrentWebLinkURL);
    }

    @Test
    public void updateRefreshesStoredCitiesForEachProvider() throws Exception {
        addCity("30101");
        addCity("10501");
        // First with the provider that stored the cities; after each change of provider the
        // cities are found again by their stored positions.
        for (int i = 0; i < 3; i++, Utils.changeCP()) {
            String cp = Utils.getWeatherCPStr(mApp);
            ContentValues stale = new ContentValues();
            stale.put("cityName", "stale");
            stale.put("currentTemp", "999");
            // A null selection overwrites every row, so the assertions that follow can only pass
            // if the update rewrote the name and the temperature.
            mResolver.update(WeatherProvider.WEATHER_PLATFORM_URI, stale, null, null);

            assertEquals(cp, 100, updateAll());
            assertStored(cp, "30101", "30101", "New York", "40.7128");
            assertStored(cp, "10501", "10501", "Jeju-si", "33.4996");
            assertNotEquals("999", row("30101").getAsString("currentTemp"));
            // Updating keeps each city's position: New York, added first, stays at index 0.
            assertEquals("0", row("30101").getAsString("cityIndex"));
        }
    }

    @Test
    public void updateThatMeetsACityWithoutProviderOrFailsLeavesTheNextUpdateFree() throws Exception {
        // A stored city that names no provider is found again by its position.
        Host.storeCity("cityIndex", "0", "locationID", "20101", "currentLocation", "false",
                "latitude", "-33.8688", "longitude", "151.2093");
        // The row has no CPName; after the update it carries "accuweather", the provider selected
        // in setUp.
        assertEquals(100, updateAll());
        assertStored("accuweather", "20101", "20101", "Sydney", "-33.8688");

        // The worker needs a thread without a Looper; where it cannot run, the next update still does.
        try {
            // Called on the test thread with a null listener; the call must throw a
            // RuntimeException for the test to pass.
            new WeatherUpdateWorker(mApp).StartUpdate(null, false);
            fail();
        } catch (RuntimeException expected) {
        }
        // updateAll also waits for the processing flag to be false, so a flag left set by the
        // failed start would make this wait time out.
        assertEquals(100, updateAll());
    }

    @Test
    public void updateWithLocationListenerRefreshesTheCurrentLocation() throws Exception {
        addCurrentLocation(51.5, -0.12);
        ContentValues stale = new ContentValues();
        stale.put("cityName", "stale");
        // Every row, including the current one, gets a stale name that only a refresh can replace.
        mResolver.update(WeatherProvider.WEATHER_PLATFORM_URI, stale, null, null);

        UpdateClient client = new UpdateClient();
        mService.updateCitiesWithLocationListener(client, "test");
        // The device has moved to Tokyo.
        Host.fixOnceAsked(35.68, 139.65);
        assertTrue(Host.waitFor(() -> client.result != null && !WeatherUpdateWorker.isOnProcessing(), 60000));
        assertEquals(Integer.valueOf(100), client.result);
        // The current row now holds Tokyo (50101) in place of the London fix added above, so the
        // update looked up the position again.
        assertStored("accuweather", null, "50101", "Tokyo", "35.6762");
    }

    @Test
    public void failuresReportTheCodesTheCodeDefines() throws Exception {
        // Location settings off: 402 before anything is fetched.
        Host.location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A null id makes this a current-location request; with the network provider off it ends
        // with 402.
        Client client = addCity(null);
        assertEquals(Integer.valueOf(402), client.result);
        Host.location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // No location permission and no stored current location: 203.
        shadowOf(mApp).denyPermissions(PERMISSIONS);
        client = addCity(null);
        assertEquals(Integer.valueOf(203), client.result);
        // The no-permission code is also reported through onGetLocation, once.
        assertEquals(List.of(203), client.locations);
        shadowOf(mApp).grantPermissions(PERMISSIONS);

        // The servers do not answer: 502 by id; by position the stored current city is used
        // (202), and its weather cannot be fetched either.
        addCurrentLocation(37.57, 126.98);
        // The port is saved before the servers stop. Pointing the proxy back at that port on
        // loopback, where nothing listens any more, makes each fetch fail to connect.
        String port = System.getProperty("http.proxyPort");
        WeatherServerStub.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try {
            for (int i = 0; i < 3; i++, Utils.changeCP()) {
                String cp = Utils.getWeatherCPStr(mApp);
                assertEquals(cp, Integer.valueOf(502), addCity("10101").result);
                client = addCurrentLocation(37.57, 126.98);
                assertEquals(cp, List.of(202), client.locations);
                assertEquals(cp, Integer.valueOf(502), client.result);
            }
        } finally {
            // Clearing both properties in finally keeps the proxy settings from affecting later
            // tests, even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
