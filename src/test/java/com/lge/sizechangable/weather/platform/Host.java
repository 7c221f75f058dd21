package com.lge.sizechangable.weather.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.lge.sizechangable.weather.platform.service.WeatherPlatform;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part under Robolectric: it creates the WeatherPlatform service that a screen binds. */
public final class Host {
    public static final String SERVICE_ACTION = "com.lge.sizechangable.weather.platform.service.WeatherPlatform";

    private Host() {
    }

    /** Creates the service, binds it as the system would for {@code intent}, and answers every bind with it. */
    public static IBinder serveWeatherPlatform(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        WeatherPlatform service = Robolectric.buildService(WeatherPlatform.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherPlatform.class), binder);
        return binder;
    }

    public static IBinder serveWeatherPlatform() {
        return serveWeatherPlatform(new Intent(SERVICE_ACTION).setClassName(
                RuntimeEnvironment.getApplication(), WeatherPlatform.class.getName()));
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
}
