// Stand-in for the SDK's message about going online after auth.
package com.garsadex.sdk.base;

public class SFOnlineMessage extends SFBaseMessage {
    public SFOnlineMessage(long errCode, String errStr, String serverInfo) {
        super(errCode, errStr, serverInfo);
    }
}
