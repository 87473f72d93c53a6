// Stand-in for the SDK's logout callback.
package com.garsadex.sdk.base;

public interface SFLogoutListener {
    void onLogout(SFLogoutType type, SFBaseMessage message);
}
