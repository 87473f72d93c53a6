// Stand-in for the SDK's tunnel exit callback.
package com.garsadex.sdk.base;

public interface SFTunnelExitListener {
    void onTunnelExit();
}
