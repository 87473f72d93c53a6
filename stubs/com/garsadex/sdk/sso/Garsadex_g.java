// Stand-in for the SDK's reconnect dialog shown when the record server can't be reached.
package com.garsadex.sdk.sso;

import android.app.Activity;
import android.app.AlertDialog;

public class Garsadex_g {

    public interface Garsadex_c {
        void onReConnectResult(boolean success);
    }

    private final Activity activity;
    private final AlertDialog dialog;

    public Garsadex_g(Activity activity, final Garsadex_c listener) {
        this.activity = activity;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("连接中断")
                .setMessage("无法连接录制服务器，是否重新连接？")
                .setPositiveButton("重新连接", (d, which) -> listener.onReConnectResult(true))
                .setNegativeButton("退出录制", (d, which) -> listener.onReConnectResult(false))
                .setCancelable(false)
                .create();
    }

    public void Garsadex_a() {
        dialog.show();
    }

    public void Garsadex_b() {
        dialog.dismiss();
    }

    public Activity Garsadex_c() {
        return activity;
    }

    public boolean Garsadex_d() {
        return dialog.isShowing();
    }
}
