/*
 * Starts the launcher screen against the served WeatherPlatform service and the stubbed weather
 * servers, with one city already stored through the provider. It then lays the screen out at a
 * fixed size, prints every visible text and saves a drawing of it as a PNG. collectTexts walks the
 * laid-out view tree to gather the texts the test prints and checks.
 */
package com.lge.sizechangable.weather.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start command: the launcher screen as the host starts it, its texts printed and a PNG saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {
    @Rule
    public final TestRule mServers = Host.weatherServers();

    @Test
    public void launcherStartsBindsTheServiceAndListsStoredCities() throws Exception {
        // Registered before the screen starts, so the bind that the Current tap makes is answered
        // with the service's binder.
        Host.serveWeatherPlatform();
        Host.storeCity("cityIndex", "0", "CPName", "ACCU", "cityName", "Seoul", "locationID", "226081",
                "createdTime", Long.toString(System.currentTimeMillis()));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(WeatherProvider.WEATHER_PLATFORM_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Seoul", c.getString(c.getColumnIndex("cityName")));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.current).performClick();
        assertTrue(Host.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication())
                .getBoundServiceConnections().isEmpty(), 5000));

        ListView list = activity.findViewById(R.id.listView);
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 720 by 1280, so its views have sizes
        // before the list is read and the screen is drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Two items: the list's header plus the one stored city; without the provider the list
        // holds the header alone.
        assertEquals(2, list.getAdapter().getCount());
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("MainActivity shows:\n" + texts);
        assertTrue(texts.toString().contains("Seoul"));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException if no target directory exists there.
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first, parent before children, appending each visible non-empty TextView's text
     * on its own line; Buttons count as TextViews. Only the view's own visibility is checked, so a
     * text under a hidden parent is still collected.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
