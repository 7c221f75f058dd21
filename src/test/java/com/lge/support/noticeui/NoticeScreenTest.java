/*
 * A Robolectric test of the notice screen opened from WeatherPlatformPermissions.
 * defineLocationPermissions first registers, in the shadow package manager, a Location group with
 * an icon and each of the service's permissions as a dangerous member of it, so the screen can
 * find a label and an icon to show. The test then checks the rows the screen lists and which
 * buttons it shows. It also checks that Settings opens the app's details page and closes the
 * screen.
 */
package com.lge.support.noticeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.sizechangable.weather.platform.activity.WeatherPlatformPermissions;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** WeatherPlatformPermissions opens the notice screen in its menu form. */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreenTest {

    /** The host's part: the system's Location permissions and their group. */
    static void defineLocationPermissions() {
        System.setProperty("robolectric.allowPlatformPermissions", "true");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = Manifest.permission_group.LOCATION;
        group.packageName = "android";
        group.nonLocalizedLabel = "Location";
        group.icon = android.R.drawable.ic_menu_mylocation;
        pm.addPermissionGroupInfo(group);
        // Lets the package manager return this drawable when the group's icon is loaded from the
        // android package, which the icon assertions below depend on.
        pm.addDrawableResolution("android", group.icon,
                RuntimeEnvironment.getApplication().getDrawable(group.icon));
        for (String p : WeatherPlatform.sPermissions) {
            PermissionInfo info = new PermissionInfo();
            info.name = p;
            info.packageName = "android";
            info.group = group.name;
            // Dangerous is the protection level of runtime permissions.
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            pm.addPermissionInfo(info);
        }
    }

    @Test
    public void permissionsScreenShowsTheNoticeAndSettingsOpensAppDetails() {
        defineLocationPermissions();
        WeatherPlatformPermissions caller = Robolectric.setupActivity(WeatherPlatformPermissions.class);
        Intent notice = shadowOf(caller).getNextStartedActivity();
        assertEquals(NoticeUIActivity.class.getName(), notice.getComponent().getClassName());
        // The permissions screen only opens the notice and stays open itself.
        assertFalse(caller.isFinishing());

        NoticeUIActivity screen = Robolectric.buildActivity(NoticeUIActivity.class, notice).setup().get();
        // Runs work posted to the main looper during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App permissions", screen.getTitle().toString());
        ListView list = screen.findViewById(R.id.permissions_listview);
        // A header, the Optional permissions subtitle and one row for the Location group, since
        // every permission registered above belongs to that group.
        assertEquals(3, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) header.findViewById(R.id.iconImageView)).getDrawable());
        assertEquals("Weather Service uses the following permissions. You can change them in Settings.",
                ((TextView) header.findViewById(R.id.textview)).getText().toString());
        assertEquals("Optional permissions", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.list_subtitle)).getText().toString());
        View location = list.getAdapter().getView(2, null, list);
        assertNotNull(((ImageView) location.findViewById(R.id.iconImageView)).getDrawable());
        assertEquals("Location", ((TextView) location.findViewById(R.id.textview)).getText().toString());
        // The Location row's description is the weather platform's own text, not the system's.
        assertEquals(screen.getString(com.lge.sizechangable.weather.platform.R.string.permdesc_weather),
                ((TextView) location.findViewById(R.id.messageview)).getText().toString());
        View settings = screen.findViewById(R.id.button_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // In this form the screen offers Settings and hides the accept button.
        assertEquals(View.GONE, screen.findViewById(R.id.button_accept).getVisibility());
        settings.performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details page is opened for the app's own package, given as a package: URI.
        assertEquals("package:" + screen.getPackageName(), details.getDataString());
        // The screen closes once it has sent the user to Settings.
        assertTrue(screen.isFinishing());
    }
}
