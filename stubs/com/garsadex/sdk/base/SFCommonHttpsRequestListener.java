// Stand-in for the SDK's common HTTPS request result callback.
package com.garsadex.sdk.base;

public interface SFCommonHttpsRequestListener {
    void onRequestResult(SFBaseMessage message);
}
