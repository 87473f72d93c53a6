// Stand-in for the SDK's "apply for a trusted terminal" page.
package com.garsadex.sdk.auth.trustterminal.activity;

public class AddTerminalActivity extends TerminalActivity {

    @Override
    protected String title() {
        return "申请可信终端";
    }

    @Override
    protected String message() {
        return "当前设备不是该账号的可信终端，需申请添加后才能登录（" + authType + "）";
    }
}
