// Stand-in for the SDK's trust-terminal handler: keeps its listener and consumes no auth event.
package com.garsadex.sdk.auth.Garsadex_c;

import android.content.Context;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;

public class Garsadex_a {

    private static final Garsadex_a INSTANCE = new Garsadex_a();

    private Context mContext;
    private SFAuthResultListener mListener;

    public static Garsadex_a Garsadex_b() {
        return INSTANCE;
    }

    public void Garsadex_a(Context context) {
        mContext = context;
    }

    public void Garsadex_a(SFAuthResultListener listener) {
        mListener = listener;
    }

    /** Whether this handler consumed the progress event. */
    public boolean Garsadex_a(SFAuthType type, SFBaseMessage message) {
        return false;
    }

    /** Whether this handler consumed the failure. */
    public boolean Garsadex_a(SFBaseMessage message) {
        return false;
    }

    /** Auth success. */
    public void Garsadex_b(SFBaseMessage message) {
    }
}
