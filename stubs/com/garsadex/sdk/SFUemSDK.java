// Stand-in for the SDK's public facade: hands each call to SecuritySdkWrapper, and the tunnel calls to the core's tunnel entry.
package com.garsadex.sdk;

import android.content.Context;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.base.SFTunnelStatus;
import com.garsadex.sdk.base.SFTunnelStatusListener;

import java.util.Map;

public class SFUemSDK {

    private static final SFUemSDK INSTANCE = new SFUemSDK();

    private final SFConfig mConfig = new SFConfig();
    private final SFTunnel mTunnel = new SFTunnel();

    public static SFUemSDK getInstance() {
        return INSTANCE;
    }

    private static SecuritySdkWrapper wrapper() {
        return SecuritySdkWrapper.getInstance();
    }

    public void initSDK(Context context, SFSDKMode mode, int flags, Map<SFSDKExtras, String> extras) {
        wrapper().initSDK(context, mode, flags, extras);
    }

    public SFConfig getSFConfig() {
        return mConfig;
    }

    public SFTunnel getSFTunnel() {
        return mTunnel;
    }

    public void setAuthResultListener(SFAuthResultListener listener) {
        wrapper().setAuthResultListener(listener);
    }

    public void registerLogoutListener(SFLogoutListener listener) {
        wrapper().registerLogoutListener(listener);
    }

    public SFAuthStatus getAuthStatus() {
        return wrapper().getAuthStatus();
    }

    public boolean startAutoTicket() {
        return wrapper().startAutoTicket();
    }

    public void startPasswordAuth(String url, String userName, String password) {
        wrapper().startPasswordAuth(url, userName, password);
    }

    public void doSecondaryAuth(SFAuthType type, Map<String, String> params) {
        wrapper().doSecondaryAuth(type, params);
    }

    public void cancelAuth() {
        wrapper().cancelAuth();
    }

    public void logout() {
        wrapper().logout();
    }

    public static class SFConfig {
        public void setOptions(SFSDKOptions option, String value) {
            wrapper().setSDKOptions(option, value);
        }
    }

    /** The tunnel of the core instance the wrapper last built. */
    public static class SFTunnel {
        public void registerTunnelStatusListener(SFTunnelStatusListener listener) {
            wrapper().setTunnelStatusListener(listener);
        }

        public void startTunnel() {
            SFSecuritySDK core = SFSecuritySDKFactory.getInstance().getSecuritySDK();
            if (core == null) {
                throw new IllegalStateException("SDK is not initialized");
            }
            core.getTunnelEntry().startTunnel();
        }

        /** Nothing to stop before the core exists. */
        public void stopTunnel() {
            SFSecuritySDK core = SFSecuritySDKFactory.getInstance().getSecuritySDK();
            if (core != null) {
                core.getTunnelEntry().stopTunnel();
            }
        }

        public SFTunnelStatus getTunnelStatus() {
            SFSecuritySDK core = SFSecuritySDKFactory.getInstance().getSecuritySDK();
            return core == null ? SFTunnelStatus.OFFLINE : core.getTunnelEntry().getTunnelStatus();
        }
    }
}
