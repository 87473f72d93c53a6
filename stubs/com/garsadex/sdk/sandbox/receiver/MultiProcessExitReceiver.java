// Stand-in for the SDK's exit receiver: ends this process when the app's file sandbox asks its processes to exit.
package com.garsadex.sdk.sandbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

public class MultiProcessExitReceiver extends BroadcastReceiver {

    public static final String ACTION_EXIT = "com.garsadex.action.SANDBOX_MULTI_PROCESS_EXIT";

    private static boolean sRegistered;

    /** Registers the receiver once per process, for broadcasts of this app only. */
    public static synchronized void Garsadex_a(Context context) {
        if (sRegistered) {
            return;
        }
        sRegistered = true;
        context.registerReceiver(new MultiProcessExitReceiver(), new IntentFilter(ACTION_EXIT), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_EXIT.equals(intent.getAction())) {
            Process.killProcess(Process.myPid());
        }
    }
}
