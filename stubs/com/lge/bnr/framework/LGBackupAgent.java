// Stand-in for the device's backup-and-restore framework: runs an app's backup agent. A backup
// zips the agent's files into <files dir>/bnr/<package>.zip (each entry named by the file's
// absolute path, the zip comment holding the app's version code and name); a restore unzips that
// backup back to those paths. Progress and completion go to a BNRLastStatus.
package com.lge.bnr.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public abstract class LGBackupAgent {
    /** Set by the agent to stop a running writeZip / writeUnzip. */
    protected volatile boolean isCancle = false;

    private final Context mContext;
    private final IBNRFrameworkAPI mBnr = new BNRLastStatus();

    public LGBackupAgent(Context context, Intent intent) {
        mContext = context;
    }

    public abstract void onBackup(IBNRFrameworkAPI bnr);

    public abstract void onBackupCancel(IBNRFrameworkAPI bnr);

    public abstract void onRestore(IBNRFrameworkAPI bnr, int backupAppVer, String backupAppVerName,
            String backupInfo);

    public abstract void onRestoreOld(IBNRFrameworkAPI bnr, ArrayList<String> filePathList);

    public void startBackup() {
        onBackup(mBnr);
    }

    /** Passes the version stored with the backup (0 and null when there is none) and its path. */
    public void startRestore() {
        File zip = getBackupFile(mContext.getPackageName());
        int ver = 0;
        String verName = null;
        try (ZipFile zipFile = new ZipFile(zip)) {
            String[] info = String.valueOf(zipFile.getComment()).split("\n", 2);
            ver = Integer.parseInt(info[0]);
            verName = info.length > 1 ? info[1] : null;
        } catch (IOException | NumberFormatException e) {
            // No readable backup: writeUnzip reports the failure.
        }
        onRestore(mBnr, ver, verName, zip.getAbsolutePath());
    }

    /** The old-format files are already in place; the agent only gets their paths. */
    public void startRestoreOld(ArrayList<String> filePathList) {
        onRestoreOld(mBnr, filePathList);
    }

    /**
     * Zips files into the backup of pkgName, replacing an earlier one. Backup progress moves from
     * startProgress to endProgress as the files are written.
     */
    public void writeZip(String pkgName, ArrayList<File> files, int startProgress,
            int endProgress) throws LGBackupException {
        File zip = getBackupFile(pkgName);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(pkgName, 0);
            out.setComment(info.versionCode + "\n" + info.versionName);
            for (int i = 0; i < files.size(); i++) {
                checkCancel();
                File file = files.get(i);
                out.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(1)));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
                mBnr.setBackupProgress(pkgName,
                        startProgress + (endProgress - startProgress) * (i + 1) / files.size());
            }
        } catch (IOException | PackageManager.NameNotFoundException e) {
            zip.delete();
            throw new LGBackupException(LGBackupErrorCode.IO_ERROR, e);
        } catch (LGBackupException e) {
            zip.delete();
            throw e;
        }
    }

    /**
     * Unzips the backup of pkgName, each file back to the path it was zipped from, or into
     * targetDir when that is not null. Restore progress moves from startProgress to endProgress.
     * Returns the absolute paths of the restored files.
     */
    public ArrayList<String> writeUnzip(String pkgName, String targetDir, int startProgress,
            int endProgress) throws LGBackupException {
        ArrayList<String> paths = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(getBackupFile(pkgName))) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            for (int i = 0; i < entries.size(); i++) {
                checkCancel();
                String name = entries.get(i).getName();
                if (name.contains("..")) {
                    throw new IOException("Bad entry " + name);
                }
                File file = targetDir == null ? new File("/" + name)
                        : new File(targetDir, new File(name).getName());
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entries.get(i));
                        OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                paths.add(file.getAbsolutePath());
                mBnr.setRestoreProgress(pkgName,
                        startProgress + (endProgress - startProgress) * (i + 1) / entries.size());
            }
        } catch (IOException e) {
            throw new LGBackupException(LGBackupErrorCode.IO_ERROR, e);
        }
        return paths;
    }

    private File getBackupFile(String pkgName) {
        return new File(mContext.getFilesDir(), "bnr/" + pkgName + ".zip");
    }

    private void checkCancel() throws LGBackupException {
        if (isCancle) {
            throw new LGBackupException(LGBackupErrorCode.CANCELED, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
