// Stand-in for the SDK's app-facing tunnel callback.
package com.garsadex.sdk.base;

public interface SFTunnelStatusListener {
    void onTunnelStarted(SFBaseMessage message);
    void onTunnelStoped();
    void onTunnelStatusChanged(SFTunnelStatus status);
}
