/*
 * Runs on-demand weather work in a started-only service. onStartCommand maps each intent action to
 * a message on mRequestHandler, which adds the current city, updates only the current city, or
 * updates all cities. Update work runs on a new thread, and its listener calls
 * UpdateType.sendResultAction, which posts toasts, retry alarms and checker-service starts or
 * stops to mUpdateResultHandler. The adding and updating flags are the state all paths share:
 * stopService only calls stopSelf while both are false, so each path must clear its flag before it
 * posts its stop message.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.RequestCityListener;
import com.lge.sizechangable.weather.platform.worker.RequestCityWorker;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateListener;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorker;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorkerOnlyCurrent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The service is only started, never bound; all work is routed through three handlers built from
 * the no-argument Handler constructor, so each one runs on the looper of the thread that
 * constructs the service.
 */
public class WeatherUpdateService extends Service {
    private final String mTAG = "UpdateServ";

    /**
     * Unlike the other actions, this one only clears the provider's processing flag and does not
     * ask the service to stop.
     */
    public static final String sACTION_PLATFORMSERVICE_DISCONNECTED =
            "com.lge.sizechangable.weather.platform.WeatherUpdateService.action.platformservice_disconnected";
    private boolean mIsOnUpdating = false; // True while an update is in progress
    private boolean mIsOnAdding = false; // True while an adding is in progress

    /**
     * The application context is set in onCreate and used for toasts, resources, settings and the
     * content resolver, so every path here assumes onCreate has already run.
     */
    private Context mContext;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only reach this service through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the platform delivers when it restarts a sticky service. The
        // provider's isOnProcessing flag is reset so clients don't wait on work that was lost, and
        // START_NOT_STICKY keeps this empty restart from repeating.
        if (intent == null) {
            WLog.e(mTAG, "onStartCommand with null intent");
            ContentValues values = new ContentValues();
            values.put("isOnProcessing", Boolean.toString(false));
            ContentResolver cr = mContext.getContentResolver();
            cr.update(WeatherProvider.UPDATE_STATUS_URI, values, null, null);
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        WLog.dh(mTAG, "start update service by " + action + ")");
        // Actions are matched case-insensitively. The update actions carry an UpdateType built
        // from the intent extras as the message object, and the handler casts it back.
        if (sACTION_ADD_CURRENT.equalsIgnoreCase(action)) {
            mRequestHandler.sendEmptyMessage(mMSG_REQUEST_ADD_CURRENT);
        } else if (sACTION_UPDATE_ALL.equalsIgnoreCase(action)) {
            Message msg =
                    mRequestHandler.obtainMessage(mMSG_REQUEST_UPDATE_ALL,
                            makeUpdateTypeFromIntent(intent));
            mRequestHandler.sendMessage(msg);
        } else if (sACTION_UPDATE_CURRENT.equalsIgnoreCase(action)) {
            Message msg =
                    mRequestHandler.obtainMessage(mMSG_REQUEST_UPDATE_CURRENT,
                            makeUpdateTypeFromIntent(intent));
            mRequestHandler.sendMessage(msg);
        } else if (sACTION_PLATFORMSERVICE_DISCONNECTED.equalsIgnoreCase(action)) {
            ContentValues values = new ContentValues();
            values.put("isOnProcessing", Boolean.toString(false));
            ContentResolver cr = mContext.getContentResolver();
            cr.update(WeatherProvider.UPDATE_STATUS_URI, values, null, null);
        } else {
            WLog.w(mTAG, "Invalid intent action.");
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
        }
        // Every non-null intent, including an unknown action that has already asked for a stop,
        // returns START_STICKY.
        return START_STICKY;
    }

