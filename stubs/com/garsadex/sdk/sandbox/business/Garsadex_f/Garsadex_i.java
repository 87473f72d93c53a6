// Stand-in for the SDK's share policy: which intents it governs and which apps may take part.
package com.garsadex.sdk.sandbox.business.Garsadex_f;

import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.config.ShareConfig;

import java.util.Arrays;
import java.util.List;

public class Garsadex_i {

    private static final List<String> SHARE_OUT = Arrays.asList(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE,
            Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_EDIT, Intent.ACTION_CHOOSER);
    private static final List<String> SHARE_IN = Arrays.asList(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK,
            Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);

    private volatile ShareConfig mConfig;

    public Garsadex_i(ShareConfig config) {
        mConfig = config;
    }

    /** Takes the updated share config. */
    public void Garsadex_a(ShareConfig config) {
        mConfig = config;
    }

    /** Whether the restriction is on and the intent moves content in or out. */
    public boolean Garsadex_r(Intent intent) {
        ShareConfig config = mConfig;
        if (intent == null || config == null || !(config.isEnabled() || config.isForceEnabled())) {
            return false;
        }
        return SHARE_OUT.contains(intent.getAction()) || SHARE_IN.contains(intent.getAction());
    }

    /** Whether the intent brings content in (pick, capture) rather than sending it out. */
    public boolean Garsadex_k(Intent intent) {
        return intent != null && SHARE_IN.contains(intent.getAction());
    }

    /** Whether the app may take part: this app, a free direction, or the direction's white list. */
    public boolean Garsadex_a(String packageName, boolean shareIn) {
        ShareConfig config = mConfig;
        if (config == null || !(config.isEnabled() || config.isForceEnabled())
                || TextUtils.equals(packageName, SandboxManager.getPackageName())) {
            return true;
        }
        if (shareIn) {
            return (config.direction & ShareConfig.DIRECTION_IN) != 0 || config.shareInWhiteList.contains(packageName);
        }
        return (config.direction & ShareConfig.DIRECTION_OUT) != 0 || config.shareOutWhiteList.contains(packageName);
    }

    /** As above; audio recording and VPN settings stay reachable whatever the policy. */
    public boolean Garsadex_a(String packageName, boolean shareIn, boolean audioRecord, boolean vpn) {
        return audioRecord || vpn || Garsadex_a(packageName, shareIn);
    }
}
