// Stand-in for the SDK's server-type probe: the stand-in gateway is an SDP server at any https address with a host.
package com.garsadex.sdk.entry;

import android.net.Uri;

import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFErrorCode;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.base.serverselector.ServerInfo;
import com.garsadex.sdk.utils.SPUtil;

public class SFServerSelector {

    public interface Callback {
        void onResult(SFBaseMessage result, ServerInfo server);
    }

    private final String mUrl;
    private Callback mCallback;
    private boolean mCancelled;

    private SFServerSelector(String url, Callback callback) {
        this.mUrl = url;
        this.mCallback = callback;
    }

    public static SFServerSelector create(String url, Callback callback) {
        return new SFServerSelector(url, callback);
    }

    public static SFSDKType getLastServerType() {
        Object type = SPUtil.get("SP_LAST_SERVER_TYPE", SFSDKType.SDK_TYPE_UNKNOWN.name());
        try {
            return SFSDKType.valueOf(String.valueOf(type));
        } catch (IllegalArgumentException e) {
            return SFSDKType.SDK_TYPE_UNKNOWN;
        }
    }

    public static void setLastServerType(SFSDKType type) {
        SPUtil.put("SP_LAST_SERVER_TYPE", type.name());
    }

    /** Probes the address and reports its server type, unless cancelled or destroyed first. */
    public void execute(int timeoutSeconds) {
        Callback callback = mCallback;
        if (mCancelled || callback == null) {
            return;
        }
        Uri uri = Uri.parse(mUrl == null ? "" : mUrl);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
            callback.onResult(new SFBaseMessage(SFErrorCode.SF_ERROR_URL_INVALID.value(),
                    "地址不合法，无法连接VPN", ""), null);
            return;
        }
        callback.onResult(new SFBaseMessage(0, "", ""), new ServerInfo(SFSDKType.SDK_TYPE_SDP, mUrl));
    }

    public void cancel() {
        mCancelled = true;
    }

    public void destoryInstance() {
        mCallback = null;
    }
}