    /**
     * Holds two bitmasks, one selecting which preconditions checkUpdateConditions tests and one
     * selecting what sendResultAction does with a result. As an inner class it posts straight to
     * the enclosing service's mUpdateResultHandler and clears its updating flag.
     */
    public class UpdateType {
        public static final int sCHECK_NONE = 0x0000;
        public static final int sCHECK_UPDATE_ON = 0x0001;
        public static final int sCHECK_REMAINED_TIME = 0x0002;
        public static final int sCHECK_AUTO_UPDATE_OFF = 0x0004;
        /**
         * sCHECK_ALL sets all low eight bits, so it enables every check defined above. For
         * example, a checker of 0x0003 tests the update-on and remaining-time conditions but
         * leaves checkAutoUpdateOff false.
         */
        public static final int sCHECK_ALL = 0x00FF;

        /**
         * Default for the current-location extra when the intent does not carry one; the value
         * reaches WeatherUpdateWorkerOnlyCurrent through checkUpdateType.
         */
        public static final boolean sIgnoreCurrentLocationFromDB = false;

        public static final int sACTION_NONE = 0x0000;
        public static final int sACTION_RETRY = 0x0001;
        public static final int sACTION_AUTO_UPDATE_OFF = 0x0002;
        public static final int sACTION_MAKE_TOAST = 0x0004;

        private final int mChecker;
        private final int mAction;
        /**
         * Stays false when the two-argument constructor is used.
         */
        private boolean mCheckUpdateType = false;

        public UpdateType(int checker, int action) {
            mChecker = checker;
            mAction = action;
        }

        public UpdateType(int checker, int action, boolean ignoreCurrentLocationFromDB) {
            mChecker = checker;
            mAction = action;
            mCheckUpdateType = ignoreCurrentLocationFromDB;
        }

        public boolean checkAutoUpdateOff() {
            WLog.d(mTAG, "check screen on : " + Integer.toBinaryString(mChecker) + " & "
                    + Integer.toBinaryString(sCHECK_AUTO_UPDATE_OFF) + " = "
                    + Integer.toBinaryString((mChecker & sCHECK_AUTO_UPDATE_OFF)));
            // The result is passed to both workers as their auto-update-off argument.
            if ((mChecker & sCHECK_AUTO_UPDATE_OFF) == sCHECK_AUTO_UPDATE_OFF) {
                return true;
            }
            return false;
        }

        public boolean checkUpdateType() {
            return mCheckUpdateType;
        }

        /**
         * Both checks must pass. A check whose bit is absent from mChecker counts as passed, so
         * sCHECK_NONE always yields true.
         */
        public boolean checkUpdateConditions(Context context) {
            if (!checkUpdateOn(context))
                return false;
            if (!checkRemainedTime(context))
                return false;
            return true;
        }

        private boolean checkUpdateOn(Context context) {
            WLog.d(mTAG, "check update on : " + Integer.toBinaryString(mChecker) + " & "
                    + Integer.toBinaryString(sCHECK_UPDATE_ON) + " = "
                    + Integer.toBinaryString((mChecker & sCHECK_UPDATE_ON)));
            // With the bit set and auto update off, the update goes ahead only if
            // ThirdPartyAppManager reports that other apps use the current-location info; with
            // auto update on, it always goes ahead.
            if ((mChecker & sCHECK_UPDATE_ON) == sCHECK_UPDATE_ON) {
                if (!SettingUtils.getAutoUpdateState(context)) {
                    ThirdPartyAppManager manager = new ThirdPartyAppManager(context);
                    return manager.isOtherAppsUsingCurrentInfo();
                }
            }
            return true;
        }

        private boolean checkRemainedTime(Context context) {
            WLog.d(mTAG, "check remained time : " + Integer.toBinaryString(mChecker) + " & "
                    + Integer.toBinaryString(sCHECK_REMAINED_TIME) + " = "
                    + Integer.toBinaryString((mChecker & sCHECK_REMAINED_TIME)));
            // Only the current city is checked when auto update is off, and all cities when it is on.
            if ((mChecker & sCHECK_REMAINED_TIME) == sCHECK_REMAINED_TIME) {
                if (!SettingUtils.getAutoUpdateState(context)) {
                    return UpdateAlarmManager.isUpdateNeed(context, UpdateAlarmManager.sFLAG_CURRENT_CITY);
                } else {
                    return UpdateAlarmManager.isUpdateNeed(context, UpdateAlarmManager.sFLAG_ALL_CITY);
                }
            }
            return true;
        }

