// Stand-in for the SDK's record end/exit dialog: tells the user recording is over, then goes on.
package com.garsadex.sdk.sso.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;

public final class Garsadex_a {

    public interface Garsadex_b {
        void Garsadex_a();
    }

    private Garsadex_a() {
    }

    public static void Garsadex_a(Activity activity, boolean finished, final Garsadex_b next) {
        if (activity == null) {
            next.Garsadex_a();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(finished ? "录制完成" : "录制已退出")
                .setMessage(finished ? "登录录制已完成，点击确定进入应用。" : "本次录制已退出。")
                .setPositiveButton("确定", (d, which) -> next.Garsadex_a())
                .setCancelable(false)
                .show();
    }
}
