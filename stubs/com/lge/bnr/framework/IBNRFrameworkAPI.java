// Stand-in for the device's backup-and-restore framework: the callback an agent uses to report
// progress (0 to 100) and completion of a backup or restore.
package com.lge.bnr.framework;

import com.lge.bnr.model.BNRFailItem;

public interface IBNRFrameworkAPI {
    void setBackupProgress(String pkgName, int progress);

    void setBackupComplete(String pkgName, BNRFailItem item);

    void setRestoreProgress(String pkgName, int progress);

    void setRestoreComplete(String pkgName, BNRFailItem item);
}
