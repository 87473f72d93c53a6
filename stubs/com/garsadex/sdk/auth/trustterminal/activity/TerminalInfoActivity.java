// Stand-in for the SDK's page showing the state of a trusted-terminal apply.
package com.garsadex.sdk.auth.trustterminal.activity;

import com.garsadex.sdk.base.authdevice.SFApplyStatus;

public class TerminalInfoActivity extends TerminalActivity {

    @Override
    protected String title() {
        return "可信终端申请";
    }

    @Override
    protected String message() {
        if (deviceInfo != null && deviceInfo.getLastApplyInfo().getStatus() == SFApplyStatus.ApprovalReject.intValue()) {
            return "申请已被管理员拒绝，当前设备无法登录";
        }
        return "申请已提交，正在等待管理员审批";
    }
}
