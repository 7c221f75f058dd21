/*
 * Backs up and restores the app's databases and preferences through the LG backup framework.
 * onBackup gathers the existing database, WAL and SHM files for each name in BACKUP_DB plus the
 * preferences file, zips them and reports progress and a fail item. onRestore may first delete the
 * current database files, then unzips, asks the provider to reload, broadcasts a restore action,
 * stamps a fresh created time and media-scans the restored paths. Both methods report completion
 * from a finally block, so the framework hears back on success and on failure. A static flag marks
 * a restore in progress so other code in the process can check it.
 */
package com.lge.sizechangable.weather.platform.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lge.bnr.framework.IBNRFrameworkAPI;
import com.lge.bnr.framework.LGBackupAgent;
import com.lge.bnr.framework.LGBackupErrorCode;
import com.lge.bnr.framework.LGBackupException;
import com.lge.bnr.framework.LGBackupMediaScanner;
import com.lge.bnr.model.BNRFailItem;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProvider;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.File;
import java.util.ArrayList;

public class WeatherBackupAgent extends LGBackupAgent {
    private static final String TAG = "BackupAgent";

    /**
     * Set at the start of onRestore and cleared in its finally block; it is static so
     * getRestoreStatus can be read without an agent instance.
     */
    private static boolean isDoingRestore = false;
    public String mpkgName;

    private Context mContext = null;

    public static boolean getRestoreStatus() {
        return isDoingRestore;
    }

    public WeatherBackupAgent(Context context, Intent intent) {
        super(context, intent);
        mContext = context;
        mpkgName = mContext.getPackageName();
    }

    @Override
    public void onBackupCancel(IBNRFrameworkAPI bnr) {
        WLog.v(TAG, "WeatherBackupAgent.java onBackupCancle()");
        // Only sets the inherited cancel flag; onBackup's own steps do not read it.
        isCancle = true;
    }

