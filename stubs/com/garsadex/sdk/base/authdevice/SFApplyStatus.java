// Stand-in for the SDK's trust-terminal apply status; 0 means no apply is pending.
package com.garsadex.sdk.base.authdevice;

public enum SFApplyStatus {
    Approvaling(1),
    ApprovalReject(2);

    private final int value;

    SFApplyStatus(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
