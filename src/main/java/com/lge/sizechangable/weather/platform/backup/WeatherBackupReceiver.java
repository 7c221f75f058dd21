/*
 * Answers the backup framework's broadcasts. A QUERY action gets a response broadcast carrying the
 * package name and, in mode 1, the total size of the files a backup would include. The weather
 * request action starts a WeatherBackupAgent on a new thread, backing up in mode 1 and restoring
 * in modes 2 and 3. Each thread gets the application context, so onReceive itself runs neither the
 * backup nor the restore.
 */
package com.lge.sizechangable.weather.platform.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.File;

public class WeatherBackupReceiver extends BroadcastReceiver {
    private static final String sTAG = "BackupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String strAction = intent.getAction();
        if (strAction == null) {
            return;
        }

        WLog.dh(sTAG, "onReceive : " + strAction);

        if ("com.lge.bnr.intent.action.QUERY".equals(strAction)) {
            Intent resIntent = new Intent();
            resIntent.setAction("com.lge.bnr.REPONSE");
            resIntent.putExtra("sPackageName", context.getPackageName());
            // getInt returns 0 when BNR_MODE is absent, so the size is added only when the extra
            // is present and equals 1.
            if (intent.getExtras() != null && 1 == intent.getExtras().getInt("BNR_MODE")) {
                resIntent.putExtra("BackupSize", getBackUpSize(context));
            }
            context.sendBroadcast(resIntent);
        } else if (WeatherBackUpConstant.sWEATHER_REQUEST_WEATHER_INTENT.equals(strAction)) {
            // Missing extras or any mode other than 1, 2 or 3 starts nothing.
            if (intent.getExtras() != null && 1 == intent.getExtras().getInt("BNR_MODE")) {
                new Thread(new RunnableForBackUp(context.getApplicationContext(),
                        intent)).start();
            } else if (intent.getExtras() != null
                    && (2 == intent.getExtras().getInt("BNR_MODE") || 3 == intent.getExtras().getInt(
                            "BNR_MODE"))) {
                new Thread(new RunnableForRestore(context.getApplicationContext(),
                        intent)).start();
            }
        }
    }

    class RunnableForBackUp implements Runnable {
        private WeatherBackupAgent bnr;
        private Context mContext = null;
        private Intent mIntent;

        public RunnableForBackUp(Context c, Intent i) {
            mContext = c;
            mIntent = i;
        }

        @Override
        public void run() {
            bnr = new WeatherBackupAgent(mContext, mIntent);
            bnr.startBackup();
        }
    }

    class RunnableForRestore implements Runnable {
        private Context mContext = null;
        private Intent mIntent;

        public RunnableForRestore(Context c, Intent i) {
            mContext = c;
            mIntent = i;
        }

        @Override
        public void run() {
            // Only modes 2 and 3 reach here from onReceive; 2 runs the full restore and 3 runs the
            // old restore with the OLD_FILELIST paths.
            if (2 == mIntent.getIntExtra("BNR_MODE", 2)) {
                new WeatherBackupAgent(mContext, mIntent).startRestore();
            } else {
                new WeatherBackupAgent(mContext, mIntent).startRestoreOld(mIntent
                        .getStringArrayListExtra("OLD_FILELIST"));
            }
        }
    }

    /**
     * Sums the same set of files that onBackup collects, each database's main, SHM and WAL file
     * plus the preferences file, and counts missing files as zero bytes.
     */
    private long getBackUpSize(Context context) {
        long result = 0;
        // Database file
        String databaseFolder = context.getApplicationInfo().dataDir + "/databases/";
        for (String backUpDbName : WeatherBackUpConstant.BACKUP_DB) {
            // DB file
            result += getSizeOf(context.getDatabasePath(databaseFolder + backUpDbName
                    + WeatherBackUpConstant.sWEATHER_DATABASE_NAME));
            // DB file shm
            result += getSizeOf(context.getDatabasePath(databaseFolder + backUpDbName
                    + WeatherBackUpConstant.sWEATHER_DATABASE_NAME_SHM));
            // DB file wal
            result += getSizeOf(context.getDatabasePath(databaseFolder + backUpDbName
                    + WeatherBackUpConstant.sWEATHER_DATABASE_NAME_WAL));
        }
        result += getSizeOf(context.getApplicationInfo().dataDir + WeatherBackUpConstant.sPREFERENCE_FILE_PATH);
        return result;
    }

    private long getSizeOf(String filePath) {
        return getSizeOf(new File(filePath));
    }

    /**
     * Returns 0 for a null or missing file, otherwise the file's length in bytes.
     */
    private long getSizeOf(File file) {
        long result = 0;
        if (file != null && file.exists()) {
            WLog.dh(sTAG, "Check File size of '" + file.getName() + "' : " + file.length()
                    + " bytes.");
            WLog.dh(sTAG, "File '" + file.getAbsolutePath() + "' is not exist");
            result = file.length();
        }
        return result;
    }
}
