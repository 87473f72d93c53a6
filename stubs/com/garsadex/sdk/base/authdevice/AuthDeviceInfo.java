// Stand-in for the SDK's trust-terminal data from the gateway: the last apply and the terminals bound to the account.
package com.garsadex.sdk.base.authdevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthDeviceInfo implements Serializable {

    /** The account's last request to trust a terminal. */
    public static class ApplyInfo implements Serializable {
        private final int status;

        public ApplyInfo(int status) {
            this.status = status;
        }

        /** An {@link SFApplyStatus#intValue()}, or 0 when nothing was applied. */
        public int getStatus() {
            return status;
        }
    }

    /** A terminal bound to the account. */
    public static class Device implements Serializable {
        public final String name;
        public final String osName;
        public final String info;

        public Device(String name, String osName, String info) {
            this.name = name;
            this.osName = osName;
            this.info = info;
        }
    }

    private final ApplyInfo lastApplyInfo;
    private final ArrayList<Device> devices;
    private final int maxDevices;

    public AuthDeviceInfo(ApplyInfo lastApplyInfo, List<Device> devices, int maxDevices) {
        this.lastApplyInfo = lastApplyInfo;
        this.devices = new ArrayList<>(devices);
        this.maxDevices = maxDevices;
    }

    public ApplyInfo getLastApplyInfo() {
        return lastApplyInfo;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    @Override
    public String toString() {
        return "AuthDeviceInfo{applyStatus=" + lastApplyInfo.getStatus() + ", devices=" + devices.size()
                + "/" + maxDevices + "}";
    }
}
