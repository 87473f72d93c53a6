// Stand-in for the SDK's tunnel status enum.
package com.garsadex.sdk.base;

public enum SFTunnelStatus {
    ONLINE,
    OFFLINE
}
