// Stand-in for the SDK's SDK mode enum.
package com.garsadex.sdk.base;

public enum SFSDKMode {
    MODE_SUPPORT_MUTABLE
}
