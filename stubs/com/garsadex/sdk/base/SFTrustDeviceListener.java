// Stand-in for the SDK's trust-device callback.
package com.garsadex.sdk.base;

public interface SFTrustDeviceListener {
    void onTrustDevice(SFBaseMessage message);
}
