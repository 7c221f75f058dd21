/*
 * Waits, while the service runs, for the background data restriction setting to change. It then
 * requests a weather update once data saver is off on a metered network. onCreate registers the
 * receiver at runtime and onDestroy unregisters it. A qualifying broadcast sends the request and
 * calls stopSelf, which ends the listening. The auto-update setting chooses between updating all
 * cities and updating only the current one.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.WLog;

public class DataSaverOffCheckerService extends Service {
    private final String mTAG = "DataSaverChk";

    private BroadcastReceiver mDataSaverOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent requestUpdate = new Intent();

            WLog.d(mTAG, "DataSaverOffReceiver onReceive");

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only metered networks are handled. An unmetered network, or a status other than
            // disabled, sends nothing and leaves the service running for the next change.
            if (cm.isActiveNetworkMetered()) {
                switch (cm.getRestrictBackgroundStatus()) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    if(SettingUtils.getAutoUpdateState(context)) {
                        WLog.d(mTAG, "onReceive autoupdate");
                        requestUpdate.setAction("com.lge.sizechangable.weather.action.autoupdate");
                    } else {
                        WLog.d(mTAG, "onReceive update_only_current");
                        requestUpdate.setAction("com.lge.sizechangable.weather.action.update.currentonly");
                    }
                    requestUpdate.setPackage("com.lge.sizechangable.weather.platform");
                    // data_saver_off tells the update receiver where the request came from.
                    requestUpdate.putExtra("UPDATE_KEY_FROM_WHERE", "data_saver_off");
                    sendBroadcast(requestUpdate);
                    // Stopping triggers onDestroy, which unregisters the receiver, so at most one
                    // request is sent per service start.
                    stopSelf();
                    break;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        WLog.d(mTAG, "start receiving DataSaverOff");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        registerReceiver(mDataSaverOffReceiver, filter);
    }

    @Override
    public void onDestroy() {
        WLog.d(mTAG, "stop receiving DataSaverOff");
        unregisterReceiver(mDataSaverOffReceiver);
        super.onDestroy();
    }
}
