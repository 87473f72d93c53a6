// Stand-in for the SDK's callback asking to rebuild the SDK for another server type.
package com.garsadex.sdk.base;

public interface SFSdkInitCheckListener {
    boolean checkToReInitSDKAndOnline(SFSDKType sdkType);
}
