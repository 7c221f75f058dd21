/*
 * Arranges a broadcast for when the network returns after being unavailable.
 * registerConnectivityJobIfNeeded starts this service only while offline. onStartCommand schedules
 * a job that needs any network and then stops the service. When the system later runs that job,
 * onStartJob sends network_connected to the platform package. The job is one-shot, so it must be
 * registered again after each loss of connectivity.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.List;

public class ConnectivityJobService extends JobService {
    private static final String TAG = "ConnecJobSrv";

    private static final String NETWORK_CONNECTED_ACTION =
            "com.lge.sizechangable.weather.platform.action.network_connected";
    private static final int NETWORK_CONNECTED_JOB_ID = 1;

    /**
     * Network state is checked again here, because connectivity may have come back between the
     * start request and this command.
     */
    private void registerJob() {
        // If network is connected, job must not be registered.
        if (!Utils.isNetworkAvailable(getApplicationContext())) {
            scheduleConnectivityJob(NETWORK_CONNECTED_JOB_ID);
        }
    }

    private void scheduleConnectivityJob(int jobId) {
        final JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (null == jobScheduler) {
            // Do nothing
        } else {
            // A pending job with the same id means one is already waiting, so a second schedule is
            // skipped. The check uses the constant, which is the only id passed in.
            List<JobInfo> jobInfos = jobScheduler.getAllPendingJobs();
            for (JobInfo jobinfo : jobInfos) {
                if (jobinfo.getId() == NETWORK_CONNECTED_JOB_ID) {
                    WLog.i(TAG, "network_connected job is already registered");
                    return;
                }
            }

            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(
                    getApplicationContext(), ConnectivityJobService.class));

            // NETWORK_TYPE_ANY makes the job wait until some network is connected, which is the
            // event being reported.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            int code = jobScheduler.schedule(builder.build());
            if (code == JobScheduler.RESULT_SUCCESS) {
                WLog.d(TAG, "success to register network_connected job");
            } else {
                WLog.d(TAG, "fail to register network_connected job");
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry the job if it is stopped early.
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params.getJobId() == NETWORK_CONNECTED_JOB_ID) {
            WLog.d(TAG, "send NETWORK_CONNECTED_ACTION");
            Intent networkConnectedIntent = new Intent(NETWORK_CONNECTED_ACTION);
            networkConnectedIntent.setPackage("com.lge.sizechangable.weather.platform");
            sendBroadcast(networkConnectedIntent);
        }

        // The broadcast is sent synchronously, so the job is finished right away without
        // rescheduling.
        jobFinished(params, false);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerJob();
        // The scheduled job runs on its own, so the started service is not needed any more.
        stopSelf(startId);

        // If service is killed because of abnormal condition, don't restart it.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing while online. Otherwise it starts the service, and onStartCommand does the
     * scheduling.
     */
    public static void registerConnectivityJobIfNeeded(Context context) {
        if (!Utils.isNetworkAvailable(context)) {
            Intent connectivityJobSrv = new Intent(context, ConnectivityJobService.class);
            context.startService(connectivityJobSrv);
        }
    }
}
