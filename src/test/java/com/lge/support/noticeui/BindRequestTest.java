/*
 * Robolectric tests of binding a service through NoticeUIHelper while its mandatory permissions
 * are missing. bindWhileDenied creates the service, takes the request binder that
 * requestPermissionsIfNeeded returns, makes that binder the answer to any bind of the service's
 * component, binds a Client and returns the notice screen intent the bind started. Each test then
 * drives that screen's lifecycle and permission result and checks which Client callback fired.
 */
package com.lge.support.noticeui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;
import com.lge.sizechangable.weather.platform.util.NoticeUiDeveloper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A bound service whose mandatory permissions are missing hands out noticeui's request binder; the
 * notice screen asks for them and tells each binding client the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BindRequestTest {
    /** The app's provider with the location permissions made mandatory. */
    static class MandatoryLocation extends NoticeUiDeveloper {
        @Override
        public boolean isMandatoryPermission(String permission) {
            // Answers true for every permission it is asked about, so each one in the request
            // counts as mandatory.
            return true;
        }
    }

    /**
     * Records which callback fired: connected holds the descriptor of the binder it got, binder
     * the binder itself and failed the component of a refused connection; each stays null until
     * its callback runs.
     */
    static class Client extends PermissionSafeServiceConnection {
        String connected;
        IBinder binder;
        ComponentName failed;

        @Override
        public void onServiceConnectedWithAllPermissions(ComponentName name, IBinder binder) {
            this.binder = binder;
            try {
                connected = binder.getInterfaceDescriptor();
            } catch (android.os.RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onServiceConnectionFailed(ComponentName name) {
            failed = name;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final String[] mPermissions = WeatherPlatform.sPermissions;
    private final Intent mBind = Host.serviceIntent().putExtra("calling_for", 1);

    /** Serves noticeui's request binder for the service, binds {@code client} and returns the notice screen it starts. */
    private Intent bindWhileDenied(Client client) throws Exception {
        WeatherPlatform service = Robolectric.buildService(WeatherPlatform.class, mBind).create().get();
        IBinder request = NoticeUIHelper.requestPermissionsIfNeeded(service, mPermissions, new MandatoryLocation());
        assertEquals(IService.class.getName(), request.getInterfaceDescriptor());
        shadowOf(mApp).setComponentNameAndServiceForBindService(mBind.getComponent(), request);
        NoticeUIHelper.bindService(mApp, mBind, client, Context.BIND_AUTO_CREATE);
        // Robolectric posts the connection callback to the main looper; idling delivers it before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Three equal grant results, passed alongside mPermissions so that each entry answers one
     * permission when that array has three.
     */
    private static int[] all(int result) {
        return new int[] {result, result, result};
    }

    @Test
    public void deniedRequestReportsConnectionFailed() throws Exception {
        Client client = new Client();
        NoticeUIActivity screen = Robolectric.buildActivity(NoticeUIActivity.class, bindWhileDenied(client)).setup().get();
        assertArrayEquals(mPermissions, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        for (String p : mPermissions) {
            // The state Android reports for a permission after a denial that may still be asked
            // about again, as opposed to one the user chose never to be asked about.
            shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        screen.onRequestPermissionsResult(1, mPermissions, all(PackageManager.PERMISSION_DENIED));
        // A refusal reaches the client as onServiceConnectionFailed for the bound component, never
        // as a connection, and the screen closes.
        assertEquals(mBind.getComponent(), client.failed);
        assertEquals(null, client.connected);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondRequestArrivingThroughOnNewIntentHearsTheAnswerToo() throws Exception {
        Client first = new Client();
        Client second = new Client();
        ActivityController<NoticeUIActivity> screen =
                Robolectric.buildActivity(NoticeUIActivity.class, bindWhileDenied(first)).setup();
        screen.newIntent(bindWhileDenied(second));

        Host.grantLocation();
        Host.serveWeatherPlatform(mBind);
        // Pausing before the result and resuming after mirrors Android, which pauses the activity
        // behind the permission dialog and delivers onRequestPermissionsResult before onResume.
        screen.pause();
        screen.get().onRequestPermissionsResult(1, mPermissions, all(PackageManager.PERMISSION_GRANTED));
        screen.resume();
        // Runs the connections posted after the grant, so both clients' callbacks fire before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IWeatherService.class.getName(), first.connected);
        assertEquals(IWeatherService.class.getName(), second.connected);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void serviceWhoseBinderHasNoDescriptorConnectsEitherKindOfConnection() {
        IBinder plain = new Binder();
        shadowOf(mApp).setComponentNameAndServiceForBindService(mBind.getComponent(), plain);
        Client client = new Client();
        // A one-slot array because the anonymous connection can only write to an effectively final
        // local.
        IBinder[] connected = new IBinder[1];
        NoticeUIHelper.bindService(mApp, mBind, client, Context.BIND_AUTO_CREATE);
        // A plain ServiceConnection, bound next to the permission-safe Client, to compare how each
        // receives a binder without an interface descriptor.
        NoticeUIHelper.bindService(mApp, mBind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connected[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(plain, client.binder);
        assertSame(plain, connected[0]);
    }
}
