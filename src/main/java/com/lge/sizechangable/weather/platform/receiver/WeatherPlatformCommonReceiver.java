/*
 * Turns broadcasts into weather update work, mostly as start requests to WeatherUpdateService.
 * onReceive keeps the application context in a field and registers the connectivity job. It then
 * runs three dispatchers in order. Common actions (weathercast alarm, third-party registration,
 * setup wizard, package replaced) always run. Update actions run next, with the permission check
 * passed in. System and configuration actions run only when no permission dialog is needed. Both
 * startUpdateService overloads read mApplicationContext, so they only work after onReceive has set
 * it. Each request is an explicit intent that carries a check type, an action type and a
 * current-location flag.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lge.support.noticeui.NoticeUIHelper;
import com.lge.sizechangable.weather.platform.receiver.WeatherUpdateService.UpdateType;
import com.lge.sizechangable.weather.platform.service.WeatherPlatform;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorkerOnlyCurrent;

public class WeatherPlatformCommonReceiver extends BroadcastReceiver {
    /**
     * Public so other code can send it; processBySystemConfiguration handles it in the same group
     * as timezone, date and time changes.
     */
    public static final String NETWORK_CONNECTED_ACTION = "com.lge.sizechangable.weather.platform.action.network_connected";

    private final String TAG = "CommonReceiver";
    /**
     * Reset on every onReceive call and read by both startUpdateService overloads, so no update
     * may start before the assignment in onReceive.
     */
    Context mApplicationContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mApplicationContext = context.getApplicationContext();
        // Runs before the null check, so it happens for every broadcast, even one with no action.
        ConnectivityJobService.registerConnectivityJobIfNeeded(context.getApplicationContext());

        // Every dispatcher calls equalsIgnoreCase on the action string, which would throw on null,
        // so such intents stop here.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        WLog.d(TAG, "start action : " + intent.getAction());

        // Common actions run whatever the permission state is, so a third-party registration or a
        // weathercast change is applied even while permissions are missing.
        processByCommonAction(context, intent);
        if (mApplicationContext != null) {
            // Computed once so the update and system dispatchers judge the same permission state.
            boolean isPermissionDialogRequired = isPermissionDialogRequired(mApplicationContext);

            processByUpdateAction(mApplicationContext, intent, isPermissionDialogRequired);
            // While a dialog is required, boot, locale, network, time and data-cleared broadcasts
            // are dropped. For example, BOOT_COMPLETED then does not renew the update alarm.
            if (!isPermissionDialogRequired) {
                processBySystemConfiguration(mApplicationContext, intent);
            }
        }
        long endTime = System.currentTimeMillis();
        WLog.d(TAG, "end action : " + intent.getAction() + " : " + (endTime - startTime) + "ms");
    }

    /**
     * True only when a current location exists and the permissions are missing. With no current
     * location it returns false even without permissions, so updates of other locations still go
     * ahead.
     */
    boolean isPermissionDialogRequired(Context context) {
        return new WeatherUpdateWorkerOnlyCurrent(context).isCurrentLocationExist() &&
                !NoticeUIHelper.hasPermissions(context, WeatherPlatform.sPermissions);
    }

    /**
     * Each branch matches one action; any other action does nothing. The from extra is only
     * logged.
     */
    private void processByUpdateAction(Context context, Intent intent, boolean isPermissionDialogRequired) {
        String action = intent.getAction();
        String from = intent.getStringExtra("UPDATE_KEY_FROM_WHERE");
        if (action.equalsIgnoreCase("com.lge.sizechangable.weather.action.autoupdate")) {
            processByAutoUpdate(context, intent, isPermissionDialogRequired);
        } else if (action.equalsIgnoreCase("com.lge.sizechangable.weather.action.ALARM_UPDATE")) {
            if (!isPermissionDialogRequired) {
                WLog.d(TAG, "start update by " +from);
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                        UpdateType.sCHECK_NONE, UpdateType.sACTION_NONE);
            }
        } else if (action.equalsIgnoreCase("com.lge.sizechangable.weather.action.update.currentonly")) {
            if (!isPermissionDialogRequired) {
                WLog.d(TAG, "start update only current by " + from);
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.current",
                        UpdateType.sCHECK_AUTO_UPDATE_OFF, UpdateType.sACTION_AUTO_UPDATE_OFF);
            }
        } else if (action.equalsIgnoreCase("com.lge.sizechangable.weather.action.force.update.currentonly")) {
            if (!isPermissionDialogRequired) {
                WLog.d(TAG, "start force(ignore screen off) update only current");
                // Only caller of the four-argument overload, passing true for
                // UPDATE_CURRENT_LOCATION_TYPE. It also uses sCHECK_NONE, where the plain
                // current-only branch uses sCHECK_AUTO_UPDATE_OFF.
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.current",
                        UpdateType.sCHECK_NONE, UpdateType.sACTION_AUTO_UPDATE_OFF, true);
            }
        }
    }

    private void processByAutoUpdate(Context context, Intent intent, boolean isPermissionDialogRequired) {
        String from = intent.getStringExtra("UPDATE_KEY_FROM_WHERE");
        // A missing extra counts as a non-user request.
        boolean byUser = intent.getBooleanExtra("UPDATE_KEY_BY_USER", false);
        //weather 앱이 보여지고 있는 상태인지(날씨 main 액티비티가 보여지고 있거나 위젯이 존재하는 경우)
        boolean isWeatherDisplaying=Utils.isAutoUpdateEnableAtHome(context);

        if (byUser) {
            if (isPermissionDialogRequired) {
                // The follow-up intent carries the currentonly action, which processByUpdateAction
                // turns into a current-only update.
                Intent permissionIntent = new Intent("com.lge.sizechangable.weather.action.update.currentonly").putExtra(
                        "UPDATE_KEY_FROM_WHERE", "Request update after permmison accepted");
                NoticeUIHelper.requestPermissionsIfNeeded(context, this, permissionIntent, WeatherPlatform.sPermissions);
            } else {
                //앱에서 직접 요청한 autoupdate
                WLog.d(TAG, "start auto update by " +from);
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                        UpdateType.sCHECK_NONE, UpdateType.sACTION_MAKE_TOAST);
            }
        } else {
            // Requests not made by the user never prompt for permissions; they are simply dropped.
            if (isPermissionDialogRequired) {
                return;
            }

            // "WeatherApp" must match case exactly, while "widget_on" matches in any case. When
            // auto update is off, these sources start nothing and do not fall through to the
            // third-party path.
            if ("WeatherApp".equals(from) || "widget_on".equalsIgnoreCase(from)) {
                if (SettingUtils.getAutoUpdateState(context)) {
                    //auto update on 상태에서 weatherApp 또는 위젯으로부터 온 요청은 전체 업데이트로 처리
                    WLog.d(TAG, "start auto update by " + from );
                    startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                            UpdateType.sCHECK_REMAINED_TIME, UpdateType.sACTION_NONE);
                }
            }else {
                // Built up front but used only when the weather is not displayed.
                ThirdPartyAppManager thirdPartyManager = new ThirdPartyAppManager(context);

                if (isWeatherDisplaying) {
                    WLog.d(TAG, "start auto update by " + from);
                    startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                            UpdateType.sCHECK_AUTO_UPDATE_OFF, UpdateType.sACTION_RETRY | UpdateType.sACTION_AUTO_UPDATE_OFF);
                } else {
                    // When the weather is not displayed and no other app uses current info, no
                    // update starts.
                    if (thirdPartyManager.isOtherAppsUsingCurrentInfo()) {
                        WLog.d(TAG, "start update only current by " + from);
                        startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.current",
                                UpdateType.sCHECK_AUTO_UPDATE_OFF, UpdateType.sACTION_AUTO_UPDATE_OFF);
                    }
                }
            }
        }
    }

    private void processBySystemConfiguration(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            // The alarm is rebuilt from the saved interval, because this class sets no other alarm
            // on boot.
            UpdateAlarmManager.reNewUpdateAlarmIntent(context, true, SettingUtils.getUpdateInterval(context));
        } else if (action.equalsIgnoreCase("android.intent.action.LOCALE_CHANGED")) {
            if (SettingUtils.getAutoUpdateState(context)) {
                // Both branches pass the same check flags; only the service action differs, all
                // locations or current only.
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                        UpdateType.sCHECK_UPDATE_ON | UpdateType.sCHECK_AUTO_UPDATE_OFF, UpdateType.sACTION_NONE);
            } else {
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.current",
                        UpdateType.sCHECK_UPDATE_ON | UpdateType.sCHECK_AUTO_UPDATE_OFF, UpdateType.sACTION_NONE);
            }
        } else if (action.equalsIgnoreCase(NETWORK_CONNECTED_ACTION)
                || action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)
                || action.equalsIgnoreCase(Intent.ACTION_DATE_CHANGED)
                || action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
            // Same split as the locale case, but with sCHECK_ALL and an auto-update-off action.
            if (SettingUtils.getAutoUpdateState(context)) {
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.all",
                        UpdateType.sCHECK_ALL, UpdateType.sACTION_AUTO_UPDATE_OFF);
            } else {
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.update.current",
                        UpdateType.sCHECK_ALL, UpdateType.sACTION_AUTO_UPDATE_OFF);
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_DATA_CLEARED)) {
            // Explicit broadcast naming the WeatherWidget component, so only that receiver is
            // targeted.
            Intent dataClearedIntent = new Intent();
            dataClearedIntent.setAction("com.lge.sizechangable.weather.action.data_cleared_by_user");
            dataClearedIntent.setPackage("com.lge.sizechangable.weather");
            dataClearedIntent.setComponent(new ComponentName("com.lge.sizechangable.weather",
                    "com.lge.sizechangable.weather.layout.WeatherWidget"));
            context.sendBroadcast(dataClearedIntent);
        }
    }

    private void processByCommonAction(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase("com.lge.sizechangable.weather.action.setweathercast")) {
            boolean weathercast = intent.getBooleanExtra("setWeatherCast", false);
            // -1 marks a missing time. For example, setWeatherCast=true with no alarmTime gives
            // -1, and the ALARM_UPDATE alarm is cancelled instead of set.
            long alarmTime = intent.getLongExtra("alarmTime", -1);
            if (weathercast && alarmTime != -1) {
                UpdateAlarmManager.setUpdateByWeatherCast(context, alarmTime);
            } else {
                UpdateAlarmManager.cancelAlarm(context, "com.lge.sizechangable.weather.action.ALARM_UPDATE");
            }
        } else if (action.equalsIgnoreCase("com.lge.sizechangable.weather.platform.action.regist.use_weather_info")) {
            ThirdPartyAppManager thirdPartyManager = new ThirdPartyAppManager(context);
            // The stored usage is updated first, so the isOtherAppsUsingCurrentInfo check below
            // already includes this package's new state.
            thirdPartyManager.setPackageUsingWeatherInfo(
                    intent.getStringExtra("packageName"),
                    intent.getBooleanExtra("isUsing", false));
            // A current-only alarm is needed only when auto update is off and some app still uses
            // current info. In every other case the currentonly alarm is cancelled.
            if (!SettingUtils.getAutoUpdateState(context) && thirdPartyManager.isOtherAppsUsingCurrentInfo()) {
                //auto update는 꺼져 있고 외부에서는 현재 날씨를 사용 중인 경우, 현재 날씨 업데이트 알람을 등록함.
                UpdateAlarmManager.setUpdateOnlyCurrent(context, true);
            } else {
                //다른 앱에서 현재 날씨 정보를 사용중이지 않거나, auto update가 켜져있어서 알람을 등록할 필요가 없음.
                UpdateAlarmManager.cancelAlarm(context, "com.lge.sizechangable.weather.action.update.currentonly");
            }
        } else if (action.equalsIgnoreCase("com.lge.setup_wizard.AUTORUNON")) {
            // The addCurrent request is sent only when the setup wizard location agreement check
            // passes; otherwise the broadcast does nothing.
            if (Utils.checkAgreeForLocationOfSUW()) {
                startUpdateService("com.lge.sizechangable.weather.platform.UpdateService.action.addCurrent",
                        UpdateType.sCHECK_ALL, UpdateType.sACTION_AUTO_UPDATE_OFF);
            }
        } else if (action.equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED")) {
            // Started by explicit package and class name with no extras.
            Intent packageAddedIntent = new Intent();
            packageAddedIntent.setClassName(
                    "com.lge.sizechangable.weather.platform",
                    "com.lge.sizechangable.weather.platform.receiver.PackageAddedCheckerService");
            context.startService(packageAddedIntent);
        }
    }

    /**
     * Always sends false for UPDATE_CURRENT_LOCATION_TYPE. setClass picks the service, and the
     * action string tells it whether to update all locations, only the current one, or add the
     * current one.
     */
    private void startUpdateService(String action, int checkType, int actionType) {
        Intent updateIntent = new Intent(action);
        updateIntent.setClass(mApplicationContext, WeatherUpdateService.class)
                .putExtra("UPDATE_CHECK_TYPE", checkType)
                .putExtra("UPDATE_ACTION_TYPE", actionType)
                .putExtra("UPDATE_CURRENT_LOCATION_TYPE", false);
         mApplicationContext.startService(updateIntent);
    }

    /**
     * Same as the three-argument form, except the caller chooses the current-location flag.
     */
    private void startUpdateService(String action, int checkType, int actionType, boolean currentLocationType) {
        Intent updateIntent = new Intent(action);
        updateIntent.setClass(mApplicationContext, WeatherUpdateService.class)
                .putExtra("UPDATE_CHECK_TYPE", checkType)
                .putExtra("UPDATE_ACTION_TYPE", actionType)
                .putExtra("UPDATE_CURRENT_LOCATION_TYPE", currentLocationType);
        mApplicationContext.startService(updateIntent);
    }
}
