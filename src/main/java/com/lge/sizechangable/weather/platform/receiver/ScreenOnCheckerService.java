/*
 * Waits for the screen to turn on, then requests a weather update and stops. The receiver is
 * registered in onCreate and unregistered in onDestroy. The auto-update setting decides whether
 * all cities or only the current city are updated.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.WLog;

public class ScreenOnCheckerService extends Service {
    private final String mTAG = "ScrOnChecker";

    private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent requestUpdate = new Intent();

            if(SettingUtils.getAutoUpdateState(context)) {
                // Update all City.
                requestUpdate.setAction("com.lge.sizechangable.weather.action.autoupdate");
            } else {
                // Update only current City.
                requestUpdate.setAction("com.lge.sizechangable.weather.action.update.currentonly");
            }

            requestUpdate.setPackage("com.lge.sizechangable.weather.platform");
            // screen_on tells the update receiver where the request came from.
            requestUpdate.putExtra("UPDATE_KEY_FROM_WHERE", "screen_on");
            sendBroadcast(requestUpdate);
            // Stopping leads to onDestroy unregistering the receiver, so only the first screen-on
            // after a start sends a request.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        WLog.d(mTAG, "start receiving SCREEN_ON");

        IntentFilter filter = new IntentFilter();
        // SCREEN_ON reaches only receivers registered at runtime, which is why a running service
        // holds this receiver.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenOnReceiver, filter);
    }

    @Override
    public void onDestroy() {
        WLog.d(mTAG, "stop receiving SCREEN_ON");
        unregisterReceiver(mScreenOnReceiver);
        super.onDestroy();
    }

}