        /**
         * Called on the worker thread once its update finishes. Everything that touches the UI or
         * services is posted to mUpdateResultHandler instead of being done here.
         */
        public void sendResultAction(int result) {
            switch (result) {
                // This return comes before the flag reset and stop request at the end of the
                // method, so an ALREADY_ON_PROCESS result leaves mIsOnUpdating as it was.
                case WeatherStatus.ALREADY_ON_PROCESS:
                    return; // Not send a result action
                case WeatherStatus.SCREEN_OFF:
                    sendResultActionReceiveScreenOn(result);
                    break;
                case WeatherStatus.DATA_SAVER_ON:
                    sendResultActionReceiveDataSaverOff(result);
                    break;
                // A successful update stops the screen-on checker service that an earlier
                // SCREEN_OFF result may have started.
                case WeatherStatus.OK:
                    mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_RECEIVE_SCREEN_ON);
                    break;
                // Any other result is treated as a failure. For example, with an action mask of
                // 0x0005 a failure posts a failure toast and also a retry trigger, while 0x0000
                // does neither.
                default:
                    sendResultActionToast(result);
                    sendResultActionRetryUpdate(result);
                    break;
            }
            // The flag must be cleared before the stop message is handled; stopService ignores a
            // stop request while this flag is still true.
            setIsOnUpdating(false);
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
        }

        private void sendResultActionToast(int result) {
            WLog.dh(mTAG, "action toast : " + Integer.toBinaryString(mAction) + " & "
                    + Integer.toBinaryString(sACTION_MAKE_TOAST) + " = "
                    + Integer.toBinaryString((mAction & sACTION_MAKE_TOAST)));
            if ((mAction & sACTION_MAKE_TOAST) == sACTION_MAKE_TOAST) {
                mUpdateResultHandler.sendMessage(mUpdateResultHandler.obtainMessage(
                        mMSG_TOAST_UPDATE_FAIL, result, 0));
            }
        }

        private void sendResultActionReceiveScreenOn(int result) {
            WLog.dh(mTAG, "action start screen on service : " + Integer.toBinaryString(mAction)
                    + " & " + Integer.toBinaryString(sACTION_AUTO_UPDATE_OFF) + " = "
                    + Integer.toBinaryString((mAction & sACTION_AUTO_UPDATE_OFF)));
            // SCREEN_OFF and DATA_SAVER_ON both depend on the same sACTION_AUTO_UPDATE_OFF bit,
            // and each starts its own checker service.
            if ((mAction & sACTION_AUTO_UPDATE_OFF) == sACTION_AUTO_UPDATE_OFF) {
                mUpdateResultHandler.sendEmptyMessage(mMSG_START_RECEIVE_SCREEN_ON);
            }
        }

        private void sendResultActionReceiveDataSaverOff(int result) {
            WLog.dh(mTAG,
                    "action start data saver off service : " + Integer.toBinaryString(mAction)
                            + " & " + Integer.toBinaryString(sACTION_AUTO_UPDATE_OFF) + " = "
                            + Integer.toBinaryString((mAction & sACTION_AUTO_UPDATE_OFF)));
            if ((mAction & sACTION_AUTO_UPDATE_OFF) == sACTION_AUTO_UPDATE_OFF) {
                mUpdateResultHandler.sendEmptyMessage(mMSG_START_RECEIVE_DATA_SAVER_OFF);
            }
        }

