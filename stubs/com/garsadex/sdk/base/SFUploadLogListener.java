// Stand-in for the SDK's log upload callback.
package com.garsadex.sdk.base;

public interface SFUploadLogListener {
    void onUploadLog(String appName, String appVer, String logUrl, String errMsg);
    void onUploadLogFail(String appName, int errCode, String errMsg);
    void onUploadLogProgress(String appName, int current, int total);
    void onUploadLogStart(String appName);
    void onUploadLogSuccess(String appName);
}
