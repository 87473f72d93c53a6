// Stand-in for the SDK's result message: error code and text, server info and the auth steps that may follow.
package com.garsadex.sdk.base;

import java.util.List;

public class SFBaseMessage {
    public long mErrCode;
    public String mErrStr;
    public String mServerInfo;
    /** Next auth steps the gateway offers; null when it offers no choice. */
    public List<SFAuthType> mNextServiceList;

    public SFBaseMessage(long errCode, String errStr, String serverInfo) {
        this.mErrCode = errCode;
        this.mErrStr = errStr;
        this.mServerInfo = serverInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{mErrCode=" + mErrCode + ", mErrStr=" + mErrStr
                + ", mServerInfo=" + mServerInfo + ", mNextServiceList=" + mNextServiceList + "}";
    }
}
