/*
 * Exercises the Korean region browser that FindCity opens from its search menu, using the bundled
 * city database and the weather servers held by the rule. setUp waits until FindCity has copied
 * the database. Each test then opens the menu screen and walks the province, district and city
 * levels with tap, which polls an adapter until the named row appears, clicks it and builds
 * whatever activity the click started. The list test passes the final result back up through every
 * caller by hand, and the tablet tests use the large grid instead of the list.
 */
package com.lge.sizechangable.weather.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 20: browsing Korea's provinces, districts and cities from the bundled database, as a list or a grid. */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivity_FindCityListTest {
    /**
     * Held as a rule so the weather servers are set up around every test.
     */
    @Rule
    public final TestRule mServers = Host.weatherServers();

    /**
     * The tablet tests replace this with an instance built after switching to tablet qualifiers.
     */
    private WeatherActivity_FindCity mFindCity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Host.serveWeatherPlatform();
        // With "KR" as the target country, FindCity's search menu opens the Korean province
        // browser used by every test.
        Host.targetCountry("KR");
        Host.newProcessCityDatabase();
        mFindCity = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        // FindCity copies the city database when it opens; the menu is used once that is done.
        assertTrue(ScreenHost.waitFor(Host::isCityDatabaseReady, 5000));
    }

    @Test
    public void listBrowsesProvinceDistrictCityAndTheAddTravelsBackToFindCity() {
        // Walks Gyeonggi-do, then Suwon-si, then Paldal-gu; the last tap adds the city, so it
        // finishes the cities screen instead of opening another level.
        Activity provinces = openFromMenu(mFindCity);
        Activity districts = tap(provinces, R.id.findcity_list, R.id.findcity_item_city, "Gyeonggi-do");
        Activity cities = tap(districts, R.id.findcity_list, R.id.findcity_item_city, "Suwon-si");
        tap(cities, R.id.findcity_list, R.id.findcity_item_city, "Paldal-gu");
        // Ten seconds, because the add goes out to the weather servers before the screen finishes.
        assertTrue(ScreenHost.waitFor(cities::isFinishing, 10000));

        Intent added = shadowOf(cities).getResultIntent();
        // Results are handed back innermost first, so districts, then provinces, then FindCity.
        // Each caller must finish and pass on the same cityIndex "0", which is the first city
        // stored.
        for (Activity caller : new Activity[] {districts, provinces, mFindCity}) {
            shadowOf(caller).receiveResult(shadowOf(caller).peekNextStartedActivity(), Activity.RESULT_OK, added);
            assertTrue(caller.isFinishing());
            assertEquals("0", shadowOf(caller).getResultIntent().getStringExtra("cityIndex"));
        }
    }

    @Test
    public void gridOnATabletBrowsesAndAddsAndAStoredCityOnlySaysSo() {
        // The qualifiers must be set before the activity is built so the sw600dp resources, with
        // the large grid, are chosen; this is why mFindCity is rebuilt.
        ScreenHost.tablet();
        mFindCity = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        Activity provinces = openFromMenu(mFindCity);
        Activity districts = tap(provinces, R.id.findcity_gridview_large, R.id.findcity_grid_item_city, "Gyeonggi-do");
        // The intent that opened the districts screen is saved so the same screen can be rebuilt
        // after it finishes.
        Intent districtsIntent = shadowOf(provinces).peekNextStartedActivity();
        // On this path tapping Seongnam-si adds the city straight from the districts level, so the
        // districts screen itself finishes with RESULT_OK.
        tap(districts, R.id.findcity_gridview_large, R.id.findcity_grid_item_city, "Seongnam-si");
        assertTrue(ScreenHost.waitFor(districts::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(districts).getResultCode());

        // The rebuilt screen gets the same intent. Tapping the now stored city only shows a toast.
        districts = Robolectric.buildActivity(districts.getClass(), districtsIntent).setup().get();
        tap(districts, R.id.findcity_gridview_large, R.id.findcity_grid_item_city, "Seongnam-si");
        assertEquals("Seongnam-si already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridLevelWithMoreCitiesThanCellsOpensTheLastOne() {
        ScreenHost.tablet();
        mFindCity = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        // A province with 47 cities, more than the 45 cells of a city grid.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mFindCity.getDatabasePath("city_weathernews.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The loop runs i from 0 to 47, so 48 rows. Row 0 leaves region and city columns
            // empty; rows 1 to 47 are cities, which is two more than the grid's 45 cells.
            for (int i = 0; i <= 47; i++) {
                ContentValues row = new ContentValues();
                row.put("region_id", i == 0 ? "" : Integer.toString(10600 + i));
                row.put("state_ko", "강원도");
                row.put("state_en", "Gangwon-do");
                row.put("city_ko", i == 0 ? "" : "시" + i);
                // %02d pads to two digits: i = 7 gives City-07 and i = 47 gives City-47, so the
                // names sort in insertion order.
                row.put("city_en", i == 0 ? "" : String.format("City-%02d", i));
                row.put("city2_ko", i == 0 ? "" : "동");
                row.put("city2_en", i == 0 ? "" : "Dong");
                db.insert("city_kr", null, row);
            }
        }
        Activity provinces = openFromMenu(mFindCity);
        Activity cities = tap(provinces, R.id.findcity_gridview_large, R.id.findcity_grid_item_city, "Gangwon-do");
        // City-47 lies past the 45th cell, yet tap must find it and the click must open a further
        // screen.
        assertNotNull(tap(cities, R.id.findcity_gridview_large, R.id.findcity_grid_item_city, "City-47"));
    }

    /** Korea's menu entry on FindCity: the screen it starts, created as the system would. */
    private static Activity openFromMenu(Activity findCity) {
        // Clicking the menu item only records the started intent; start then builds that screen.
        shadowOf(findCity).clickMenuItem(R.id.Search_Menu);
        return start(shadowOf(findCity).peekNextStartedActivity());
    }

    /** Waits for the row named {@code name} and taps it; returns the next level's screen if one opens. */
    private static Activity tap(Activity screen, int listId, int textId, String name) {
        AdapterView<?> list = screen.findViewById(listId);
        // A one-element array lets the polling lambda write the found position; -1 means the row
        // has not appeared yet.
        int[] position = {-1};
        assertTrue(ScreenHost.waitFor(() -> {
            // The scan is repeated on every poll, because the adapter fills asynchronously, and
            // stops at the first match.
            for (int i = 0; i < list.getAdapter().getCount() && position[0] < 0; i++) {
                // contentEquals compares the row text even when it is a Spanned rather than a
                // String.
                if (name.contentEquals(((TextView) list.getAdapter().getView(i, null, list)
                        .findViewById(textId)).getText())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        }, 10000));
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        // Null when the click started nothing, as when an add at the last level finishes the
        // screen instead.
        return next == null ? null : start(next);
    }

    private static Activity start(Intent intent) {
        try {
            // Builds the class named in the intent's component with that intent, so the new screen
            // sees its extras. An unknown class fails the test through AssertionError.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
