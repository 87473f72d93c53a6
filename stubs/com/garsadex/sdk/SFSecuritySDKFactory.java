// Stand-in for the SDK's holder of the current core instance, which SecuritySdkWrapper publishes and SFUemSDK's tunnel reaches.
package com.garsadex.sdk;

public class SFSecuritySDKFactory {

    private static final SFSecuritySDKFactory INSTANCE = new SFSecuritySDKFactory();

    private volatile SFSecuritySDK mSecuritySDK;

    public static SFSecuritySDKFactory getInstance() {
        return INSTANCE;
    }

    public void updateSecuritySDK(SFSecuritySDK securitySDK) {
        mSecuritySDK = securitySDK;
    }

    public SFSecuritySDK getSecuritySDK() {
        return mSecuritySDK;
    }
}
