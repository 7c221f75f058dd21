// Stand-in for the device's backup-and-restore framework: the result an agent reports when a
// backup or restore completes (fail code 0 means no error).
package com.lge.bnr.model;

public class BNRFailItem {
    private int mFailCode;
    private String mPackageNm;
    private String mPackageVersion;
    private int mPackageVersionCode;

    public void setFailCode(int failCode) {
        mFailCode = failCode;
    }

    public int getFailCode() {
        return mFailCode;
    }

    public void setPackageNm(String packageNm) {
        mPackageNm = packageNm;
    }

    public void setPackageVersion(String packageVersion) {
        mPackageVersion = packageVersion;
    }

    public void setPackageVersionCode(int packageVersionCode) {
        mPackageVersionCode = packageVersionCode;
    }
}
