// Stand-in for the device's backup-and-restore framework: the IBNRFrameworkAPI that
// LGBackupAgent passes to the agent. It keeps the last reported status in static fields, so a
// run started from a broadcast can be read afterwards (a complete item stays null until reported).
package com.lge.bnr.framework;

import com.lge.bnr.model.BNRFailItem;

public class BNRLastStatus implements IBNRFrameworkAPI {
    public static volatile int backupProgress = -1;
    public static volatile BNRFailItem backupComplete = null;
    public static volatile int restoreProgress = -1;
    public static volatile BNRFailItem restoreComplete = null;

    @Override
    public void setBackupProgress(String pkgName, int progress) {
        backupProgress = progress;
    }

    @Override
    public void setBackupComplete(String pkgName, BNRFailItem item) {
        backupComplete = item;
    }

    @Override
    public void setRestoreProgress(String pkgName, int progress) {
        restoreProgress = progress;
    }

    @Override
    public void setRestoreComplete(String pkgName, BNRFailItem item) {
        restoreComplete = item;
    }
}
