package com.lge.sizechangable.weather.platform.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lge.sizechangable.weather.platform.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The host's part that only the screens use: a moving clock, a tablet, a slow network. */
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

    /** The device is a tablet: its build says so and its screen is at least 600dp wide. */
    static void tablet() {
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        RuntimeEnvironment.setQualifiers("sw600dp");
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
