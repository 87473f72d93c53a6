// Stand-in for the SDK's core-side tunnel status callback.
package com.garsadex.sdk.base.interval;

import com.garsadex.sdk.base.SFTunnelStatus;

public interface TunnelStatusListener {
    void onTunnelStatusChanged(SFTunnelStatus status);
}
