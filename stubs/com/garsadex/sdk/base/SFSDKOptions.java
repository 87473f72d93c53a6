// Stand-in for the SDK's SDK option keys.
package com.garsadex.sdk.base;

public enum SFSDKOptions {
    OPTIONS_KEY_RAND_SDK,
    OPTIONS_KEY_TRUST_TERMINAL_SDK
}
