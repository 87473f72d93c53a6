// Stand-in for the SDK's page shown when the account has no free trusted-terminal place: lists the bound terminals.
package com.garsadex.sdk.auth.trustterminal.activity;

import android.os.Bundle;

import com.garsadex.sdk.auth.Garsadex_c.Garsadex_b.AuthDeviceEntry;
import com.garsadex.sdk.base.authdevice.AuthDeviceInfo;

public class OverloadTerminalActivity extends TerminalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (deviceInfo == null) {
            return;
        }
        for (AuthDeviceInfo.Device device : deviceInfo.getDevices()) {
            AuthDeviceEntry entry = new AuthDeviceEntry(device.name, device.osName, device.info);
            addLine(entry.getTitle() + "（" + entry.getOsName() + "）" + entry.getInfo(), 16);
        }
    }

    @Override
    protected String title() {
        return "可信终端已满";
    }

    @Override
    protected String message() {
        int max = deviceInfo == null ? 0 : deviceInfo.getMaxDevices();
        return "该账号的可信终端已达上限（" + max + " 台），需先解绑一台终端：";
    }
}
