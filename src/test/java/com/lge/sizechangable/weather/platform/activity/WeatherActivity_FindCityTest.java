/*
 * Drives FindCity's search box, current-location button, recommended cities, dialog manager and
 * cancellable add. Host provides the platform service, the weather servers, the location and the
 * target country, and ScreenHost moves the main looper's clock while polling. Searches fill the
 * results list asynchronously, so submit and the tests wait for it to become visible before
 * clicking. A successful add finishes the screen with RESULT_OK and the new cityIndex, while
 * adding the same city again only shows a toast.
 */
package com.lge.sizechangable.weather.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;
import com.lge.sizechangable.weather.platform.request.RequestCityThread;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import java.util.concurrent.CountDownLatch;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: the find-city screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivity_FindCityTest {
    /**
     * The rule sets up the weather servers around every test, for searches and adds alike.
     */
    @Rule
    public final TestRule mServers = Host.weatherServers();

    @Before
    public void setUp() {
        // Every test needs the platform service before a screen is built.
        Host.serveWeatherPlatform();
    }

    @Test
    public void typedAndSubmittedSearchesListCitiesAndATapAddsOne() {
        WeatherActivity_FindCity screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        SearchView search = screen.findViewById(R.id.searchView1);
        ListView results = screen.findViewById(R.id.findcity_list_city);

        // Passing false types the text without submitting, so the list is filled from typing
        // alone.
        search.setQuery("lond", false);
        assertTrue(ScreenHost.waitFor(() -> results.getVisibility() == View.VISIBLE, 10000));
        CharSequence city = ((TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.findcity_item_city)).getText();
        assertEquals("London", city.toString());
        Spanned highlighted = (Spanned) city;
        // The first ForegroundColorSpan ends at 4, the length of "lond", so only the typed prefix
        // "Lond" of "London" is highlighted.
        assertEquals(4, highlighted.getSpanEnd(highlighted.getSpans(0, city.length(), ForegroundColorSpan.class)[0]));

        // performItemClick is given no view, so the click handler works from the position alone.
        submit(screen, "London").performItemClick(null, 0, 0);
        assertTrue(ScreenHost.waitFor(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first city stored gets cityIndex "0".
        assertEquals("0", shadowOf(screen).getResultIntent().getStringExtra("cityIndex"));

        // The same city again only says it is already stored.
        screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        // London is already stored by now, so the screen stays open and only shows a toast.
        submit(screen, "London").performItemClick(null, 0, 0);
        assertEquals("London already exists", ShadowToast.getTextOfLatestToast());
    }

    /** Types the query, submits it and waits for the results. */
    private static ListView submit(WeatherActivity_FindCity screen, String query) {
        // The same setQuery call with submit true; the list is shown once the submitted search
        // answers.
        ListView results = screen.findViewById(R.id.findcity_list_city);
        ((SearchView) screen.findViewById(R.id.searchView1)).setQuery(query, true);
        assertTrue(ScreenHost.waitFor(() -> results.getVisibility() == View.VISIBLE, 10000));
        return results;
    }

    @Test
    public void unknownCityShowsNoResultAndAClearedBoxShowsThePrompt() {
        WeatherActivity_FindCity screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        SearchView search = screen.findViewById(R.id.searchView1);
        TextView empty = screen.findViewById(R.id.findcity_tv_empty);
        // A submitted unknown name eventually shows "No results" in the empty text view.
        search.setQuery("Atlantis", true);
        assertTrue(ScreenHost.waitFor(() -> "No results".contentEquals(empty.getText()), 10000));
        // Clearing the box without submitting restores the prompt and shows the current-location
        // button again. Idling runs the work posted by the text change.
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Search for a city", empty.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.findcity_btn_current_location).getVisibility());
    }

    @Test
    public void currentLocationButtonAsksConsentThenAddsTheCurrentCity() {
        // Location has to be on before the screen is built; the button then asks for consent.
        Host.locationOn();
        WeatherActivity_FindCity screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        screen.findViewById(R.id.findcity_btn_current_location).performClick();
        // Polled, because the consent dialog appears only after posted work runs.
        assertTrue(ScreenHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use current location", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once consent is given the screen starts seeking a location, and only then is a position
        // sent.
        assertTrue(ScreenHost.waitFor(Host::isSeeking, 5000));
        Host.sendFix(51.5074, -0.1278);
        assertTrue(ScreenHost.waitFor(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void recommendedCitiesForAustraliaAddOnTap() {
        // With Australia as the target country, the screen shows the recommended-city layout.
        Host.targetCountry("AU");
        WeatherActivity_FindCity screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        RecyclerView recommended = screen.findViewById(R.id.recommendCityListView);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recommand_layout).getVisibility());
        // A RecyclerView creates no children until it is measured and laid out, so an exact 720 by
        // 1280 pass is forced before child 0 is read.
        recommended.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recommended.layout(0, 0, 720, 1280);
        TextView sydney = (TextView) recommended.getChildAt(0);
        assertEquals("Sydney", sydney.getText().toString());
        sydney.performClick();
        assertTrue(ScreenHost.waitFor(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Tapping the recommendation stores a city with location ID 20101.
        assertTrue(new WeatherPlatformProviderUtils(screen).isExist("20101"));
    }

    @Test
    public void managerCancelClosesTheShownDialog() {
        WeatherActivity_FindCity screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        // The shown dialog only exists after the pending fragment transaction is run.
        screen.mDialogManager.show(0);
        screen.getFragmentManager().executePendingTransactions();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // Cancelling is followed by an idle so the posted dismissal runs. Afterwards the manager
        // no longer reports dialog 0 as alive.
        screen.mDialogManager.cancel(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(searching.isShowing());
        assertFalse(screen.mDialogManager.isAlive(0));
    }

    @Test
    public void backWhileAddingCancelsTheRequest() throws Exception {
        WeatherActivity_FindCity screen = Robolectric.buildActivity(WeatherActivity_FindCity.class).setup().get();
        ListView results = submit(screen, "London");
        // The network is slowed only after the search has answered, so only the add request is
        // held back.
        CountDownLatch answer = ScreenHost.slowNetwork();
        results.performItemClick(null, 0, 0);
        screen.getFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Back is pressed on the loading dialog while the add request is still waiting on the
        // latch.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Releasing the latch lets the held request complete, so the check that follows sees
        // whether its result is dropped.
        answer.countDown();
        // Waits until no RequestCityThread is alive, so the assertions below see the request's
        // final effect.
        assertTrue(ScreenHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof RequestCityThread), 10000));
        assertFalse(loading.isShowing());
        assertFalse(screen.isFinishing());
        // The screen stays open, and the city with location ID 40101 was never stored.
        assertFalse(new WeatherPlatformProviderUtils(screen).isExist("40101"));
    }
}
