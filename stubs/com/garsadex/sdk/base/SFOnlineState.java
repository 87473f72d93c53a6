// Stand-in for the SDK's online state enum.
package com.garsadex.sdk.base;

public enum SFOnlineState {
    ONLINE_STATE_ONLINE,
    ONLINE_STATE_OFFLINE
}