        private void sendResultActionRetryUpdate(int result) {
            WLog.dh(mTAG, "action retry : " + Integer.toBinaryString(mAction) + " & "
                    + Integer.toBinaryString(sACTION_RETRY) + " = "
                    + Integer.toBinaryString((mAction & sACTION_RETRY)));
            if ((mAction & sACTION_RETRY) == sACTION_RETRY) {
                mUpdateResultHandler.sendEmptyMessage(mMSG_SET_RETRY_UPDATE_TRIGGER);
            }
        }
    }

    /**
     * Intent extra keys read by makeUpdateTypeFromIntent.
     */
    public static final String sUPDATE_ACTION_TYPE = "UPDATE_ACTION_TYPE";
    public static final String sUPDATE_CHECK_TYPE = "UPDATE_CHECK_TYPE";
    public static final String sUPDATE_CURRENT_LOCATION_TYPE = "UPDATE_CURRENT_LOCATION_TYPE";

    /**
     * Missing extras take defaults: all checks, no result actions, and the current-location flag
     * false. An intent with no extras therefore gets a fully checked update that stays silent when
     * it fails.
     */
    private UpdateType makeUpdateTypeFromIntent(Intent intent) {
        UpdateType result;
        if (intent == null) {
            result = new UpdateType(UpdateType.sCHECK_ALL, UpdateType.sACTION_NONE);
        } else {
            int checkType = intent.getIntExtra(sUPDATE_CHECK_TYPE, UpdateType.sCHECK_ALL);
            int actionType = intent.getIntExtra(sUPDATE_ACTION_TYPE, UpdateType.sACTION_NONE);
            boolean ignoreCurrentLocationFromDB = intent.getBooleanExtra(
                    sUPDATE_CURRENT_LOCATION_TYPE, UpdateType.sIgnoreCurrentLocationFromDB);
            WLog.dh(mTAG, "Make update type - checker : " + Integer.toBinaryString(checkType)
                    + ", action : " + Integer.toBinaryString(actionType));
            result = new UpdateType(checkType, actionType, ignoreCurrentLocationFromDB);
        }
        return result;
    }

    private void stopService() {
        // Stop requests that arrive while an add or update is still running are dropped, not
        // queued. The service stops only when a later stop message finds both flags false.
        if (!isOnProcessing()) {
            WLog.d(mTAG, "stop update service");
            stopSelf();
        }
    }

    private boolean isOnProcessing() {
        WLog.d(mTAG, "isOnProcessing - onAdding : " + getIsOnAdding() + ", onUpdating : " + getIsOnUpdating());
        return (getIsOnAdding() || getIsOnUpdating());
    }

    private boolean getIsOnUpdating() {
        return mIsOnUpdating;
    }

    /**
     * The setters are synchronized but the getters are not; the setters are called from both
     * worker threads and handler threads.
     */
    private synchronized void setIsOnUpdating(boolean isOnUpdating) {
        WLog.d(mTAG, "set isOnUpdating : " + isOnUpdating);
        mIsOnUpdating = isOnUpdating;
    }

    private boolean getIsOnAdding() {
        return mIsOnAdding;
    }

    private synchronized void setIsOnAdding(boolean isOnAdding) {
        WLog.d(mTAG, "set isOnAdding : " + isOnAdding);
        mIsOnAdding = isOnAdding;
    }

    /**
     * These counters are static, so they keep their values across service instances within the
     * same process.
     */
    private static int sAddCurrentRetryCounter = 0;
    private static int sUpdateRetryCnt = 0;

    public static final String sACTION_UPDATE_ALL = "com.lge.sizechangable.weather.platform.UpdateService.action.update.all";
    public static final String sACTION_UPDATE_CURRENT = "com.lge.sizechangable.weather.platform.UpdateService.action.update.current";
    public static final String sACTION_ADD_CURRENT = "com.lge.sizechangable.weather.platform.UpdateService.action.addCurrent";

    /**
     * Request codes belong only to mRequestHandler; the result handlers use the separate codes 1
     * to 7.
     */
    private final int mMSG_REQUEST_ADD_CURRENT = 100;
    private final int mMSG_REQUEST_UPDATE_CURRENT = 101;
    private final int mMSG_REQUEST_UPDATE_ALL = 102;

    /**
     * Each request is handled in turn on this handler's looper. The update requests expect msg.obj
     * to be an UpdateType.
     */
    Handler mRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mMSG_REQUEST_ADD_CURRENT:
                    requestCurrentCity();
                    break;
                case mMSG_REQUEST_UPDATE_CURRENT:
                    updateOnlyCurrent((UpdateType) msg.obj);
                    break;
                case mMSG_REQUEST_UPDATE_ALL:
                    updateCities((UpdateType) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The adding flag is set before the worker starts. It stays true across all retries, so stop
     * messages can't end the service until the request succeeds or the retry limit is reached.
     */
    private void requestCurrentCity() {
        RequestCityWorker requestCityWorker = new RequestCityWorker(mContext,
                new RequestCityListener() {

                    @Override
                    public void onResult(WeatherInfoForDB weatherInfo, int errCode) {
                        // Success needs both an OK code and a non-null result; an OK code with
                        // null info is counted as a failed attempt.
                        if ((errCode == WeatherStatus.OK) && (weatherInfo != null)) {
                            sAddCurrentRetryCounter = 0;
                            setIsOnAdding(false);
                            mAddCurrentResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
                        } else {
                            mAddCurrentResultHandler.sendEmptyMessage(mMSG_SET_RETRY_UPDATE_TRIGGER);
                        }
                    }

                    @Override
                    public void onGetLocation(int status) {
                        // do nothing
                    }
                });
        setIsOnAdding(true);
        requestCityWorker.startHandlerByOption(false);
    }

    /**
     * Number of failed add-current attempts after which the service gives up.
     */
    private final int mADD_CURRENT_RETRY_LIMIT = 3;

    /**
     * Drives add-current retries. It shares message codes 1 and 5 with mUpdateResultHandler, but
     * handles only those two.
     */
    Handler mAddCurrentResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mMSG_SET_RETRY_UPDATE_TRIGGER:
                    sAddCurrentRetryCounter++;
                    // Worked example with a 15-second delay step: the first failure sets the
                    // counter to 1 and retries after 15 s, the second retries after 30 s, and the
                    // third reaches the limit of 3. At that point the counter resets, the adding
                    // flag clears and a stop is posted.
                    if (sAddCurrentRetryCounter >= mADD_CURRENT_RETRY_LIMIT) {
                        sAddCurrentRetryCounter = 0;
                        setIsOnAdding(false);
                        sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
                    } else {
                        // Will retry with bigger delay
                        mRequestHandler.sendEmptyMessageDelayed(mMSG_REQUEST_ADD_CURRENT,
                                15 * UpdateAlarmManager.SEC_IN_MILLIS * sAddCurrentRetryCounter);
                    }
                    break;
                case mMSG_STOP_THIS_SERVICE:
                    WLog.d(mTAG, "stop this service at add current result handler.");
                    stopService();
                    break;
                default:
                    break;
            }
        }
    };

    private void updateCities(final UpdateType type) {
        // A failed precondition or an ongoing restore only posts a stop and starts no thread. The
        // updating flag is never set on these paths.
        if (!type.checkUpdateConditions(mContext)) {
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
            return;
        }
        // skip updating while restoring
        if (Utils.getRestoreStatus()) {
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
            return;
        }

        // StartUpdate runs on this new thread rather than on the handler's looper, so results come
        // back through the listener on this thread.
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                WeatherUpdateWorker updateWorker = new WeatherUpdateWorker(mContext);
                try {
                    updateWorker.StartUpdate(new WeatherUpdateListener() {
                        @Override
                        public void onResult(int result) {
                            WLog.d(mTAG, "onResult");
                            type.sendResultAction(result);
                        }

                        @Override
                        public void onGetLocation(int status) {
                            // Location failures are forwarded with the status in arg1 so the
                            // handler can pick the message; arg2 is not read.
                            mUpdateResultHandler.sendMessage(mUpdateResultHandler.obtainMessage(
                                    mMSG_TOAST_LOCATION_FAIL, status, -1));
                        }
                    }, type.checkAutoUpdateOff() /* check auto update off */);
                } catch (RemoteException e) {
                    // If StartUpdate throws RemoteException, the exception is only printed and the
                    // listener's onResult is not reached from this path.
                    e.printStackTrace();
                }
            }
        };
        // The flag is set on the handler thread before start, so a stop message handled while the
        // worker runs cannot stop the service.
        setIsOnUpdating(true);
        updateThread.setName("update thread in weather platform service - "
                + updateThread.getId());
        updateThread.start();
    }

    /**
     * Only the current city is updated. Unlike updateCities, this path checks network availability
     * and skips the restore check.
     */
    private synchronized void updateOnlyCurrent(final UpdateType type) {
        if (!type.checkUpdateConditions(mContext)) {
            // cannot process anything
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
            return;
        }
        // This runs on the request handler's looper, so the toast is shown here directly rather
        // than posted. The stop that follows succeeds because the updating flag is not yet set.
        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.sp_no_network_connection),
                    Toast.LENGTH_SHORT).show();
            mUpdateResultHandler.sendEmptyMessage(mMSG_STOP_THIS_SERVICE);
            return;
        }

        // onGetLocation is ignored here, so location failures during a current-only update produce
        // no location toast.
        Thread updateCurrentOnlyThread = new Thread() {
            @Override
            public void run() {
                WeatherUpdateWorkerOnlyCurrent updateWorker = new WeatherUpdateWorkerOnlyCurrent(mContext);
                updateWorker.StartUpdate(new WeatherUpdateListener() {
                    @Override
                    public void onResult(int result) {
                        WLog.d(mTAG, "onResult");
                        type.sendResultAction(result);
                    }

                    @Override
                    public void onGetLocation(int status) {
                        // do nothing
                    }
                }, type.checkAutoUpdateOff() /* check auto update off */, type.checkUpdateType() /* check update type */);
            }
        };
        setIsOnUpdating(true);
        updateCurrentOnlyThread.setName("update current only thread in weather platform service - "
                + updateCurrentOnlyThread.getId());
        updateCurrentOnlyThread.start();
    }

    /**
     * At most two retry alarms are scheduled per failure cycle; the third trigger resets the
     * counter instead.
     */
    private final int mUPDATE_RETRY_POLICY_LIMIT = 3;
    private final int mUPDATE_RETRY_INTERVAL_MIN = 3;

    /**
     * Codes 1 and 5 are also used by mAddCurrentResultHandler, where they mean the same thing but
     * drive the add-current retry logic.
     */
    private final int mMSG_SET_RETRY_UPDATE_TRIGGER = 1;
    private final int mMSG_TOAST_UPDATE_FAIL = 2;
    private final int mMSG_START_RECEIVE_SCREEN_ON = 3;
    private final int mMSG_STOP_RECEIVE_SCREEN_ON = 4;
    private final int mMSG_STOP_THIS_SERVICE = 5;
    private final int mMSG_TOAST_LOCATION_FAIL = 6;
    private final int mMSG_START_RECEIVE_DATA_SAVER_OFF = 7;

    /**
     * Handles all posted update results. Toasts and service starts run here, on this handler's
     * looper, rather than on the worker thread.
     */
    Handler mUpdateResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mMSG_SET_RETRY_UPDATE_TRIGGER:
                    sUpdateRetryCnt++;
                    makeRetryUpdatePolicy();
                    break;
                case mMSG_TOAST_UPDATE_FAIL:
                    makeUpdateFailedToast(msg.arg1);
                    break;
                case mMSG_START_RECEIVE_SCREEN_ON:
                    startScreenOnCheckService();
                    break;
                case mMSG_STOP_RECEIVE_SCREEN_ON:
                    stopScreenOnCheckService();
                    break;
                case mMSG_STOP_THIS_SERVICE:
                    WLog.d(mTAG, "stop this service at update result handler.");
                    stopService();
                    break;
                case mMSG_TOAST_LOCATION_FAIL:
                    makeLocationFailedToast(msg.arg1);
                    break;
                case mMSG_START_RECEIVE_DATA_SAVER_OFF:
                    startDataSaverOffCheckService();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The counter is incremented by the handler just before this call.
     */
    private void makeRetryUpdatePolicy() {
        WLog.d(mTAG, "Retry update count : " + sUpdateRetryCnt);
        // if counter arrive at limit, init.
        if (sUpdateRetryCnt >= mUPDATE_RETRY_POLICY_LIMIT) {
            sUpdateRetryCnt = 0;
            return;
        }
        // make retry
        long baseTime = System.currentTimeMillis();
        // Worked example with a 3-minute interval: count 1 schedules the update at now plus 3
        // minutes, count 2 at now plus 6 minutes, and count 3 resets the counter and schedules
        // nothing.
        long offset = sUpdateRetryCnt * mUPDATE_RETRY_INTERVAL_MIN * UpdateAlarmManager.MIN_IN_MILLIS;
        UpdateAlarmManager.setAutoUpdate(mContext, baseTime + offset);
    }

    /**
     * An OK result shows no toast; sendResultAction only posts this message for non-OK results.
     */
    private void makeUpdateFailedToast(int result) {
        switch (result) {
            case WeatherStatus.OK:
                break;
            case WeatherStatus.NETWORK_UNAVAILABLE:
                // When no network is available, the roaming message is shown if
                // isUnavailableRoaming returns true, and the plain no-connection message
                // otherwise.
                if (isUnavailableRoaming()) {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.sp_cannotRoaming_message_NORMAL),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.sp_no_network_connection),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case WeatherStatus.SERVER_UNAVAILABLE:
                Toast.makeText(mContext, R.string.weather_server_unavailable_NORMAL,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(mContext, mContext.getString(R.string.update_failed),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void makeLocationFailedToast(int status) {
        switch (status) {
            case WeatherStatus.LOCATION_FAIL:
                Toast.makeText(mContext, R.string.cannot_obtain_current_location,
                        Toast.LENGTH_SHORT).show();
                break;
            case WeatherStatus.LOCATION_FAIL_USE_ID:
                // With location mode available, a failed lookup gets the generic message;
                // otherwise the user gets the location-services message.
                if (Utils.isLocationModeAvailable(mContext)) {
                    Toast.makeText(mContext, R.string.cannot_obtain_current_location,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.sp_location_services_msg_ui42,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when mobile data is enabled, the global data-roaming setting is nonzero,
     * and TelephonyManager reports network roaming.
     */
    private boolean isUnavailableRoaming() {
        boolean isRoaming = false;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        int isData = 0;
        boolean isDataEnable = true;
        try {
            // If the setting is missing, the exception skips the reflective call too, so isData
            // stays 0 and the method returns false.
            isData = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING);
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getMobileDataEnabled is looked up by reflection. If the lookup or call fails,
            // isDataEnable keeps its default of true and only the roaming setting and network
            // state decide the result.
            Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            isDataEnable = (Boolean) method.invoke(connMgr);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (isDataEnable && isData != 0) {
            isRoaming = tm.isNetworkRoaming();
        }
        return isRoaming;
    }

    /**
     * The checker services are addressed by explicit package and class name, so these strings must
     * track any rename of those services.
     */
    private void startScreenOnCheckService() {
        Intent checkServiceIntent = new Intent();
        checkServiceIntent.setClassName("com.lge.sizechangable.weather.platform",
                "com.lge.sizechangable.weather.platform.receiver.ScreenOnCheckerService");
        mContext.startService(checkServiceIntent);
    }

    private void startDataSaverOffCheckService() {
        WLog.d(mTAG, "startDataSaverOffCheckService");
        Intent checkServiceIntent = new Intent();
        checkServiceIntent.setClassName("com.lge.sizechangable.weather.platform",
                "com.lge.sizechangable.weather.platform.receiver.DataSaverOffCheckerService");
        mContext.startService(checkServiceIntent);
    }

    /**
     * Stopping is by the same explicit component as startScreenOnCheckService. The result handler
     * calls this after every OK result, whether or not the checker is running.
     */
    private void stopScreenOnCheckService() {
        Intent checkServiceIntent = new Intent();
        checkServiceIntent.setClassName("com.lge.sizechangable.weather.platform",
                "com.lge.sizechangable.weather.platform.receiver.ScreenOnCheckerService");
        mContext.stopService(checkServiceIntent);
    }
}
