// Stand-in for the SDK's graphic rand-code challenge message: carries the code image as PNG bytes.
package com.garsadex.sdk.base;

public class SFRandCodeMessage extends SFBaseMessage {
    private final byte[] mImageBytes;

    public SFRandCodeMessage(long errCode, String errStr, String serverInfo, byte[] imageBytes) {
        super(errCode, errStr, serverInfo);
        this.mImageBytes = imageBytes;
    }

    public byte[] getImageBytes() {
        return mImageBytes;
    }
}
