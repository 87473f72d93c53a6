// Stand-in for the SDK core's launch entry: holds the app-launch and init-check listeners.
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFSdkInitCheckListener;

public class SFLaunchEntry {

    public interface SFAppLaunchListener {
        void onAppLaunched(SFLaunchInfo launchInfo);
    }

    private SFAppLaunchListener mAppLaunchListener;
    private SFSdkInitCheckListener mInitCheckListener;

    public void setAppLaunchListener(SFAppLaunchListener listener) {
        mAppLaunchListener = listener;
    }

    public void setSFSdkInitCheckListener(SFSdkInitCheckListener listener) {
        mInitCheckListener = listener;
    }
}
