// Stand-in for the SDK's storage IPC provider: starts, and shares no storage across processes.
package com.garsadex.sdk.storageipc.provider;

import android.content.ContentProvider;
import android.os.Bundle;

public abstract class HSProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }
}
