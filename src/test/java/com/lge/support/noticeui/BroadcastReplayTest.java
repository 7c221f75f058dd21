/*
 * One Robolectric test: given a receiver and its broadcast while the mandatory permissions are
 * missing, requestPermissionsIfNeeded defers the broadcast and opens the notice screen. Once the
 * permissions are granted, the deferred broadcast runs exactly once, seen as one started service
 * with the current-weather update action, and the screen closes.
 */
package com.lge.support.noticeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lge.sizechangable.weather.platform.Host;
import com.lge.sizechangable.weather.platform.receiver.WeatherPlatformCommonReceiver;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A receiver's broadcast deferred while mandatory permissions are missing runs once they are granted. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReplayTest {

    @Test
    public void deferredBroadcastIsReplayedOnceAfterTheGrant() {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = WeatherPlatform.sPermissions;
        Intent currentOnly = new Intent("com.lge.sizechangable.weather.action.update.currentonly");
        // Returns true here, with every permission treated as mandatory and none granted.
        assertTrue(NoticeUIHelper.requestPermissionsIfNeeded(app, new WeatherPlatformCommonReceiver(), currentOnly,
                permissions, new BindRequestTest.MandatoryLocation()));
        ActivityController<NoticeUIActivity> screen =
                Robolectric.buildActivity(NoticeUIActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // No service has started before the grant.
        assertNull(shadowOf(app).getNextStartedService());

        Host.grantLocation();
        // Paused before the result and resumed after, in the order Android uses around the
        // permission dialog.
        screen.pause();
        int granted = PackageManager.PERMISSION_GRANTED;
        screen.get().onRequestPermissionsResult(1, permissions, new int[] {granted, granted, granted});
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.lge.sizechangable.weather.platform.UpdateService.action.update.current",
                shadowOf(app).getNextStartedService().getAction());
        // A second read finds no service, so the broadcast was replayed only once.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(screen.get().isFinishing());
    }
}
