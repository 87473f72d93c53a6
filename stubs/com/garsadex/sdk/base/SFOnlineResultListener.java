// Stand-in for the SDK's online-after-auth callback.
package com.garsadex.sdk.base;

public interface SFOnlineResultListener {
    void onOnlineFailed(SFOnlineMessage message);
    void onOnlineSuccess(SFBaseMessage message);
}