    @Override
    public void onBackup(IBNRFrameworkAPI bnr) {

        WLog.v(TAG, "onBackup");

        BNRFailItem item = new BNRFailItem();

        // Absolute folder path under the app's data dir; each database file name is appended to it
        // before getDatabasePath is called.
        String databaseFolder = mContext.getApplicationInfo().dataDir + "/databases/";
        // File list to backup

        try {

            bnr.setBackupProgress(mpkgName, 0);
            ArrayList<File> files = new ArrayList<File>();
            // Progress is set to 10 after every database rather than raised per database, so with
            // two names it reads 10 twice before moving to 20.
            for (String backUpDbName : WeatherBackUpConstant.BACKUP_DB) {
                addFileToList(files, mContext.getDatabasePath(databaseFolder + backUpDbName
                        + WeatherBackUpConstant.sWEATHER_DATABASE_NAME));
                addFileToList(files, mContext.getDatabasePath(databaseFolder + backUpDbName
                        + WeatherBackUpConstant.sWEATHER_DATABASE_NAME_WAL));
                addFileToList(files, mContext.getDatabasePath(databaseFolder + backUpDbName
                        + WeatherBackUpConstant.sWEATHER_DATABASE_NAME_SHM));
                bnr.setBackupProgress(mpkgName, 10);
            }

            bnr.setBackupProgress(mpkgName, 20);
            addFileToList(files, mContext.getApplicationInfo().dataDir + WeatherBackUpConstant.sPREFERENCE_FILE_PATH);
            bnr.setBackupProgress(mpkgName, 30);

            for (File file : files) {
                WLog.dh(TAG, "BackupList includes <" + file.getName() + ">");
            }
            // writeZip gets 31 and 99, which fill the gap between the 30 reported before it and
            // the 100 reported after it.
            writeZip(mpkgName, files, 31, 99);

            bnr.setBackupProgress(mpkgName, 100);

            // No error, no fail item
            item.setFailCode(0);

        } catch (LGBackupException e) {
            WLog.v(TAG, "Backup Exception = " + e.getErrorCode().value());
            //Backup failed
            item.setFailCode(e.getErrorCode().value());
            // The return still runs the finally block, so setBackupComplete is called with the
            // error's fail code.
            return;
        } finally {
            // set backup complete
            item.setPackageNm(mpkgName);
            // Fills in the package name and version on both success and failure; if the package
            // lookup fails, the version stays unset but completion is still reported.
            PackageManager pmm = mContext.getPackageManager();
            try {
                PackageInfo i = pmm.getPackageInfo(mpkgName, 0);
                item.setPackageVersion(i.versionName);
                item.setPackageVersionCode(i.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                WLog.v(TAG, "Backup Exception = NameNotFoundException");
            }
            bnr.setBackupComplete(mpkgName, item);
        }
    }

    private void addFileToList(ArrayList<File> list, String filePath) {
        addFileToList(list, new File(filePath));
    }

    /**
     * Only files that exist are added; missing ones, such as an absent WAL or SHM file, are logged
     * and skipped, so a database may contribute fewer than three files.
     */
    private void addFileToList(ArrayList<File> list, File file) {
        if (file.exists()) {
            list.add(file);
            WLog.eh(TAG, "Add file '" + file.getAbsolutePath() + "' to BackUp List !");
        } else {
            WLog.wh(TAG, "File '" + file.getAbsolutePath() + "' is not exists !");
        }
    }

    @Override
    public void onRestore(IBNRFrameworkAPI bnr, int backupAppVer, String backupAppVerName, String backupInfo) {
        WLog.v(TAG, "onRestore");

        BNRFailItem item = new BNRFailItem();

        try {
            isDoingRestore = true;
            // For Korea-targeted builds nothing is unzipped; the item gets NO_ERROR, and the
            // finally block still reports completion and clears the restore flag.
            if (Utils.isTargetedAtTheKorea()) {
                item.setFailCode(LGBackupErrorCode.NO_ERROR.value());
                // no error, nofail item.
                return;
            }

            // For backups that isOldVersionLBF flags as old, the current database, SHM and WAL
            // files are deleted first, before writeUnzip runs.
            if (isOldVersionLBF(backupAppVer)) {
                // restore old LBF file. Just delete old data base file.
                String databaseFolder = mContext.getApplicationInfo().dataDir + "/databases/";
                ArrayList<String> mFilePathList = new ArrayList<String>();
                for (String restoreDbName : WeatherBackUpConstant.BACKUP_DB) {
                    mFilePathList.add(databaseFolder + restoreDbName
                            + WeatherBackUpConstant.sWEATHER_DATABASE_NAME);
                    mFilePathList.add(databaseFolder + restoreDbName
                            + WeatherBackUpConstant.sWEATHER_DATABASE_NAME_SHM);
                    mFilePathList.add(databaseFolder + restoreDbName
                            + WeatherBackUpConstant.sWEATHER_DATABASE_NAME_WAL);
                }
                deleteFileList(mFilePathList);
            }

            // The reload request is set before the null check, so it stays requested even when
            // unzipping yields no list.
            ArrayList<String> mFilePathList = writeUnzip(mpkgName, null, 0, 50);
            WeatherPlatformProvider.setRequestReload(true);

            // A null list returns without setting a fail code; the finally block still reports
            // completion with the item as created.
            if (mFilePathList == null) {
                WLog.e(TAG, "Error! mFilePathList is null!");
                return;
            }

            for (String file : mFilePathList) {
                WLog.dh(TAG, "Unzip file : " + file);
            }

            // Send Restore Intent
            Intent intent = new Intent(
                    "com.lge.sizechangable.weather.platform.action.bnr.restore");
            // The broadcast is delivered only to the named package.
            intent.setPackage("com.lge.sizechangable.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.sendBroadcast(intent);

            // initialize last update time.
            initializedLastUpdateTime();

            bnr.setRestoreProgress(mpkgName, 91);

            // The scanner gets the same unzipped paths logged above; progress reaches 100 before
            // the scan runs.
            LGBackupMediaScanner scanner = new LGBackupMediaScanner(
                    mContext, mFilePathList);
            bnr.setRestoreProgress(mpkgName, 100);
            scanner.runMediaScan();

            // No error, no fail item
            item.setFailCode(0);

        } catch (LGBackupException e) {
            WLog.v(TAG, "Restore Exception = " + e.getErrorCode().value());
            item.setFailCode(e.getErrorCode().value());
            return;
        } finally {
            // set restore complete
            item.setPackageNm(mpkgName);
            PackageManager pmm = mContext.getPackageManager();
            try {
                PackageInfo i = pmm.getPackageInfo(mpkgName, 0);
                item.setPackageVersion(i.versionName);
                item.setPackageVersionCode(i.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                WLog.v(TAG, "Backup Exception = NameNotFoundException");
            }
            bnr.setRestoreComplete(mpkgName, item);
            isDoingRestore = false;
        }
    }

    /**
     * Skips null entries and deletes only paths ending in .db, .db-shm or .db-wal; each delete
     * result is ignored, so a missing file is not an error.
     */
    private void deleteFileList(ArrayList<String> oldFileList) {
        for (String item : oldFileList) {
            if (item != null) {
                if (item.endsWith(".db") || item.endsWith(".db-shm") || item.endsWith(".db-wal")) {
                    deleteFile(item);
                }
            }
        }
    }

    private void deleteFile(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Takes the first three digits of the backup version code and treats any value below 702 as
     * old. For example, 7011000 gives "701", which is old, and 7020100 gives "702", which is not.
     * A code with fewer than four characters, such as 123, is never old, while a negative code
     * such as -1234 gives "-12", which counts as old.
     */
    private boolean isOldVersionLBF(int versionCode) {
        boolean isOldVersionLBF = false;

        String version = String.valueOf(versionCode);
        WLog.dh(TAG, "versionCode : " + versionCode + "   version : " + version);
        if (!TextUtils.isEmpty(version) && (version.length() >= 4)) {
            String firstVersion = version.substring(0, 3);
            WLog.dh(TAG, "isOldVersionLBF firstVersion " + Integer.parseInt(firstVersion));
            if (Integer.parseInt(firstVersion) < 702) {
                isOldVersionLBF = true;
                WLog.dh(TAG, "isOldVersionLBF it is old ldf file...");
            }
        } else {
            WLog.dh(TAG, "isOldVersionLBF versionCode is empty or length is short " + version);

        }

        return isOldVersionLBF;
    }

    /**
     * Writes one ContentValues with createdTime set to the current epoch milliseconds, as a
     * string, through the provider utils' update call.
     */
    private void initializedLastUpdateTime() {
        WeatherPlatformProviderUtils utils = new WeatherPlatformProviderUtils(mContext);
        ContentValues value = new ContentValues();
        value.put("createdTime",
                Long.toString(System.currentTimeMillis()));
        utils.updateWeatherInfoIntoProvider(value);
    }

    /**
     * Unzips nothing: it media-scans the given paths, reports progress 100 and completion, and
     * sets neither a fail code nor the restore flag.
     */
    @Override
    public void onRestoreOld(IBNRFrameworkAPI bnr, ArrayList<String> filePathList) {
        BNRFailItem item = new BNRFailItem();

        WLog.vh(TAG, "filePathList " + filePathList);
        LGBackupMediaScanner scanner = new LGBackupMediaScanner(
                mContext, filePathList);
        scanner.runMediaScan();
        bnr.setRestoreProgress(mpkgName, 100);
        item.setPackageNm(mpkgName);
        PackageManager pmm = mContext.getPackageManager();
        try {
            PackageInfo i = pmm.getPackageInfo(mpkgName, 0);
            item.setPackageVersion(i.versionName);
            item.setPackageVersionCode(i.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            WLog.v(TAG, "Backup Exception = NameNotFoundException");
        }
        bnr.setRestoreComplete(mpkgName, item);
    }
}
