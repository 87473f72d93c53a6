// Stand-in for the SDK's line selection callback.
package com.garsadex.sdk.base;

public interface SFLineResultListener {
    void onSelectLineFailed(SFBaseMessage message);
    void onSelectLineSuccess(String selectUrl);
}
