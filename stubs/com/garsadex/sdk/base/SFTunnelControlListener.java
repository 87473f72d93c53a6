// Stand-in for the SDK's tunnel start/stop result callback.
package com.garsadex.sdk.base;

public interface SFTunnelControlListener {
    void onTunnelStartFinish(SFBaseMessage message);
    void onTunnelStopFinish(SFBaseMessage message);
}
