// Stand-in for the SDK's share intent helper: sends restricted share intents to the sandbox chooser.
package com.garsadex.sdk.sandbox.business.Garsadex_f;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.ShareConfig;
import com.garsadex.sdk.sandbox.ui.ChooserActivity;

public class Garsadex_j {

    private final Garsadex_i mPolicy;

    public Garsadex_j(Garsadex_i policy) {
        mPolicy = policy;
    }

    /**
     * A share intent whose target the policy does not allow (or that leaves the choice to the system)
     * becomes an intent for the sandbox chooser, which offers only the allowed apps.
     */
    public Intent Garsadex_b(Intent intent) {
        if (!mPolicy.Garsadex_r(intent)) {
            return intent;
        }
        Intent target = intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (target == null) {
                return intent;
            }
        }
        String targetPackage = target.getComponent() != null ? target.getComponent().getPackageName() : target.getPackage();
        if (targetPackage != null && mPolicy.Garsadex_a(targetPackage, mPolicy.Garsadex_k(target))) {
            return intent;
        }
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.setClass(SandboxManager.getContext(), ChooserActivity.class);
        chooser.putExtra(Intent.EXTRA_INTENT, target);
        if (intent != target && intent.hasExtra(Intent.EXTRA_TITLE)) {
            chooser.putExtra(Intent.EXTRA_TITLE, intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        }
        chooser.addFlags(intent.getFlags());
        return chooser;
    }

    /** Whether pending intents may be sent: the restriction is off or sharing out is free. */
    public boolean Garsadex_e() {
        ShareConfig config = (ShareConfig) ConfigManager.getConfig("share_restriction");
        return config == null || !config.isEnabled() || (config.direction & ShareConfig.DIRECTION_OUT) != 0;
    }

    /** Whether query results are cleaned of repeated entries (while the restriction is on). */
    public boolean Garsadex_f() {
        ShareConfig config = (ShareConfig) ConfigManager.getConfig("share_restriction");
        return config != null && config.isEnabled();
    }

    /** The system's resolver (several apps for one intent). */
    public ComponentName Garsadex_a() {
        return new ComponentName("android", "com.android.internal.app.ResolverActivity");
    }

    /** The system's chooser. */
    public ComponentName Garsadex_c() {
        return new ComponentName("android", "com.android.internal.app.ChooserActivity");
    }

    /** The sandbox chooser as a resolve result. */
    public ResolveInfo Garsadex_d() {
        Context context = SandboxManager.getContext();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = context.getPackageName();
        info.activityInfo.name = ChooserActivity.class.getName();
        info.activityInfo.applicationInfo = context.getApplicationInfo();
        info.activityInfo.exported = false;
        info.activityInfo.enabled = true;
        return info;
    }
}
