// Stand-in for the SDK's share business: hooks the activity and package managers with the share policy.
package com.garsadex.sdk.sandbox.business.Garsadex_f;

import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.ShareConfig;

public class Garsadex_f extends com.garsadex.sdk.sandbox.common.Garsadex_a {

    private static Garsadex_f sInstance;

    /** Share log / master-slave state: which mode (0 = by uuid) and the uuids handed in. */
    public int Garsadex_q;
    public String Garsadex_p;
    public String Garsadex_o;

    private final Garsadex_i mPolicy = new Garsadex_i((ShareConfig) ConfigManager.getConfig("share_restriction"));
    private final Garsadex_j mIntentHelper = new Garsadex_j(mPolicy);

    private Garsadex_f() {
    }

    public static synchronized Garsadex_f Garsadex_c() {
        if (sInstance == null) {
            sInstance = new Garsadex_f();
        }
        return sInstance;
    }

    /** The share policy. */
    public Garsadex_i Garsadex_d() {
        return mPolicy;
    }

    /** Whether the intent records audio. */
    public boolean Garsadex_b(Intent intent) {
        return intent != null && MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(intent.getAction());
    }

    /** Whether the intent opens the VPN settings. */
    public boolean Garsadex_a(Intent intent) {
        return intent != null && Settings.ACTION_VPN_SETTINGS.equals(intent.getAction());
    }

    @Override
    public void Garsadex_a() {
        com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a amStub = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a.Garsadex_h();
        com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f.Garsadex_b pmStub = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f.Garsadex_b.Garsadex_i();
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ShareBusiness", "hook am " + Garsadex_a(amStub) + ", pm " + Garsadex_a(pmStub));
        new ActivityManagerBusinessProxy(amStub, mIntentHelper).Garsadex_a();
        new PackageManagerBusinessProxy(pmStub, mPolicy, mIntentHelper).Garsadex_a();
    }

    @Override
    public void Garsadex_b() {
        mPolicy.Garsadex_a((ShareConfig) ConfigManager.getConfig("share_restriction"));
    }
}
