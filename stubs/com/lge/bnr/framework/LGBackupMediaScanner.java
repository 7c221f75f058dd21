// Stand-in for the device's backup-and-restore framework: hands restored files to the media
// scanner.
package com.lge.bnr.framework;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.ArrayList;

public class LGBackupMediaScanner {
    private final Context mContext;
    private final ArrayList<String> mFilePathList;

    public LGBackupMediaScanner(Context context, ArrayList<String> filePathList) {
        mContext = context;
        mFilePathList = filePathList;
    }

    public void runMediaScan() {
        if (mFilePathList != null && !mFilePathList.isEmpty()) {
            MediaScannerConnection.scanFile(mContext,
                    mFilePathList.toArray(new String[0]), null, null);
        }
    }
}
