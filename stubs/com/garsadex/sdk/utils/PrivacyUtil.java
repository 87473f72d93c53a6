// Stand-in for the SDK's privacy-policy gate: the host initializes the SDK only once its user has agreed.
package com.garsadex.sdk.utils;

import com.garsadex.sdk.Internal.GarsadexCore;

public final class PrivacyUtil {

    private static final PrivacyUtil INSTANCE = new PrivacyUtil();

    private PrivacyUtil() {
    }

    public static PrivacyUtil getInstance() {
        return INSTANCE;
    }

    /** True (stop here) until the host has initialized the SDK, which it does after the user's consent. */
    public boolean interceptNotAgreePrivacyPolicyIfNeed() {
        return GarsadexCore.getContext() == null;
    }
}
