// Stand-in for the SDK's auth result callback.
package com.garsadex.sdk.base;

public interface SFAuthResultListener {
    void onAuthSuccess(SFBaseMessage message);
    void onAuthFailed(SFBaseMessage message);
    void onAuthProgress(SFAuthType type, SFBaseMessage message);
}
