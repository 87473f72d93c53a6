// Stand-in for the SDK's server type enum.
package com.garsadex.sdk.base;

public enum SFSDKType {
    SDK_TYPE_UNKNOWN,
    SDK_TYPE_SDP,
    SDK_TYPE_VPN
}
