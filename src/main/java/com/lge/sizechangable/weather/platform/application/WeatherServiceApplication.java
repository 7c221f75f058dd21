/*
 * Starts the weather service process by logging its creation and renewing the update alarm, using
 * the update interval read from SettingUtils.
 */
package com.lge.sizechangable.weather.platform.application;

import android.app.Application;

import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.WLog;

public class WeatherServiceApplication extends Application {
    private static final String TAG = "WeatherServiceApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        WLog.d(TAG, "onCreate Weather Service Application");
        // Runs on every process start, so the alarm renewal happens each time the process is
        // created.
        UpdateAlarmManager.reNewUpdateAlarmIntent(this, true, SettingUtils.getUpdateInterval(this));
    }

}
