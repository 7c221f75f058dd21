/*
 * Serves as the base for activities that search for and add a city. Binding the platform service
 * also creates a RequestSearchWorker using a listener supplied by the subclass, and results come
 * back through an IWeatherInfoListener stub. Because the stub runs off the UI thread, it stores
 * the status and city, then posts a message to a handler. The handler's checkDismiss closes the
 * loading and searching dialogs, and either returns the city index as RESULT_OK and finishes, or
 * shows a failure toast. keepDefaultLoadingTime keeps the loading dialog up for at least half a
 * second. When location fails with accuracy mode off, a Play services settings resolution is
 * started instead.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lge.sizechangable.weather.export.IWeatherInfoListener;
import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.RequestSearchListener;
import com.lge.sizechangable.weather.platform.worker.RequestSearchWorker;

public abstract class WeatherSearchClient extends WeatherClient {

    protected static final String TAG = "SearchClient";
    protected RequestSearchWorker mSearchWorker = null;
    protected RequestSearchListener mSearchListener = null;
    AlertDialog.Builder builder;
    /**
     * Dismissed in onStop whenever it has been set.
     */
    Dialog dialog = null;
    // Dialog Manager for loading and searching dialogs
    protected WeatherFragment_Dialog.Manager mDialogManager;
    // Dialog index
    protected static final int DIALOG_SEARCHING = 0;
    protected static final int DIALOG_LOADING = 1;

    /**
     * What-code of the handler message; it is not a dialog index like the two constants above.
     */
    protected static final int DIALOG_DEFAULT_LOADING_TIME = 2;

    /**
     * Starts true, so a result that arrives without a prior keepDefaultLoadingTime call dismisses
     * immediately.
     */
    private boolean mIsDismissCheck = true;
    /**
     * Status and city are cached here because the handler message carries no payload.
     */
    private int mStatus;
    private WeatherInfo mWeatherInfo;

    private Activity mActivity;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DIALOG_DEFAULT_LOADING_TIME:
                    WLog.d(TAG, "DIALOG_DEFAULT_LOADING_TIME");
                    checkDismiss();
                    break;
            }
        }
    };

    /**
     * Dismisses on the second message after keepDefaultLoadingTime. If the result comes at 200 ms,
     * that message only resets the flag and the 500 ms message dismisses; if it comes at 800 ms,
     * the 500 ms message resets the flag and the result message dismisses.
     */
    protected void checkDismiss() {
        WLog.d(TAG, "mIsDismissCheck =" + mIsDismissCheck);
        if (mIsDismissCheck) {
            dismissWeatherLoading(mStatus, mWeatherInfo);
        } else {
            mIsDismissCheck = true;
        }
    }

    protected void dismissWeatherLoading(int status, WeatherInfo weatherInfo) {
        // mDialogManager must be set by the time the first result message is handled.
        if (mDialogManager.isAlive(DIALOG_LOADING)) {
            mDialogManager.dismiss(DIALOG_LOADING);
        }
        if (mDialogManager.isAlive(DIALOG_SEARCHING)) {
            mDialogManager.dismiss(DIALOG_SEARCHING);
        }
        // Status OK with a city returns its index as RESULT_OK and finishes. This still happens
        // when mPlatformUtils.isFull() is true; the toast just accompanies it. Status OK with a
        // null city falls to makeFailedToast, which shows nothing for OK.
        if (status == WeatherStatus.OK && weatherInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("cityIndex", weatherInfo.mCityIndex);
            setResult(RESULT_OK, intent);
            if(mPlatformUtils.isFull()){
                Toast.makeText(this, R.string.sp_cannot_add_city_NORMAL,
                        Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            makeFailedToast(status);
        }
    }

    /**
     * Clearing the flag makes the next message consumed without dismissing; removing pending
     * messages first ensures only one delayed message exists per call.
     */
    protected void keepDefaultLoadingTime() {
        mIsDismissCheck = false;
        mHandler.removeMessages(DIALOG_DEFAULT_LOADING_TIME);
        mHandler.sendEmptyMessageDelayed(DIALOG_DEFAULT_LOADING_TIME, 500);

    }

    protected void setWeatherInfo(int status, WeatherInfo weatherInfo) {
        mStatus = status;
        mWeatherInfo = weatherInfo;
    }

    protected abstract RequestSearchListener initSearchListener();

    protected IWeatherInfoListener.Stub mWeahterInfoListener = new IWeatherInfoListener.Stub() {

        @Override
        public void onResult(int status, WeatherInfo weatherInfo) throws RemoteException {
            // Stores the result before posting, so checkDismiss reads the latest values whichever
            // message triggers the dismissal.
            setWeatherInfo(status, weatherInfo);
            mHandler.sendEmptyMessage(DIALOG_DEFAULT_LOADING_TIME);
        }

        @Override
        public void onGetLocation(int status) throws RemoteException {
            // ignore
        }

    };

    @Override
    protected void bindPlatformService() {
        super.bindPlatformService();
        // The listener is created once and kept across rebinds, while a new worker is built on
        // every bind.
        if (mSearchListener == null)
            mSearchListener = initSearchListener();
        mSearchWorker = new RequestSearchWorker(mContext, mSearchListener);
    }

    /**
     * Checks whether the device settings allow high-accuracy location. Success is only logged; a
     * resolvable failure starts the system dialog with request code 100, and other failures are
     * ignored. The listeners are bound to this activity, so they are dropped when it stops.
     */
    private void createLocationRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        builder.addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        mActivity = this;
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                WLog.i(TAG, "All locations settings are satisfied.");
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    WLog.i(TAG, "locations settings are not satisfied. : " + e.getMessage());
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mActivity, 100);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }


    /**
     * SERVER_UNAVAILABLE and ALREADY_ON_PROCESS show the same message. Statuses not listed here
     * show no toast.
     */
    protected void makeFailedToast(int status) {
        switch (status) {
            case WeatherStatus.SERVER_UNAVAILABLE:
                Toast.makeText(this, R.string.weather_server_unavailable_NORMAL,
                        Toast.LENGTH_SHORT).show();
                break;
            case WeatherStatus.ALREADY_ON_PROCESS:
                WLog.e(TAG, "ALREADY_ON_PROCESS");
                Toast.makeText(this, R.string.weather_server_unavailable_NORMAL,
                        Toast.LENGTH_SHORT).show();
                break;

            case WeatherStatus.NETWORK_UNAVAILABLE:
                Toast.makeText(this, R.string.sp_no_network_connection,
                        Toast.LENGTH_SHORT).show();
                break;

            case WeatherStatus.LOCATION_FAIL:
            // Both location statuses share one path: with accuracy mode off the user is asked to
            // enable it; otherwise a cannot-locate toast is shown.
            case WeatherStatus.LOCATION_SETTING_UNAVAILABLE:
                // Ask the user to enable location if accuracy mode is off
                if (!Utils.isLocationAccuracyEnabled(mContext)) {
                    createLocationRequest();
                } else {
                    Toast.makeText(this, R.string.cannot_obtain_current_location,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void goToLocationModeActivity(){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The action set here overrides ACTION_MAIN from the constructor; if no activity handles
        // it, the location source settings action is tried next.
        intent.setAction("android.settings.LOCATION_MODE_SETTINGS");
        // NEW_TASK is included because the activity is started through mContext rather than
        // through this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e){
            try{
                intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    protected void onStop() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onStop();
    }

    // Sends a user log entry for city list selection to the logging service
    protected void sendLDbIntentCityList() {
        Intent intent = new Intent("com.lge.mlt.service.intent.action.APPEND_USER_LOG");
        // Naming the package makes the service intent explicit, which Android requires for
        // startService since version 5.0.
        intent.setPackage("com.lge.mlt");
        intent.putExtra("pkg_name", "com.lge.sizechangable.weather");
        intent.putExtra("app_name", "weather");
        intent.putExtra("feature_name", "Weather_SelectCityList");
        startService(intent);
    }

}
