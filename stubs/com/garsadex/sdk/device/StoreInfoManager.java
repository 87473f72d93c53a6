// Stand-in for the SDK's per-server store info cache, cleared when the server type changes.
package com.garsadex.sdk.device;

import java.util.HashMap;
import java.util.Map;

public class StoreInfoManager {

    private static final StoreInfoManager INSTANCE = new StoreInfoManager();

    private final Map<String, String> mCache = new HashMap<>();

    public static StoreInfoManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearCache() {
        mCache.clear();
    }
}
