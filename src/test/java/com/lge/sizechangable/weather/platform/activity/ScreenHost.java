package com.lge.sizechangable.weather.platform.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.search.RequestDbSearchRunnable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The host's part for the screens: location, a fix, the target country, a slow network, a new process. */
final class ScreenHost {
    private ScreenHost() {
    }

    /** Host.waitFor with the main looper's clock moving on, so the screens' delayed messages run. */
    static boolean waitFor(BooleanSupplier done, long millis) {
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, millis);
    }

    static void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** True once a location request is waiting for a fix. */
    static boolean isSeeking() {
        return !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty();
    }

    static void sendFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** The country the device build is made for, read by Utils.getTarget_country(). */
    static void targetCountry(String country) {
        ShadowSystemProperties.override("ro.vendor.lge.build.target_country", country);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Robolectric keeps the app's statics from test to test, while each test starts with empty app
     * data: the "city database copied" flag is set back to how a new process starts it.
     */
    static void newProcessCityDatabase() throws ReflectiveOperationException {
        cityDatabaseCopied().setBoolean(null, false);
    }

    /** True once the bundled city database has been copied into the app's data. */
    static boolean isCityDatabaseReady() {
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

    /**
     * A slow network: the weather servers' answers are held until the returned latch is counted
     * down. Requests go to a loopback port that forwards them to the stand-in once it opens.
     */
    static CountDownLatch slowNetwork() throws IOException {
        int stub = Integer.parseInt(System.getProperty("http.proxyPort"));
        ServerSocket gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CountDownLatch open = new CountDownLatch(1);
        System.setProperty("http.proxyPort", Integer.toString(gate.getLocalPort()));
        Thread forwarder = new Thread(() -> {
            try {
                while (true) {
                    Socket in = gate.accept();
                    open.await();
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), stub);
                    new Thread(() -> pipe(in, out)).start();
                    new Thread(() -> pipe(out, in)).start();
                }
            } catch (IOException | InterruptedException e) {
                // the gate is gone with the test
            }
        });
        forwarder.setDaemon(true);
        forwarder.start();
        return open;
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }
}
