// Stand-in for the SDK's init extras keys (callers pass none).
package com.garsadex.sdk.base;

public enum SFSDKExtras {
}
