// Stand-in for the SDK's generic notification callback.
package com.garsadex.sdk.base;

public interface SFGenericNotificationListener {
    void onNotify(SFGenericNotification notification);
}
