// Stand-in for the device's backup-and-restore framework: thrown by writeZip / writeUnzip,
// carrying the error code.
package com.lge.bnr.framework;

public class LGBackupException extends Exception {
    private final LGBackupErrorCode mErrorCode;

    public LGBackupException(LGBackupErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
        mErrorCode = errorCode;
    }

    public LGBackupErrorCode getErrorCode() {
        return mErrorCode;
    }
}
