// Stand-in for the SDK's auth message that carries the gateway's trust-terminal data.
package com.garsadex.sdk.base;

import com.garsadex.sdk.base.authdevice.AuthDeviceInfo;

public class SFAuthDeviceMessage extends SFBaseMessage {

    private final AuthDeviceInfo authDeviceInfo;

    public SFAuthDeviceMessage(long errCode, String errStr, String serverInfo, AuthDeviceInfo authDeviceInfo) {
        super(errCode, errStr, serverInfo);
        this.authDeviceInfo = authDeviceInfo;
    }

    public AuthDeviceInfo getAuthDeviceInfo() {
        return authDeviceInfo;
    }
}
