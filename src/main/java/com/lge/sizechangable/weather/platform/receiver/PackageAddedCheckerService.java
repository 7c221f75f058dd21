/*
 * Forwards package-install events to the weather app's boot receiver while this service runs.
 * onCreate registers a runtime receiver for PACKAGE_ADDED, and onDestroy removes it. Each matching
 * broadcast becomes an explicit intent to WeatherBootReceiver. Unlike the other checker services,
 * this one never stops itself.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lge.sizechangable.weather.platform.util.WLog;

public class PackageAddedCheckerService extends Service {
    private final String mTAG = "PackageAddedCheckerService";

    private BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent packageAddedIntent = new Intent();
            packageAddedIntent
                    .setAction("com.lge.sizechangable.weather.weather_main_package_added");
            // An explicit component delivers the intent only to that receiver in the weather
            // package.
            packageAddedIntent.setComponent(new ComponentName(
                    "com.lge.sizechangable.weather",
                    "com.lge.sizechangable.weather.layout.WeatherBootReceiver"));
            context.sendBroadcast(packageAddedIntent);
            WLog.d(mTAG, "processByCommonAction() sendBroadcast : "
                    + packageAddedIntent.getAction());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        WLog.dh(mTAG, "start receiving PACKAGE_ADDED");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED intents carry a package: data URI, so the filter matches only with this
        // scheme. No package name is set, so every install triggers the forward.
        filter.addDataScheme("package");
        registerReceiver(mPackageAddedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        WLog.dh(mTAG, "stop receiving PACKAGE_ADDED");
        unregisterReceiver(mPackageAddedReceiver);
        super.onDestroy();
    }
}
