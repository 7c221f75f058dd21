/*
 * Tests RequestSearchWorker, the worker behind city search, for each provider, and tests the
 * search parsers directly. setUp selects AccuWeather, makes a fresh copy of the bundled city
 * database, and waits until it is ready. The listener flattens each answer into one string, the
 * error code followed by sorted "id:name" entries, which search polls for. The other tests build a
 * parser or search thread by hand, or point the HTTP proxy at a socket that never answers, to
 * check escaped names, the retry URL and a stopped search.
 */
package com.lge.sizechangable.weather.platform.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.search.SearchParserForKW;
import com.lge.sizechangable.weather.platform.search.SearchParsingType.ParsingType;
import com.lge.sizechangable.weather.platform.search.SearchThreadForWN;
import com.lge.sizechangable.weather.platform.util.Utils.WeatherCP;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeSet;

/** City search (the find-city screen's worker) for each provider, and the bundled database's search. */
@RunWith(RobolectricTestRunner.class)
public class RequestSearchWorkerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the worker's callback sets it while search polls it on the test thread;
     * null means no answer yet.
     */
    private volatile String mResult;
    private RequestSearchWorker mWorker;

    @Rule
    public final TestRule mServers = Host.weatherServers();

    @Before
    public void setUp() throws Exception {
        Host.useProvider(WeatherCP.WEATHER_CP_ACCU);
        // The copied database belongs to this test's fresh data directory; statics outlive a test.
        Host.newProcessCityDatabase();
        mWorker = new RequestSearchWorker(mContext, new RequestSearchListener() {
            @Override
            public void onResult(String trigger, ArrayList<SimpleCityInfo> infoList, int error) {
                TreeSet<String> cities = new TreeSet<>();
                // A null list counts as empty, so a failure yields the code and a trailing space,
                // for example "700 ".
                for (SimpleCityInfo info : infoList == null ? new ArrayList<SimpleCityInfo>() : infoList) {
                    cities.add(info.mLocationID + ":" + info.mCityName);
                }
                // TreeSet sorts the entries and drops duplicates, so the text does not depend on
                // answer order; for example, 100 with two cities gives "100 10401:Jangan-gu
                // 10402:Paldal-gu".
                mResult = error + " " + String.join(" ", cities);
            }

            // Searches with an array trigger are not issued here, so this overload does nothing.
            @Override
            public void onResult(String[] trigger, ArrayList<SimpleCityInfo> infoList, int error) {
            }
        });
        // Searches must not start before the copied database is ready.
        assertTrue(Host.waitFor(Host::isCityDatabaseReady, 10000));
    }

    @After
    public void tearDown() {
        Host.useProvider(WeatherCP.WEATHER_CP_ACCU);
    }

    private String search(String query, int type) {
        // Reset first, so the wait sees only this request's answer; the query is used as the
        // failure message.
        mResult = null;
        mWorker.requestSearch(query, type);
        assertTrue(query, Host.waitFor(() -> mResult != null, 20000));
        return mResult;
    }

    @Test
    public void partialAndCompleteSearchFindTheCitiesWithEachProvider() {
        // Each provider must return the same two cities for a partial prefix and for the full
        // name.
        for (WeatherCP cp : new WeatherCP[] { WeatherCP.WEATHER_CP_ACCU, WeatherCP.WEATHER_CP_WN,
                WeatherCP.WEATHER_CP_KWN }) {
            Host.useProvider(cp);
            assertEquals(cp.name(), "100 10401:Jangan-gu 10402:Paldal-gu",
                    search("Suw", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
            assertEquals(cp.name(), "100 10401:Jangan-gu 10402:Paldal-gu",
                    search("Suwon-si", RequestSearchWorker.sTYPE_COMPLETE_SEARCH));
        }
    }

    @Test
    public void bundledDatabaseSearchTakesKoreanAndEnglish() {
        // KWeather's partial search reads the bundled database.
        Host.useProvider(WeatherCP.WEATHER_CP_KWN);
        assertEquals("100 10401:장안구 10402:팔달구", search("수원", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
        // Queries made only of initial consonant letters, alone or after a full syllable, also
        // match.
        assertEquals("100 10501:제주시", search("ㅈㅈ", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
        assertEquals("100 10402:팔달구", search("팔ㄷ", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
        assertEquals("100 40101:London", search("lon", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
        // An unknown name gives 700 and an empty list.
        assertEquals("700 ", search("Atlantis", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
    }

    @Test
    public void kWeatherCityNameWithAnEscapedApostropheIsKeptWhole() {
        ArrayList<SimpleCityInfo> list = new ArrayList<>();
        // The parser is called directly; the escaped apostrophe must be decoded, not split the
        // name.
        new SearchParserForKW().parseData(new ByteArrayInputStream(
                "<search><srch_pt><region_id>60101</region_id><city_en>L&apos;Aquila</city_en></srch_pt></search>"
                        .getBytes(StandardCharsets.UTF_8)), list, 0);
        assertEquals("L'Aquila", list.get(0).mCityName);
    }

    @Test
    public void weatherNewsCompleteSearchRetryAsksTheExactSearchAgain() {
        URL[] url = new URL[1];
        // The instance initializer of an anonymous subclass calls the protected makeQueryStatement
        // without starting the thread, so only the URL is checked.
        new SearchThreadForWN(mContext, null, "Suwon-si", ParsingType.TYPE_PARSE_COMPLETE_SEARCH_RETRY) {
            {
                url[0] = makeQueryStatement();
            }
        };
        assertEquals("/v/LG/exactSearch.cgi", url[0].getPath());
    }

    @Test
    public void emptyQueryUnknownCityAndServerDown() {
        // An empty query returns 700 without any results.
        assertEquals("700 ", search("", RequestSearchWorker.sTYPE_PARTIAL_SEARCH));
        // AccuWeather retries in English and as the other search type before giving up.
        assertEquals("502 ", search("Atlantis", RequestSearchWorker.sTYPE_COMPLETE_SEARCH));
        WeatherServerStub.stop();
    }

    @Test
    public void stoppedSearchReportsNothing() throws Exception {
        // The server has not answered yet when the user leaves the search.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections but never replies, so the request stays in progress
            // until it is stopped.
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            mWorker.requestSearch("Suwon-si", RequestSearchWorker.sTYPE_COMPLETE_SEARCH);
            assertTrue(Host.waitFor(mWorker::isOnProcessing, 10000));
            mWorker.stopQuery();
            // Idling the main looper runs anything posted there by stopQuery before the wait for
            // processing to end.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Host.waitFor(() -> !mWorker.isOnProcessing(), 20000));
        // A null result shows that the listener was never called after the stop.
        assertNull(mResult);
    }
}
