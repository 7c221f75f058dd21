// Stand-in for the device's backup-and-restore framework: error codes an agent reports as its
// fail code.
package com.lge.bnr.framework;

public enum LGBackupErrorCode {
    NO_ERROR(0),
    IO_ERROR(1),
    CANCELED(2);

    private final int mValue;

    LGBackupErrorCode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
