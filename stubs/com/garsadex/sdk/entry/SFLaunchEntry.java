// Stand-in for the SDK core's launch entry: takes the app-launch and init-check listeners; nothing is launched or checked, so neither is called.
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFSdkInitCheckListener;

public class SFLaunchEntry {

    public interface SFAppLaunchListener {
        void onAppLaunched(SFLaunchInfo launchInfo);
    }

    public void setAppLaunchListener(SFAppLaunchListener listener) {
        // The stand-in core launches no app.
    }

    public void setSFSdkInitCheckListener(SFSdkInitCheckListener listener) {
        // The stand-in's init has no check to report.
    }
}
