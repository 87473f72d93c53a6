// Stand-in for the SDK's server detection result: the server type and the URL it was found at.
package com.garsadex.sdk.base.serverselector;

import com.garsadex.sdk.base.SFSDKType;

public class ServerInfo {
    public SFSDKType type;
    public String inputUrl;

    public ServerInfo(SFSDKType type, String inputUrl) {
        this.type = type;
        this.inputUrl = inputUrl;
    }
}
