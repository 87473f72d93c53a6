/*
 * Maps the rescue detection states to fixed integer codes 0 to 3 in both directions: intValue
 * gives the code of a constant, the static valueOf(int) turns a code back into its constant, and
 * toString gives the constant's name.
 */
package com.garsadex.sdk.base;

public enum SFRescueDetectState {
    InDetectProgress(0),     // 探测中
    RescueOn(1),             // 开启状态
    RescueOff(2),            // 关闭状态
    RescueNoSupport(3);      // 不支持救援功能

    private int mValue;

    SFRescueDetectState(int value) {
        this.mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    @Override
    public String toString() {
        switch (mValue) {
            case 0:
                return "InDetectProgress";
            case 1:
                return "RescueOn";
            case 2:
                return "RescueOff";
            case 3:
                return "RescueNoSupport";
            default:
                return "SFRescueDetectState UNKNOWN:" + mValue;
        }
    }

    /**
     * Overloads the implicit valueOf(String) by taking the integer code; a code outside 0 to 3,
     * such as 4 or -1, throws IllegalArgumentException instead of returning null.
     */
    public static SFRescueDetectState valueOf(int type) {
        SFRescueDetectState result;
        switch (type) {
            case 0:
                result = InDetectProgress;
                break;
            case 1:
                result = RescueOn;
                break;
            case 2:
                result = RescueOff;
                break;
            case 3:
                result = RescueNoSupport;
                break;
            default:
                throw new IllegalArgumentException("SFRescueDetectState valueOf failed, invalid value = " + type);
        }
        return result;
    }
}
